// Stand-in for com.google.android.gms.maps.model.Dash (Google Maps SDK): a dash of a stroke
// pattern, length in pixels.
package com.google.android.gms.maps.model;

public final class Dash extends PatternItem {
    public final float length;

    public Dash(float length) {
        this.length = Math.max(0, length);
    }
}
