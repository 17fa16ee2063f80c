// Stand-in for com.google.android.gms.maps.CameraUpdate (Google Maps SDK): a camera move, made by
// CameraUpdateFactory and applied by GoogleMap.animateCamera.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    private final CameraPosition position;
    private final LatLng target;
    private final Float zoom;

    CameraUpdate(CameraPosition position, LatLng target, Float zoom) {
        this.position = position;
        this.target = target;
        this.zoom = zoom;
    }

    /** Where the camera ends when this update starts from the given position. */
    CameraPosition from(CameraPosition current) {
        if (position != null) {
            return position;
        }
        return new CameraPosition(target, zoom == null ? current.zoom : zoom, current.tilt, current.bearing);
    }
}
