// Stands in for the indoor positioning SDK's request options (extra values sent with a request).
package es.zaltaren.sdk.internal;

import java.util.Collections;
import java.util.Map;

public class RequestOptions {
    public final Map<String, String> extras;

    public RequestOptions(RequestOptionsBuilder builder) {
        this(Collections.<String, String>emptyMap());
    }

    private RequestOptions(Map<String, String> extras) {
        this.extras = extras;
    }

    /**
     * No extras (null) keeps none.
     */
    public RequestOptions withExtras(Map<String, String> extras) {
        return new RequestOptions(extras == null ? Collections.<String, String>emptyMap() : extras);
    }

    public static class RequestOptionsBuilder {
    }
}
