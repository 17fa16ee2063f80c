// Stands in for the indoor positioning SDK's outdoor location settings.
package es.zaltaren.sdk.internal;

import es.zaltaren.sdk.location.OutdoorLocationOptions;

public class OutdoorLocationSettings {
    /** Signal-to-noise ratio (dB) of GPS fixes trusted outdoors, until the server tells another. */
    public static final double DEFAULT_SNR = 30;

    public final double snr;

    private OutdoorLocationSettings(double snr) {
        this.snr = snr;
    }

    public static OutdoorLocationSettings from(OutdoorLocationOptions options) {
        return new OutdoorLocationSettings(DEFAULT_SNR);
    }
}
