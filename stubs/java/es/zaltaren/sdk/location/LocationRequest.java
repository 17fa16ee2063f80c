// Stands in for the indoor positioning SDK's location request.
package es.zaltaren.sdk.location;

import android.app.Notification;

import es.zaltaren.sdk.model.location.BeaconFilter;

import java.util.ArrayList;
import java.util.List;

public class LocationRequest {
    public enum MotionMode {BY_FOOT}

    private final Builder b;

    private LocationRequest(Builder b) {
        this.b = b;
    }

    public boolean useBle() {
        return b.useBle;
    }

    public boolean useWifi() {
        return b.useWifi;
    }

    public boolean useGps() {
        return b.useGps;
    }

    /**
     * The app never asks the SDK to switch Bluetooth on by itself.
     */
    public boolean autoEnableBleDuringPositioning() {
        return false;
    }

    public String getBuildingIdentifier() {
        return b.buildingIdentifier;
    }

    public List<BeaconFilter> getBeaconFilters() {
        return b.beaconFilters;
    }

    public OutdoorLocationOptions getOutdoorLocationOptions() {
        return b.outdoorLocationOptions;
    }

    public static class Builder {
        private boolean useBle = true;
        private boolean useWifi;
        private boolean useGps;
        private String buildingIdentifier;
        private final List<BeaconFilter> beaconFilters = new ArrayList<>();
        private OutdoorLocationOptions outdoorLocationOptions = new OutdoorLocationOptions(false, false);
        private MotionMode motionMode = MotionMode.BY_FOOT;
        private boolean useForegroundService;
        private Notification foregroundServiceNotification;

        public Builder useBle(boolean useBle) {
            this.useBle = useBle;
            return this;
        }

        public Builder useWifi(boolean useWifi) {
            this.useWifi = useWifi;
            return this;
        }

        public Builder useGps(boolean useGps) {
            this.useGps = useGps;
            return this;
        }

        public Builder addBeaconFilter(BeaconFilter filter) {
            beaconFilters.add(filter);
            return this;
        }

        public Builder buildingIdentifier(String buildingIdentifier) {
            this.buildingIdentifier = buildingIdentifier;
            return this;
        }

        public Builder motionMode(MotionMode motionMode) {
            this.motionMode = motionMode;
            return this;
        }

        public Builder useForegroundService(boolean useForegroundService) {
            this.useForegroundService = useForegroundService;
            return this;
        }

        public Builder foregroundServiceNotification(Notification notification) {
            this.foregroundServiceNotification = notification;
            return this;
        }

        public LocationRequest build() {
            return new LocationRequest(this);
        }
    }
}
