// Stands in for the indoor positioning SDK's base callback: failures go to the wrapped listener.
package es.zaltaren.sdk.internal;

import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.utils.Handler;

public abstract class BaseCallback implements Handler<Object> {
    public final Handler wrappedListener;

    public BaseCallback(Handler wrappedListener) {
        this.wrappedListener = wrappedListener;
    }

    @Override
    public void onFailure(Error error) {
        wrappedListener.onFailure(error);
    }
}
