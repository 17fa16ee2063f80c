// Stands in for the indoor positioning SDK's POI result handler: joins the first POIs with the
// chained (exterior) ones.
package es.zaltaren.sdk.internal;

import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.utils.Handler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class PoiResultHandler implements Handler<Object> {
    private final BaseCallback callback;
    private final Handler resultHandler;
    private final Collection firstPois;

    public PoiResultHandler(BaseCallback callback, Handler resultHandler, Collection firstPois) {
        this.callback = callback;
        this.resultHandler = resultHandler;
        this.firstPois = firstPois;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onSuccess(Object morePois) {
        List all = new ArrayList(firstPois);
        all.addAll((Collection) morePois);
        resultHandler.onSuccess(all);
    }

    @Override
    public void onFailure(Error error) {
        callback.onFailure(error);
    }
}
