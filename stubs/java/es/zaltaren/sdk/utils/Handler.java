// Stands in for the indoor positioning SDK's result callback (es.zaltaren.sdk.utils.Handler).
package es.zaltaren.sdk.utils;

import es.zaltaren.sdk.error.Error;

public interface Handler<T> {
    void onSuccess(T result);

    void onFailure(Error error);
}
