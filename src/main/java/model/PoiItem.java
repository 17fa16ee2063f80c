/*
 * Immutable pairing of map marker options with the POI the marker represents. The tag is null for
 * markers that stand for no POI.
 */
package model;

import com.google.android.gms.maps.model.MarkerOptions;

import es.zaltaren.sdk.model.cartography.Poi;

/**
 * A marker of a floor and the POI it stands for (null for route markers).
 */
public class PoiItem {

    private final MarkerOptions markerOptions;
    private final Poi tag;

    public PoiItem(MarkerOptions markerOptions, Poi tag) {
        this.markerOptions = markerOptions;
        this.tag = tag;
    }

    public MarkerOptions getMarkerOptions() {
        return markerOptions;
    }

    public Poi getTag() {
        return tag;
    }
}
