/*
 * Reads a MaxiCode symbol that is assumed to fill the bounding box of all black pixels in the
 * image, without locating a finder pattern or correcting rotation. It samples a 30 by 33 grid of
 * module centres from that box and passes the bits to the library's MaxiCode decoder. It returns
 * the decoded text and raw bytes with the error-correction level as metadata, and reports no
 * result points.
 */
package maxicode;

import com.google.zxing.common.BitMatrix;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.ResultMetadataType;

import com.google.zxing.maxicode.decoder.Decoder;

import java.util.Map;

import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;

public final class MaxiCodeReader implements Reader {

  /**
   * One shared empty array, because no symbol corners are located.
   */
  private static final ResultPoint[] NO_POINTS = new ResultPoint[0];

  /**
   * Shared by every decode call on this reader.
   */
  private final Decoder decoder = new Decoder();

  private static BitMatrix extractBitMatrix(BitMatrix image) throws NotFoundException {
    // The array holds left, top, width and height. It is null when the image has no black pixels,
    // which is reported as not found.
    int[] enclosingRectangle = image.getEnclosingRectangle();
    if (enclosingRectangle == null) {
      throw NotFoundException.getNotFoundInstance();
    }
    int left = enclosingRectangle[0];
    int top = enclosingRectangle[1];
    int width = enclosingRectangle[2];
    int height = enclosingRectangle[3];

    // Now just read off the bits
    BitMatrix bits = new BitMatrix(30, 33);
    for (int y = 0; y < 33; y++) {
      // Samples the centre of each of 33 rows. With height 330, row 0 reads top+5 and row 32 reads
      // top+(10560+165)/33 = top+325.
      int iy = top + (y * height + height / 2) / 33;
      for (int x = 0; x < 30; x++) {
        // Odd rows are shifted half a cell right. With width 300, x=0 reads left+5 on even rows
        // and left+10 on odd rows. An odd row's last cell lies half outside, so it is read at the
        // rectangle's last column.
        int ix = left + Math.min((x * width + width / 2 + (y & 0x01) * width / 2) / 30, width - 1);
        if (image.get(ix, iy)) {
          bits.set(x, y);
        }
      }
    }
    return bits;
  }

  @Override
  public Result decode(com.google.zxing.BinaryBitmap image, Map<DecodeHintType,?> hints)
      throws com.google.zxing.ChecksumException, FormatException, NotFoundException {
    BitMatrix bits = extractBitMatrix(image.getBlackMatrix());
    // The hints are passed through unchanged; decode(image) passes null.
    com.google.zxing.common.DecoderResult decoderResult = decoder.decode(bits, hints);
    Result result = new Result(decoderResult.getText(), decoderResult.getRawBytes(), NO_POINTS, BarcodeFormat.MAXICODE);
    String ecLevel = decoderResult.getECLevel();
    // The error-correction metadata is added only when the decoder supplies a level.
    if (ecLevel != null) {
      result.putMetadata(ResultMetadataType.ERROR_CORRECTION_LEVEL, ecLevel);
    }
    return result;
  }

  @Override
  public Result decode(com.google.zxing.BinaryBitmap image)
      throws com.google.zxing.ChecksumException, FormatException, NotFoundException {
    return decode(image, null);
  }

  /**
   * The reader keeps no per-image state, so there is nothing to clear.
   */
  @Override
  public void reset() {
    // do nothing
  }

}
