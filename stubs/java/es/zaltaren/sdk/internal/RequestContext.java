// Stands in for the indoor positioning SDK's request context: here, the data folder that replaces its server.
package es.zaltaren.sdk.internal;

import java.io.File;

public class RequestContext {
    public final File root;

    public RequestContext(File root) {
        this.root = root;
    }
}
