// Stands in for the indoor positioning SDK's session (the signed-in user).
package es.zaltaren.sdk.internal;

public class Session {
    public final String user;

    public Session(String user) {
        this.user = user;
    }
}
