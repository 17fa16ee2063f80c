// Stands in for the indoor positioning SDK's session manager.
package es.zaltaren.sdk.internal;

import es.zaltaren.sdk.ZaltarenSdk;

public class SessionManager {
    public Session session;

    public void ensureSession() {
        if (session == null) session = new Session(ZaltarenSdk.configuration().getUser());
    }
}
