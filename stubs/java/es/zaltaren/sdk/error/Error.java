// Stands in for the indoor positioning SDK's error (es.zaltaren.sdk.error.Error): a code and a message.
package es.zaltaren.sdk.error;

public class Error {
    private final int code;
    private final String message;

    public Error(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "Error " + code + ": " + message;
    }
}
