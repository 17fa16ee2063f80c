// Stand-in for com.google.android.gms.maps.model.BitmapDescriptor (Google Maps SDK): the image
// of a marker or ground overlay.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
