/*
 * Contract for an asynchronous answer: exactly one callback per request, success or error.
 */
package callbacks;

/**
 * Answer of an asynchronous request: a result, or an error code with its reason.
 */
public interface ResultCallback<T> {

    void onSuccess(T result);

    void onError(int code, String reason);
}
