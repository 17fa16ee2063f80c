/*
 * Parses an error answer's required integer code and message string into a read-only pair.
 */
package results;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A service answer whose status is not "0": the error code and its message.
 */
public class ErrorResponse {

    private final int code;
    private final String message;

    /**
     * getInt also accepts a numeric string, so both "12" and 12 give code 12. A missing key throws
     * JSONException.
     */
    public ErrorResponse(JSONObject jData) throws JSONException {
        code = jData.getInt("code");
        message = jData.getString("message");
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
