// Stand-in for com.google.android.gms.maps.model.GroundOverlay (Google Maps SDK): an image laid on
// the map over its bounds, made by GoogleMap.addGroundOverlay; remove() takes it off its map.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

import java.util.Collection;

public final class GroundOverlay {
    private final Collection<GroundOverlay> map;
    private final BitmapDescriptor image;
    private final LatLngBounds bounds;
    private final float bearing;

    /** The stand-in's own: GoogleMap makes the overlay and adds it to its overlays (map). */
    public GroundOverlay(GroundOverlayOptions options, Collection<GroundOverlay> map) {
        this.map = map;
        image = options.image;
        bounds = options.bounds;
        bearing = options.bearing;
        map.add(this);
    }

    public LatLngBounds getBounds() {
        return bounds;
    }

    public float getBearing() {
        return bearing;
    }

    /** The stand-in's own: the image the overlay shows. */
    public Bitmap getImage() {
        return image.bitmap;
    }

    public void remove() {
        map.remove(this);
    }
}
