// Stand-in for com.google.android.gms.maps.model.GroundOverlayOptions (Google Maps SDK): image,
// bounds and bearing of a ground overlay to add.
package com.google.android.gms.maps.model;

public final class GroundOverlayOptions {
    BitmapDescriptor image;
    LatLngBounds bounds;
    float bearing;

    public GroundOverlayOptions image(BitmapDescriptor image) {
        this.image = image;
        return this;
    }

    public GroundOverlayOptions positionFromBounds(LatLngBounds bounds) {
        this.bounds = bounds;
        return this;
    }

    public GroundOverlayOptions bearing(float bearing) {
        this.bearing = (bearing % 360 + 360) % 360;
        return this;
    }
}
