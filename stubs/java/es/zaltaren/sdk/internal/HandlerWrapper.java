// Stands in for the indoor positioning SDK's handler wrapper: hands a service's answer on to a handler.
package es.zaltaren.sdk.internal;

import es.zaltaren.sdk.error.Error;
import es.zaltaren.sdk.utils.Handler;

public class HandlerWrapper implements Handler<Object> {
    public final BuildingInfoService service;
    private final Handler handler;

    public HandlerWrapper(BuildingInfoService service, Handler handler) {
        this.service = service;
        this.handler = handler;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onSuccess(Object result) {
        handler.onSuccess(result);
    }

    @Override
    public void onFailure(Error error) {
        handler.onFailure(error);
    }
}
