/*
 * Fetches one building's info from the SDK once the device is online, and reports at most one
 * outcome to the callback passed in. The listener field doubles as the busy flag: while it is
 * non-null a load is running and further calls are ignored. Every completion path copies the
 * listener, clears it, then notifies it. A load whose listener was cleared by cancel therefore
 * drops its late result without calling anyone.
 */
package indoor;

import android.content.Context;

import app.navigation.NavigationUtils;

import es.zaltaren.sdk.ZaltarenSdk;
import es.zaltaren.sdk.model.cartography.Building;
import es.zaltaren.sdk.model.cartography.BuildingInfo;
import es.zaltaren.sdk.utils.Handler;

import callbacks.ResultCallback;

public class BuildingInfoLoader {
    protected BuildingInfoCallback listener;

    public BuildingInfoLoader() {
    }

    /**
     * Returns at once if a load is already running, so the callback passed in this second call is
     * never invoked.
     */
    public void loadBuildingInfo(Context context, final Building building, final BuildingInfoCallback listener) {
        if (isActive()) {
            return;
        }

        this.listener = listener;

        NavigationUtils.executeIfOnline(context, new ResultCallback<Void>() {
            @Override
            public void onError(int errorCode, String errorMessage) {
                // Being offline is reported as onCancelled rather than onError.
                if (isActive()) {
                    BuildingInfoCallback tmpListener = BuildingInfoLoader.this.listener;
                    release();
                    tmpListener.onCancelled();
                }
            }

            @Override
            public void onSuccess(Void result) {
                ZaltarenSdk.communicationManager().fetchBuildingInfo(building, new Handler<BuildingInfo>() {

                    @Override
                    public void onSuccess(BuildingInfo buildingInfo) {
                        if (isActive()) {
                            BuildingInfoCallback tmpListener = BuildingInfoLoader.this.listener;
                            // Release comes before notifying, so the callback can start a new load
                            // on this same loader without being ignored.
                            release();
                            tmpListener.onLoaded(buildingInfo);
                        }
                    }

                    @Override
                    public void onFailure(es.zaltaren.sdk.error.Error er) {
                        if (isActive()) {
                            BuildingInfoCallback tmpListener = BuildingInfoLoader.this.listener;
                            release();
                            tmpListener.onError(er.getMessage());
                        }
                    }

                });
            }
        });
    }

    /**
     * Does not stop the SDK request; it only clears the listener, so the later result fails the
     * isActive check and is dropped.
     */
    public void cancel() {
        listener = null;
    }

    public void release() {
        this.listener = null;
    }

    public boolean isActive() {
        return listener != null;
    }


    public interface BuildingInfoCallback {

        void onLoaded(BuildingInfo info);

        void onError(String error);

        void onCancelled();

    }


}
