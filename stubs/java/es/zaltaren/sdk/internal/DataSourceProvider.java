// Stands in for the indoor positioning SDK's data source provider: the data folder named by the
// system property zaltaren.data.dir (default stubs/data/sdk, relative to the working directory).
package es.zaltaren.sdk.internal;

import java.io.File;

public class DataSourceProvider {
    public static final String DATA_DIR_PROPERTY = "zaltaren.data.dir";

    public RequestContext createContext() {
        return new RequestContext(new File(System.getProperty(DATA_DIR_PROPERTY, "stubs/data/sdk")));
    }
}
