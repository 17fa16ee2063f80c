// Stands in for the indoor positioning SDK's facade (es.zaltaren.sdk.ZaltarenSdk): its managers.
package es.zaltaren.sdk;

import android.content.Context;

import es.zaltaren.sdk.communication.CommunicationManager;
import es.zaltaren.sdk.configuration.ConfigurationManager;
import es.zaltaren.sdk.directions.DirectionsManager;
import es.zaltaren.sdk.location.LocationManager;
import es.zaltaren.sdk.navigation.NavigationManager;

public final class ZaltarenSdk {
    private static final LocationManager locationManager = new LocationManager();
    private static final NavigationManager navigationManager = new NavigationManager();
    private static final DirectionsManager directionsManager = new DirectionsManager();
    private static final CommunicationManager communicationManager = new CommunicationManager();
    private static final ConfigurationManager configuration = new ConfigurationManager();

    private ZaltarenSdk() {
    }

    /**
     * Nothing to set up: the stand-in reads its data folder when asked.
     */
    public static void init(Context context) {
    }

    public static LocationManager locationManager() {
        return locationManager;
    }

    public static NavigationManager navigationManager() {
        return navigationManager;
    }

    public static DirectionsManager directionsManager() {
        return directionsManager;
    }

    public static CommunicationManager communicationManager() {
        return communicationManager;
    }

    public static ConfigurationManager configuration() {
        return configuration;
    }
}
