// Stand-in for com.google.android.gms.maps.model.PatternItem (Google Maps SDK): one element of a
// polyline's stroke pattern (Dash or Dot).
package com.google.android.gms.maps.model;

public class PatternItem {
    PatternItem() {
    }
}
