/*
 * Checks that KeepAspectRatioTransform scales a bitmap down to a maximum width while keeping its
 * ratio, recycles the source, and uses 100 wherever a size comes out non-positive.
 */
package app.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class KeepAspectRatioTransformTest {

    @Test
    public void scalesToMaxWidthKeepingTheRatio() {
        Bitmap source = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        // 200x100 has a 2:1 ratio, so a maximum width of 50 gives a height of 25.
        Bitmap result = new KeepAspectRatioTransform(50).transform(source);
        assertEquals("50x25", size(result));
        assertTrue(source.isRecycled());
    }

    @Test
    public void nonPositiveSizesFallBackTo100() {
        // A maximum width of 0 is replaced by 100, and 200x100 then becomes 100x50.
        assertEquals("100x50", size(new KeepAspectRatioTransform(0).transform(bitmap(200, 100))));
        // Scaling 1000x1 to width 50 would give a height of 0.05, which is not positive, so the
        // height becomes 100.
        assertEquals("50x100", size(new KeepAspectRatioTransform(50).transform(bitmap(1000, 1))));
    }

    @Test
    public void keyTellsMaximumWidthsApart() {
        // Different maximum widths must give different keys, so results for two widths are never
        // treated as the same transform.
        assertNotEquals(new KeepAspectRatioTransform(50).key(), new KeepAspectRatioTransform(80).key());
    }

    private static Bitmap bitmap(int width, int height) {
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    private static String size(Bitmap bitmap) {
        return bitmap.getWidth() + "x" + bitmap.getHeight();
    }
}
