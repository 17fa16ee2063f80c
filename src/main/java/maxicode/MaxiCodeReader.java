package maxicode;

import b7.b_2;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.ResultMetadataType;

import j7.c_2;

import java.util.Map;

import v6.d_2;
import v6.h_2;
import v6.j_2;
import v6.l_2;
import v6.m_2;

public final class MaxiCodeReader implements j_2 {

  private static final m_2[] NO_POINTS = new m_2[0];

  private final c_2 decoder = new c_2();

  /**
   * Samples the enclosing rectangle as a fixed 30 by 33 grid, reading one pixel near the centre of
   * each cell.
   */
  private static b_2 extractBitMatrix(b_2 image) throws h_2 {
    int[] enclosingRectangle = image.i();
    // With no enclosing rectangle there is nothing to sample, so reading stops here with an
    // exception.
    if (enclosingRectangle == null) {
      throw h_2.a();
    }
    int left = enclosingRectangle[0];
    int top = enclosingRectangle[1];
    int width = enclosingRectangle[2];
    int height = enclosingRectangle[3];

    // Now just read off the bits
    b_2 bits = new b_2(30, 33);
    for (int y = 0; y < 33; y++) {
      // Row y is sampled at its vertical centre: with height 330, y=0 reads top+5 and y=1 reads
      // top+15.
      int iy = top + (y * height + height / 2) / 33;
      for (int x = 0; x < 30; x++) {
        // Odd rows are shifted half a cell right. With width 300, x=0 reads left+5 on even rows
        // and left+10 on odd rows.
        int ix = left + (x * width + width / 2 + (y & 0x01) * width / 2) / 30;
        if (image.d(ix, iy)) {
          bits.s(x, y);
        }
      }
    }
    return bits;
  }

  @Override
  public l_2 b(v6.b_2 image, Map<DecodeHintType,?> hints)
      throws v6.c_2, d_2, h_2 {
    b_2 bits = extractBitMatrix(image.a());
    b7.d_2 decoderResult = decoder.b(bits, hints);
    l_2 result = new l_2(decoderResult.h(), decoderResult.e(), NO_POINTS, BarcodeFormat.MAXICODE);
    String ecLevel = decoderResult.b();
    if (ecLevel != null) {
      result.h(ResultMetadataType.ERROR_CORRECTION_LEVEL, ecLevel);
    }
    return result;
  }

  @Override
  public l_2 a(v6.b_2 image)
      throws v6.c_2, d_2, h_2 {
    return b(image, null);
  }

  @Override
  public void c() {
    // do nothing
  }

}
