// Stand-in for com.google.android.gms.maps.model.Marker (Google Maps SDK): a marker on the map,
// made by GoogleMap.addMarker. One info window is shown at a time on a map; remove() takes the
// marker off its map.
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Marker {
    private final Collection<Marker> map;
    private LatLng position;
    private final String title;
    private BitmapDescriptor icon;
    private float alpha;
    private float rotation;
    private final boolean flat;
    private Object tag;
    private boolean infoWindowShown;

    /** The stand-in's own: GoogleMap makes the marker and adds it to its markers (map). */
    public Marker(MarkerOptions options, Collection<Marker> map) {
        this.map = map;
        position = options.position;
        title = options.title;
        icon = options.icon;
        alpha = options.alpha;
        rotation = options.rotation;
        flat = options.flat;
        // The options' anchor is not taken over, so a marker here has none; the SDK places the
        // icon by it.
        map.add(this);
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public float getAlpha() {
        return alpha;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public void showInfoWindow() {
        if (!map.contains(this)) {
            return;
        }
        for (Marker other : map) {
            other.infoWindowShown = false;
        }
        infoWindowShown = true;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    public void remove() {
        infoWindowShown = false;
        map.remove(this);
    }
}
