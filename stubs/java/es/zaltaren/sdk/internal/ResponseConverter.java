// Stands in for the indoor positioning SDK's response converter: answer text to JSON.
package es.zaltaren.sdk.internal;

import org.json.JSONException;
import org.json.JSONTokener;

public class ResponseConverter {
    public Object convert(String body) throws JSONException {
        return new JSONTokener(body).nextValue();
    }
}
