// Stand-in for the RenderScript runtime under Robolectric: direct access to an allocation's Java buffer,
// for kernels written in Java (see ScriptKernels) and for tests.
// Layout as in real RenderScript: cells in x, then y, then z order; each cell getBytesSize() bytes,
// little endian; a 3-component vector cell is padded to 4 components (F32_3 = 16 bytes per cell);
// RGBA_8888 / U8_4 cells are R, G, B, A bytes.
package stubs.renderscript;

import android.renderscript.Allocation;
import android.renderscript.BaseObj;
import android.renderscript.RSInvalidStateException;
import android.renderscript.RenderScript;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import org.robolectric.util.ReflectionHelpers;

@SuppressWarnings("deprecation")
public final class AllocationData {
  private AllocationData() {}

  /** The live backing bytes of a (not destroyed) allocation; writes go straight into it. */
  public static byte[] bytes(Allocation a) {
    RenderScript rs = ReflectionHelpers.getField(a, "mRS");
    if (rs == null) throw new RSInvalidStateException("using a destroyed object.");
    return ShadowRenderScript.data(rs, ReflectionHelpers.<Long>getField(a, "mID"));
  }

  /** The live backing bytes of the allocation with this id, e.g. an id packed by FieldPacker.addObj. */
  public static byte[] bytes(RenderScript rs, long allocationId) {
    return ShadowRenderScript.data(rs, allocationId);
  }

  /** The live backing bytes of the allocation with this id, searched in every live context. */
  public static byte[] bytes(long allocationId) {
    return ShadowRenderScript.data(allocationId);
  }

  /** The id the runtime knows an object by (what FieldPacker.addObj packs). */
  public static long id(BaseObj o) {
    return ReflectionHelpers.<Long>getField(o, "mID");
  }

  /** A little-endian view over the live bytes. */
  public static ByteBuffer buffer(Allocation a) {
    return ByteBuffer.wrap(bytes(a)).order(ByteOrder.LITTLE_ENDIAN);
  }

  public static byte[] readBytes(Allocation a) { return bytes(a).clone(); }

  /** Copies v into the start of the buffer (v may be shorter than the buffer). */
  public static void writeBytes(Allocation a, byte[] v) { System.arraycopy(v, 0, bytes(a), 0, v.length); }

  /** All of the buffer as floats (padding slots included). */
  public static float[] readFloats(Allocation a) {
    FloatBuffer fb = buffer(a).asFloatBuffer();
    float[] out = new float[fb.remaining()];
    fb.get(out);
    return out;
  }

  public static void writeFloats(Allocation a, float[] v) { buffer(a).asFloatBuffer().put(v); }

  public static int[] readInts(Allocation a) {
    IntBuffer ib = buffer(a).asIntBuffer();
    int[] out = new int[ib.remaining()];
    ib.get(out);
    return out;
  }

  public static void writeInts(Allocation a, int[] v) { buffer(a).asIntBuffer().put(v); }
}
