// Stand-in for com.google.android.gms.maps.model.Polyline (Google Maps SDK): a polyline on the
// map, made by GoogleMap.addPolyline; remove() takes it off its map.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class Polyline {
    private final Collection<Polyline> map;
    private final List<LatLng> points;
    private int color;
    private final float width;
    private List<PatternItem> pattern;
    private Object tag;

    /** The stand-in's own: GoogleMap makes the polyline and adds it to its polylines (map). */
    public Polyline(PolylineOptions options, Collection<Polyline> map) {
        this.map = map;
        points = new ArrayList<>(options.points);
        color = options.color;
        width = options.width;
        map.add(this);
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public float getWidth() {
        return width;
    }

    /**
     * Kept but never read back: there is no getPattern here, unlike the SDK.
     */
    public void setPattern(List<PatternItem> pattern) {
        this.pattern = pattern;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public void remove() {
        map.remove(this);
    }
}
