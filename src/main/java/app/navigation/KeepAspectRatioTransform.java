/*
 * Picasso transformation that scales a bitmap to a fixed width and a height that keeps the
 * source's height-to-width ratio, recycling the source when a new bitmap comes back; key()
 * includes the width, so each width is cached separately.
 */
package app.navigation;

import android.graphics.Bitmap;

import com.squareup.picasso.Transformation;

public class KeepAspectRatioTransform implements Transformation {
    int maxWidth;

    public KeepAspectRatioTransform(int maxWidth) {
        this.maxWidth = maxWidth;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        Bitmap result;
        double ratio = ((double) source.getHeight() / (double) source.getWidth());
        int targetHeight = (int) (this.maxWidth * ratio);

        // A non-positive width is replaced by 100 in the field itself, so key() and later calls
        // also use 100.
        if (this.maxWidth <= 0) {
            this.maxWidth = 100;
            targetHeight = (int) (this.maxWidth * ratio);
        }

        if (targetHeight <= 0) {
            targetHeight = 100;
        }

        result = Bitmap.createScaledBitmap(source, this.maxWidth, targetHeight, false);

        if (result != source) {
            source.recycle();
        }

        return result;
    }

    @Override
    public String key() {
        return "KeepAspectRatioTransform" + maxWidth;
    }
}
