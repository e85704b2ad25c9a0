// Stand-in for the RenderScript runtime under Robolectric: ScriptIntrinsicBlur as a plain box blur.
// Each output cell is the mean (rounded half up) of the (2r+1)x(2r+1) input cells around it, per
// channel, with coordinates clamped at the edges; r is the radius set (0 < radius <= 25) rounded to
// the nearest integer. Works on U8 and U8_4 cells; input and output must have the same size; launch
// options are ignored (the whole output is written). Input and output may be the same allocation.
package stubs.renderscript;

import android.renderscript.Allocation;
import android.renderscript.FieldPacker;
import android.renderscript.RSIllegalArgumentException;
import android.renderscript.Script;
import android.renderscript.ScriptIntrinsicBlur;
import android.renderscript.Type;
import org.robolectric.annotation.Implements;

@SuppressWarnings("deprecation")
@Implements(ScriptIntrinsicBlur.class)
public class ShadowScriptIntrinsicBlur extends ShadowScript {
  private static final int RADIUS_SLOT = 0, INPUT_SLOT = 1;

  @Override
  protected void launch(int slot, Allocation[] ains, Allocation aout, FieldPacker params, Script.LaunchOptions sc) {
    Object in = vars.get(INPUT_SLOT), radius = vars.get(RADIUS_SLOT);
    if (!(in instanceof Allocation)) throw new RSIllegalArgumentException("Blur input not set.");
    if (aout == null) throw new RSIllegalArgumentException("Blur output not set.");
    Type ti = ((Allocation) in).getType(), to = aout.getType();
    int ch = ti.getElement().getBytesSize();
    if (ti.getX() != to.getX() || ti.getY() != to.getY() || ch != to.getElement().getBytesSize()) {
      throw new RSIllegalArgumentException("Blur input and output differ in size or element.");
    }
    boxBlur(AllocationData.bytes((Allocation) in), AllocationData.bytes(aout), ti.getX(), Math.max(ti.getY(), 1), ch,
        Math.round(radius instanceof Number ? ((Number) radius).floatValue() : 5f));
  }

  /** Box blur of w*h cells of ch byte channels; separable, with exact integer sums. */
  static void boxBlur(byte[] src, byte[] dst, int w, int h, int ch, int r) {
    int[] rows = new int[w * h * ch];
    for (int y = 0; y < h; y++) {
      for (int c = 0; c < ch; c++) {
        int base = y * w, sum = 0;
        for (int i = -r; i <= r; i++) sum += src[(base + clamp(i, w)) * ch + c] & 0xFF;
        for (int x = 0; x < w; x++) {
          rows[(base + x) * ch + c] = sum;
          sum += (src[(base + clamp(x + r + 1, w)) * ch + c] & 0xFF) - (src[(base + clamp(x - r, w)) * ch + c] & 0xFF);
        }
      }
    }
    int n = (2 * r + 1) * (2 * r + 1);
    for (int x = 0; x < w; x++) {
      for (int c = 0; c < ch; c++) {
        int sum = 0;
        for (int i = -r; i <= r; i++) sum += rows[(clamp(i, h) * w + x) * ch + c];
        for (int y = 0; y < h; y++) {
          dst[(y * w + x) * ch + c] = (byte) ((sum + n / 2) / n);
          sum += rows[(clamp(y + r + 1, h) * w + x) * ch + c] - rows[(clamp(y - r, h) * w + x) * ch + c];
        }
      }
    }
  }

  private static int clamp(int i, int n) { return i < 0 ? 0 : (i >= n ? n - 1 : i); }
}
