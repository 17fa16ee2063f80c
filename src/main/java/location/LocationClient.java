/*
 * Immutable wrapper around a LocationRequest, created only through its Builder because the
 * constructor is private.
 */
package location;

import com.google.android.gms.location.LocationRequest;

/**
 * Holds the location request NavigationService builds it with.
 */
public class LocationClient {

    private final LocationRequest locationRequest;

    private LocationClient(LocationRequest locationRequest) {
        this.locationRequest = locationRequest;
    }

    public static class Builder {

        /**
         * Stays null if setLocationRequest is never called, and build then wraps null.
         */
        private LocationRequest locationRequest;

        public Builder setLocationRequest(LocationRequest locationRequest) {
            this.locationRequest = locationRequest;
            return this;
        }

        public LocationClient build() {
            // Each build call returns a new client sharing the builder's current request object.
            return new LocationClient(locationRequest);
        }
    }
}
