/*
 * Feeds images to MaxiCodeReader through the usual ZXing chain: pixels to an RGBLuminanceSource,
 * then a HybridBinarizer, then a BinaryBitmap. It checks one successful decode and two images
 * without a code.
 */
package maxicode;

import static org.junit.Assert.assertEquals;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;

import java.awt.image.BufferedImage;

import javax.imageio.ImageIO;

import org.junit.Test;

public class MaxiCodeReaderTest {

    /** hello-123.png: a mode 4 MaxiCode of "HELLO 123", made once by bwip-js at scale 1. */
    @Test
    public void decodesAPureMaxiCodeToItsText() throws Exception {
        BufferedImage image = ImageIO.read(getClass().getResourceAsStream("/maxicode/hello-123.png"));
        // The expected text is read from a stored PNG of the symbol, so decode must locate and
        // read a code in a pure image.
        assertEquals("HELLO 123", new MaxiCodeReader().decode(bitmap(image)).getText());
    }

    @Test(expected = NotFoundException.class)
    public void blankImageHasNoCode() throws Exception {
        BufferedImage blank = new BufferedImage(121, 101, BufferedImage.TYPE_INT_RGB);
        // The whole image is one colour, so there is nothing to find and a NotFoundException is
        // expected.
        blank.getGraphics().fillRect(0, 0, 121, 101);
        new MaxiCodeReader().decode(bitmap(blank));
    }

    /** Dark down to the bottom right corner of a 32 by 16 picture: the rectangle is the picture. */
    @Test(expected = ReaderException.class)
    public void smallPictureDarkToItsEdgesHasNoCode() throws Exception {
        BufferedImage small = new BufferedImage(32, 16, BufferedImage.TYPE_INT_RGB);
        small.getGraphics().fillRect(16, 0, 16, 12);
        // Any ReaderException subtype satisfies this test, so it does not fix which failure the
        // reader reports.
        new MaxiCodeReader().decode(bitmap(small));
    }

    private static BinaryBitmap bitmap(BufferedImage image) {
        int w = image.getWidth();
        int h = image.getHeight();
        // getRGB fills one int per pixel, row by row, with a scan width equal to the image width.
        int[] pixels = image.getRGB(0, 0, w, h, null, 0, w);
        return new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)));
    }
}
