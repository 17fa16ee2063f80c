// Stand-in for com.google.android.gms.maps.UiSettings (Google Maps SDK): the map's control flags.
package com.google.android.gms.maps;

/**
 * The flags are only stored, with no getters such as isCompassEnabled, which the SDK has.
 */
public final class UiSettings {
    private boolean compassEnabled = true;
    private boolean mapToolbarEnabled = true;

    UiSettings() {
    }

    public void setCompassEnabled(boolean enabled) {
        compassEnabled = enabled;
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbarEnabled = enabled;
    }
}
