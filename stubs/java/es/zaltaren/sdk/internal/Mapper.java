// Stands in for the indoor positioning SDK's mapper: JSON to a model object.
package es.zaltaren.sdk.internal;

import org.json.JSONException;

public interface Mapper<T> {
    T map(Object json) throws JSONException;
}
