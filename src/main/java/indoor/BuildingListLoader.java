/*
 * Fetches the full building list from the SDK once the device is online, and hands it to one
 * callback. It follows the same pattern as the single-building loader. A non-null listener marks a
 * load in progress, and each outcome path takes the listener, releases it and notifies it once.
 * Clearing the listener through cancel makes any late SDK result be ignored.
 */
package indoor;

import android.content.Context;

import app.navigation.NavigationUtils;

import es.zaltaren.sdk.ZaltarenSdk;
import es.zaltaren.sdk.model.cartography.Building;
import es.zaltaren.sdk.utils.Handler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import callbacks.ResultCallback;

public class BuildingListLoader {
    private BuildingsCallback listener;
    
    public void loadBuildings(Context context, final BuildingsCallback listener) {
        // A call made while a load is running is ignored, and its callback is never called.
        if (isActive())
            return;

        this.listener = listener;
        NavigationUtils.executeIfOnline(context, new ResultCallback<Void>() {

            @Override
            public void onError(int errorCode, String errorMessage) {
                if (isActive()) {
                    BuildingsCallback tmpListener = BuildingListLoader.this.listener;
                    release();
                    // An offline device ends the load as a cancellation, not as an error.
                    tmpListener.onCancelled();
                }
            }

            @Override
            public void onSuccess(Void result) {
                ZaltarenSdk.communicationManager().fetchBuildings(new Handler<Collection<Building>>() {
                    @Override
                    public void onSuccess(Collection<Building> buildings) {
                        if (isActive()) {
                            // The SDK's collection is copied into a new ArrayList, so the caller
                            // gets an indexable List of its own.
                            List<Building> buildingList = new ArrayList<>();
                            buildingList.addAll(buildings);
                            BuildingsCallback tmpListener = BuildingListLoader.this.listener;
                            // Releasing before notifying lets the receiver start another load from
                            // inside onLoaded.
                            release();
                            tmpListener.onLoaded(buildingList);
                        }
                    }

                    @Override
                    public void onFailure(es.zaltaren.sdk.error.Error er) {
                        if (isActive()) {
                            BuildingsCallback tmpListener = BuildingListLoader.this.listener;
                            release();
                            tmpListener.onError(er.getMessage());
                        }
                    }
                });
            }

        });

    }

    /**
     * Only clears the listener; the SDK call still completes, but its result is then discarded by
     * the isActive checks.
     */
    public void cancel() {
        this.listener = null;
    }

    public void release() {
        this.listener = null;
    }

    public boolean isActive() {
        return this.listener != null;
    }

    public interface BuildingsCallback {

        void onLoaded(List<Building> buildings);

        void onError(String error);

        void onCancelled();

    }

}
