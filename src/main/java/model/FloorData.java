/*
 * Immutable holder for the bitmap of one fetched floor map.
 */
package model;

import android.graphics.Bitmap;

/**
 * A floor's map image as FloorLoader delivers it.
 */
public class FloorData {

    private final Bitmap bitmap;

    public FloorData(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
