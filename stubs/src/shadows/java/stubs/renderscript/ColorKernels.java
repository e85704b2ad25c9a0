// Stand-in for the RenderScript runtime under Robolectric: the kernels of the app's script "color"
// (com.syviza.teleport.ColorSpaceScript), run in Java as that wrapper and its callers describe them.
// Colours are CIE Lab with the wrapper's white point, epsilon and kappa. processRegion keeps the mean and
// standard deviation of the Lab image where the mask is set; convertByteToRgba moves the masked colours
// from those to minLab (mean) and maxLab (deviation), blended by the mask; convertRgba does the same for a
// sizeX by sizeX grid of the picture, cell k taking lutX[k] and lutY[k].
package stubs.renderscript;

import android.renderscript.Allocation;
import android.renderscript.FieldPacker;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;

@SuppressWarnings("deprecation")
final class ColorKernels implements ScriptKernels {
  // global variable slots of the script
  private static final int INPUT = 0, AUX = 2, REGION_MEAN = 3, REGION_STD = 4, MIN_LAB = 5, MAX_LAB = 6,
      LUT_X = 16, LUT_Y = 17, SIZE_X = 18, SIZE_Y = 19, SIZE_Z = 20;
  // kernel and function slots
  private static final int PROCESS_REGION = 0, RGBA_TO_LAB = 1, BYTE_TO_RGBA = 4, CONVERT_RGBA = 5;
  private static final float[] WHITE = {95.047f, 100.0f, 108.883f};
  private static final double EPSILON = 0.008856, KAPPA = 903.3;

  @Override
  public void forEach(String resName, int slot, Allocation ain, Allocation aout, Map<Integer, Object> vars) {
    if (slot == RGBA_TO_LAB) {
      byte[] rgba = AllocationData.bytes(ain);
      float[] lab = new float[rgba.length];
      for (int i = 0; i < rgba.length; i += 4) {
        toLab(rgba[i] & 0xFF, rgba[i + 1] & 0xFF, rgba[i + 2] & 0xFF, lab, i);
        lab[i + 3] = (rgba[i + 3] & 0xFF) / 255f;
      }
      AllocationData.writeFloats(aout, lab);
    } else if (slot == BYTE_TO_RGBA) {
      float[] lab = AllocationData.readFloats((Allocation) vars.get(INPUT));
      byte[] mask = AllocationData.bytes(ain);
      float[] mean = vector(vars.get(MIN_LAB), 0), std = vector(vars.get(MAX_LAB), 0);
      byte[] out = AllocationData.bytes(aout);
      for (int i = 0; i < mask.length; i++) {
        recolor(lab, i, mask[i], mean, std, vars, out, i);
      }
    } else if (slot == CONVERT_RGBA) {
      float[] lab = AllocationData.readFloats((Allocation) vars.get(INPUT));
      byte[] mask = AllocationData.bytes((Allocation) vars.get(AUX));
      float[] means = AllocationData.readFloats((Allocation) vars.get(LUT_X));
      float[] stds = AllocationData.readFloats((Allocation) vars.get(LUT_Y));
      int n = (Integer) vars.get(SIZE_X), width = (Integer) vars.get(SIZE_Y), height = (Integer) vars.get(SIZE_Z);
      byte[] out = AllocationData.bytes(aout);
      for (int y = 0; y < height; y++) {
        int row = y * n / height, sy = Math.min(height - 1, (y - row * height / n) * n);
        for (int x = 0; x < width; x++) {
          int column = x * n / width, sx = Math.min(width - 1, (x - column * width / n) * n);
          int k = row * n + column, source = sy * width + sx;
          recolor(lab, source, mask[source], vector(means, k), vector(stds, k), vars, out, y * width + x);
        }
      }
    }
  }

  @Override
  public void invoke(int slot, FieldPacker args, Map<Integer, Object> vars) {
    if (slot != PROCESS_REGION) return;
    long maskId = ByteBuffer.wrap(args.getData()).order(ByteOrder.LITTLE_ENDIAN).getInt(0);
    byte[] mask = AllocationData.bytes(maskId);
    float[] lab = AllocationData.readFloats((Allocation) vars.get(INPUT));
    double[] sum = new double[3], squares = new double[3];
    double weight = 0;
    for (int i = 0; i < mask.length; i++) {
      double m = (mask[i] & 0xFF) / 255.0;
      weight += m;
      for (int c = 0; c < 3; c++) {
        sum[c] += m * lab[i * 4 + c];
        squares[c] += m * lab[i * 4 + c] * lab[i * 4 + c];
      }
    }
    float[] mean = new float[3], std = new float[3];
    for (int c = 0; weight > 0 && c < 3; c++) {
      mean[c] = (float) (sum[c] / weight);
      std[c] = (float) Math.sqrt(Math.max(0, squares[c] / weight - mean[c] * (double) mean[c]));
    }
    vars.put(REGION_MEAN, mean);
    vars.put(REGION_STD, std);
  }

  /** The three floats of a float3 global (a FieldPacker) or of cell k of a float3 array. */
  private static float[] vector(Object value, int k) {
    if (value instanceof FieldPacker) {
      ByteBuffer b = ByteBuffer.wrap(((FieldPacker) value).getData()).order(ByteOrder.LITTLE_ENDIAN);
      return new float[] {b.getFloat(0), b.getFloat(4), b.getFloat(8)};
    }
    float[] cells = (float[]) value;
    return new float[] {cells[k * 4], cells[k * 4 + 1], cells[k * 4 + 2]};
  }

  /** Writes pixel `to` of out: Lab cell `from`, moved to the new mean and deviation as far as the mask says. */
  private static void recolor(float[] lab, int from, byte maskValue, float[] mean, float[] std,
      Map<Integer, Object> vars, byte[] out, int to) {
    float[] regionMean = (float[]) vars.getOrDefault(REGION_MEAN, new float[3]);
    float[] regionStd = (float[]) vars.getOrDefault(REGION_STD, new float[] {1, 1, 1});
    double m = (maskValue & 0xFF) / 255.0;
    double[] moved = new double[3];
    for (int c = 0; c < 3; c++) {
      double v = lab[from * 4 + c];
      double scale = regionStd[c] > 1e-3 ? std[c] / regionStd[c] : 1;
      moved[c] = (1 - m) * v + m * ((v - regionMean[c]) * scale + mean[c]);
    }
    toRgba(moved, out, to * 4);
  }

  private static double linear(int c) {
    double v = c / 255.0;
    return v <= 0.04045 ? v / 12.92 : Math.pow((v + 0.055) / 1.055, 2.4);
  }

  private static double f(double t) {
    return t > EPSILON ? Math.cbrt(t) : (KAPPA * t + 16) / 116;
  }

  static void toLab(int r8, int g8, int b8, float[] lab, int at) {
    double r = linear(r8), g = linear(g8), b = linear(b8);
    double x = (0.4124 * r + 0.3576 * g + 0.1805 * b) * 100 / WHITE[0];
    double y = (0.2126 * r + 0.7152 * g + 0.0722 * b) * 100 / WHITE[1];
    double z = (0.0193 * r + 0.1192 * g + 0.9505 * b) * 100 / WHITE[2];
    lab[at] = (float) (116 * f(y) - 16);
    lab[at + 1] = (float) (500 * (f(x) - f(y)));
    lab[at + 2] = (float) (200 * (f(y) - f(z)));
  }

  private static int gamma(double c) {
    double v = c <= 0.0031308 ? 12.92 * c : 1.055 * Math.pow(c, 1 / 2.4) - 0.055;
    return (int) Math.round(Math.max(0, Math.min(1, v)) * 255);
  }

  static void toRgba(double[] lab, byte[] out, int at) {
    double fy = (lab[0] + 16) / 116, fx = fy + lab[1] / 500, fz = fy - lab[2] / 200;
    double x = (fx * fx * fx > EPSILON ? fx * fx * fx : (116 * fx - 16) / KAPPA) * WHITE[0] / 100;
    double y = (lab[0] > KAPPA * EPSILON ? fy * fy * fy : lab[0] / KAPPA) * WHITE[1] / 100;
    double z = (fz * fz * fz > EPSILON ? fz * fz * fz : (116 * fz - 16) / KAPPA) * WHITE[2] / 100;
    out[at] = (byte) gamma(3.2406 * x - 1.5372 * y - 0.4986 * z);
    out[at + 1] = (byte) gamma(-0.9689 * x + 1.8758 * y + 0.0415 * z);
    out[at + 2] = (byte) gamma(0.0557 * x - 0.2040 * y + 1.0570 * z);
    out[at + 3] = (byte) 255;
  }
}
