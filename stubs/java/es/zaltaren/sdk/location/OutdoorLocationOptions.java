// Stands in for the indoor positioning SDK's outdoor location options (the app sets none: defaults).
package es.zaltaren.sdk.location;

public class OutdoorLocationOptions {
    private final boolean overrideSnrServervalue;
    private final boolean enableOpenSkyDetector;

    public OutdoorLocationOptions(boolean overrideSnrServervalue, boolean enableOpenSkyDetector) {
        this.overrideSnrServervalue = overrideSnrServervalue;
        this.enableOpenSkyDetector = enableOpenSkyDetector;
    }

    public boolean overrideSnrServervalue() {
        return overrideSnrServervalue;
    }

    public boolean enableOpenSkyDetector() {
        return enableOpenSkyDetector;
    }
}
