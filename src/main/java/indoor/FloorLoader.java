/*
 * Requests a floor's map bitmap from the SDK and delivers it as FloorData or as an error message.
 * The listener field marks which request is current. Each reply checks that its own listener is
 * still that field, so only the latest request is answered, once. Both cancel and release clear
 * the field, after which pending replies are ignored.
 */
package indoor;

import android.graphics.Bitmap;

import es.zaltaren.sdk.ZaltarenSdk;
import es.zaltaren.sdk.model.cartography.Floor;
import es.zaltaren.sdk.utils.Handler;

import model.FloorData;

/**
 * Fetches a floor's map image. A newer request replaces the pending one, whose reply is then
 * dropped, as is any reply after a cancel.
 */
public class FloorLoader {
    protected FloorCallback listener;

    public void loadFloor(Floor floor, final FloorCallback listener) {
        // Storing the listener here makes any earlier pending request stale, because its reply
        // compares against this newer value.
        this.listener = listener;
        ZaltarenSdk.communicationManager().fetchMapFromFloor(floor, new Handler<Bitmap>() {

            @Override
            public void onSuccess(Bitmap bitmap) {
                // This is a reference comparison. Passing the same listener object twice means an
                // earlier reply could still be delivered for the newer request.
                if (FloorLoader.this.listener == listener) {
                    // Clearing before delivering means a second reply for this request is ignored,
                    // and the callback may start a new load from onLoaded.
                    release();
                    listener.onLoaded(new FloorData(bitmap));
                }
            }

            @Override
            public void onFailure(es.zaltaren.sdk.error.Error er) {
                if (FloorLoader.this.listener == listener) {
                    release();
                    // Only the error's message text is passed on; the error code and object are
                    // dropped.
                    listener.onError(er.getMessage());
                }
            }
        });
    }

    public void cancel() {
        this.listener = null;
    }

    public void release() {
        this.listener = null;
    }

    public interface FloorCallback {

        void onLoaded(FloorData floorData);

        void onError(String error);

    }
}
