// Stand-in for the RenderScript runtime under Robolectric: contexts, elements, types and allocations.
// The real android.renderscript Java code runs as is (argument checks, Element/Type bookkeeping);
// only the calls into the native runtime are replaced. Every native object gets a fresh id, and each
// allocation keeps its cells in a plain little-endian byte[] held by its context (see AllocationData).
// RenderScript.create keeps its per-process context as on a device (it outlives a test); an allocation's
// buffer goes with destroy(), its finalizer, or RenderScript.releaseAllContexts() (handy in @After).
// Limits: mipmap levels above 0 and cubemap faces are not modelled (they all address level 0).
package stubs.renderscript;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Process;
import android.renderscript.Element;
import android.renderscript.RSIllegalArgumentException;
import android.renderscript.RSInvalidStateException;
import android.renderscript.RenderScript;
import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@SuppressWarnings("deprecation")
@Implements(RenderScript.class)
public class ShadowRenderScript {
  private static final AtomicLong NEXT_ID = new AtomicLong(0x1000);
  /** Contexts made by internalCreate, for finding an allocation by id alone. */
  private static final Set<ShadowRenderScript> CONTEXTS = Collections.synchronizedSet(
      Collections.newSetFromMap(new WeakHashMap<>()));

  /** An element: bytes per cell, bytes per component, and sub-element offsets when complex. */
  static final class Elem {
    final int bytes, comp; final int[] offsets;
    Elem(int bytes, int comp, int[] offsets) { this.bytes = bytes; this.comp = comp; this.offsets = offsets; }
  }

  /** A type: element and dimensions as given (0 for an absent dimension). */
  static final class Typ {
    final Elem elem; final int x, y, z;
    Typ(Elem elem, int x, int y, int z) { this.elem = elem; this.x = x; this.y = y; this.z = z; }
  }

  /** An allocation's storage: dense cells, x fastest, then y, then z. */
  static final class Alloc {
    final int dimX, dimY, dimZ, cellBytes; final int[] offsets; final byte[] data;
    Alloc(Typ t) {
      dimX = Math.max(t.x, 1); dimY = Math.max(t.y, 1); dimZ = Math.max(t.z, 1);
      cellBytes = t.elem.bytes; offsets = t.elem.offsets;
      data = new byte[dimX * dimY * dimZ * cellBytes];
    }
  }

  @RealObject private RenderScript realRs;
  /** This context's native objects by id (Elem, Typ, Alloc); dropped on destroy. */
  private final Map<Long, Object> objects = new ConcurrentHashMap<>();

  static long newId() { return NEXT_ID.incrementAndGet(); }

  /** Stands in for VMRuntime.registerNativeAllocation / registerNativeFree, which Allocation calls by reflection. */
  public static void noteNativeMemory(long bytes) {}

  @Implementation
  protected static void __staticInitializer__() {
    // Takes the place of the real static setup, which loads the native RenderScript library and
    // looks up the VMRuntime methods; here no library is loaded and the pointer size comes from
    // the host process.
    ReflectionHelpers.setStaticField(RenderScript.class, "mProcessContextList", new ArrayList<RenderScript>());
    ReflectionHelpers.setStaticField(RenderScript.class, "sInitialized", true);
    ReflectionHelpers.setStaticField(RenderScript.class, "sPointerSize", Process.is64Bit() ? 8 : 4);
    try {
      java.lang.reflect.Method note = ShadowRenderScript.class.getMethod("noteNativeMemory", long.class);
      ReflectionHelpers.setStaticField(RenderScript.class, "registerNativeAllocation", note);
      ReflectionHelpers.setStaticField(RenderScript.class, "registerNativeFree", note);
    } catch (NoSuchMethodException e) {
      throw new AssertionError(e);
    }
  }

  /** Builds a context without native library or message thread; RenderScript.create's caching stays real. */
  @Implementation
  protected static RenderScript internalCreate(Context ctx, int sdkVersion, RenderScript.ContextType type, int flags) {
    int allowed = RenderScript.CREATE_FLAG_LOW_LATENCY | RenderScript.CREATE_FLAG_LOW_POWER
        | RenderScript.CREATE_FLAG_WAIT_FOR_ATTACH;
    if ((flags & ~allowed) != 0) throw new RSIllegalArgumentException("Invalid flags passed.");
    RenderScript rs = ReflectionHelpers.callConstructor(RenderScript.class, ClassParameter.from(Context.class, ctx));
    ReflectionHelpers.setField(rs, "mContext", newId());
    ReflectionHelpers.setField(rs, "mContextType", type);
    ReflectionHelpers.setField(rs, "mContextFlags", flags);
    ReflectionHelpers.setField(rs, "mContextSdkVersion", sdkVersion);
    CONTEXTS.add(Shadow.extract(rs));
    return rs;
  }

  @Implementation
  protected void helpDestroy() {
    // Unlike the real helpDestroy, no queued work is finished, no message thread is stopped and no
    // native context is torn down; zeroing mContext is what makes checkContext reject every later
    // call on this context.
    synchronized (realRs) {
      if ((boolean) ReflectionHelpers.getField(realRs, "mDestroyed")) return;
      ReflectionHelpers.setField(realRs, "mDestroyed", true);
    }
    ReentrantReadWriteLock lock = ReflectionHelpers.getField(realRs, "mRWLock");
    lock.writeLock().lock();
    try {
      ReflectionHelpers.setField(realRs, "mContext", 0L);
    } finally {
      lock.writeLock().unlock();
    }
    objects.clear();
  }

  @Implementation
  protected void nObjDestroy(long id) { objects.remove(id); }

  @Implementation
  protected long nElementCreate(long dataType, int kind, boolean normalized, int vecSize) {
    int comp = 0;
    for (Element.DataType t : Element.DataType.values()) {
      if ((int) ReflectionHelpers.getField(t, "mID") == dataType) comp = ReflectionHelpers.getField(t, "mSize");
    }
    return put(new Elem(comp * (vecSize == 3 ? 4 : vecSize), comp, null));
  }

  @Implementation
  protected long nElementCreate2(long[] elements, String[] names, int[] arraySizes) {
    int[] offsets = new int[elements.length];
    int size = 0;
    for (int i = 0; i < elements.length; i++) {
      offsets[i] = size;
      size += get(elements[i], Elem.class).bytes * Math.max(1, arraySizes[i]);
    }
    return put(new Elem(size, 1, offsets));
  }

  @Implementation
  protected long nTypeCreate(long element, int x, int y, int z, boolean mips, boolean faces, int yuv) {
    return put(new Typ(get(element, Elem.class), x, y, z));
  }

  @Implementation
  protected long nAllocationCreateTyped(long type, int mips, int usage, long pointer) {
    return put(new Alloc(get(type, Typ.class)));
  }

  @Implementation
  protected long nAllocationCreateFromBitmap(long type, int mips, Bitmap b, int usage) {
    Alloc a = new Alloc(get(type, Typ.class));
    readBitmap(b, a.data, a.cellBytes);
    return put(a);
  }

  /** Not shared with the bitmap: the pixels are copied in once (Allocation.syncAll copies again). */
  @Implementation
  protected long nAllocationCreateBitmapBackedAllocation(long type, int mips, Bitmap b, int usage) {
    return nAllocationCreateFromBitmap(type, mips, b, usage);
  }

  @Implementation
  protected void nAllocationCopyFromBitmap(long id, Bitmap b) {
    Alloc a = alloc(id);
    readBitmap(b, a.data, a.cellBytes);
  }

  @Implementation
  protected void nAllocationCopyToBitmap(long id, Bitmap b) {
    Alloc a = alloc(id);
    writeBitmap(a.data, b, a.cellBytes);
  }

  @Implementation
  protected void nAllocationData2D(long id, int xoff, int yoff, int mip, int face, Bitmap b) {
    Alloc a = alloc(id);
    int w = b.getWidth(), h = b.getHeight();
    byte[] src = new byte[w * h * a.cellBytes];
    readBitmap(b, src, a.cellBytes);
    block(src, w, h, 0, 0, 0, a.data, a.dimX, a.dimY, xoff, yoff, 0, w, h, 1, a.cellBytes);
  }

  /** A live heap view of the cells (the real one is a direct buffer over the same memory). */
  @Implementation
  protected ByteBuffer nAllocationGetByteBuffer(long id, long[] stride, int xBytesSize, int dimY, int dimZ) {
    // Rows are never padded here, so the stride is always the row's own byte size; the real
    // runtime may report a larger, aligned stride.
    stride[0] = xBytesSize;
    return ByteBuffer.wrap(alloc(id).data);
  }

  @Implementation
  protected void nAllocationData1D(long id, int off, int mip, int count, Object d, int sizeBytes,
      Element.DataType dt, int mSize, boolean usePadding) {
    Alloc a = alloc(id);
    byte[] src = fromArray(d, count, mSize, usePadding);
    block(src, count, 1, 0, 0, 0, a.data, cells(a), 1, off, 0, 0, count, 1, 1, a.cellBytes);
  }

  @Implementation
  protected void nAllocationData2D(long id, int xoff, int yoff, int mip, int face, int w, int h, Object d,
      int sizeBytes, Element.DataType dt, int mSize, boolean usePadding) {
    Alloc a = alloc(id);
    byte[] src = fromArray(d, w * h, mSize, usePadding);
    block(src, w, h, 0, 0, 0, a.data, a.dimX, a.dimY, xoff, yoff, 0, w, h, 1, a.cellBytes);
  }

  @Implementation
  protected void nAllocationData3D(long id, int xoff, int yoff, int zoff, int mip, int w, int h, int depth,
      Object d, int sizeBytes, Element.DataType dt, int mSize, boolean usePadding) {
    Alloc a = alloc(id);
    byte[] src = fromArray(d, w * h * depth, mSize, usePadding);
    block(src, w, h, 0, 0, 0, a.data, a.dimX, a.dimY, xoff, yoff, zoff, w, h, depth, a.cellBytes);
  }

  @Implementation
  protected void nAllocationData2D(long dstAlloc, int dstXoff, int dstYoff, int dstMip, int dstFace, int w, int h,
      long srcAlloc, int srcXoff, int srcYoff, int srcMip, int srcFace) {
    Alloc dst = alloc(dstAlloc), src = alloc(srcAlloc);
    block(src.data, src.dimX, src.dimY, srcXoff, srcYoff, 0, dst.data, dst.dimX, dst.dimY, dstXoff, dstYoff, 0,
        w, h, 1, dst.cellBytes);
  }

  @Implementation
  protected void nAllocationData3D(long dstAlloc, int dstXoff, int dstYoff, int dstZoff, int dstMip, int w, int h,
      int depth, long srcAlloc, int srcXoff, int srcYoff, int srcZoff, int srcMip) {
    Alloc dst = alloc(dstAlloc), src = alloc(srcAlloc);
    block(src.data, src.dimX, src.dimY, srcXoff, srcYoff, srcZoff, dst.data, dst.dimX, dst.dimY, dstXoff, dstYoff,
        dstZoff, w, h, depth, dst.cellBytes);
  }

  @Implementation
  protected void nAllocationRead(long id, Object d, Element.DataType dt, int mSize, boolean usePadding) {
    Alloc a = alloc(id);
    toArray(a.data, cells(a), mSize, usePadding, d);
  }

  @Implementation
  protected void nAllocationRead1D(long id, int off, int mip, int count, Object d, int sizeBytes,
      Element.DataType dt, int mSize, boolean usePadding) {
    Alloc a = alloc(id);
    byte[] out = new byte[count * a.cellBytes];
    block(a.data, cells(a), 1, off, 0, 0, out, count, 1, 0, 0, 0, count, 1, 1, a.cellBytes);
    toArray(out, count, mSize, usePadding, d);
  }

  @Implementation
  protected void nAllocationRead2D(long id, int xoff, int yoff, int mip, int face, int w, int h, Object d,
      int sizeBytes, Element.DataType dt, int mSize, boolean usePadding) {
    nAllocationRead3D(id, xoff, yoff, 0, mip, w, h, 1, d, sizeBytes, dt, mSize, usePadding);
  }

  @Implementation
  protected void nAllocationRead3D(long id, int xoff, int yoff, int zoff, int mip, int w, int h, int depth,
      Object d, int sizeBytes, Element.DataType dt, int mSize, boolean usePadding) {
    Alloc a = alloc(id);
    byte[] out = new byte[w * h * depth * a.cellBytes];
    block(a.data, a.dimX, a.dimY, xoff, yoff, zoff, out, w, h, 0, 0, 0, w, h, depth, a.cellBytes);
    toArray(out, w * h * depth, mSize, usePadding, d);
  }

  @Implementation
  protected void nAllocationElementData(long id, int xoff, int yoff, int zoff, int mip, int compIdx, byte[] d,
      int sizeBytes) {
    Alloc a = alloc(id);
    System.arraycopy(d, 0, a.data, elementOffset(a, xoff, yoff, zoff, compIdx), Math.min(sizeBytes, d.length));
  }

  @Implementation
  protected void nAllocationElementRead(long id, int xoff, int yoff, int zoff, int mip, int compIdx, byte[] d,
      int sizeBytes) {
    Alloc a = alloc(id);
    System.arraycopy(a.data, elementOffset(a, xoff, yoff, zoff, compIdx), d, 0, Math.min(sizeBytes, d.length));
  }

  @Implementation
  protected long nScriptIntrinsicCreate(int id, long element) { checkContext(); return newId(); }

  @Implementation
  protected long nScriptCCreate(String resName, String cacheDir, byte[] script, int length) {
    // The script's bitcode and cache directory are never read or checked, so any resource name
    // gets an id, where the real runtime compiles the code and fails on code it cannot load.
    checkContext();
    return newId();
  }

  // ---- storage lookups, used by AllocationData ----

  /** The backing bytes of allocation id in context rs (live, not a copy). */
  static byte[] data(RenderScript rs, long id) {
    ShadowRenderScript shadow = Shadow.extract(rs);
    return shadow.alloc(id).data;
  }

  /** The backing bytes of allocation id in whichever live context holds it. */
  static byte[] data(long id) {
    synchronized (CONTEXTS) {
      for (ShadowRenderScript shadow : CONTEXTS) {
        Object o = shadow.objects.get(id);
        if (o instanceof Alloc) return ((Alloc) o).data;
      }
    }
    throw new RSInvalidStateException("No live allocation with id " + id + ".");
  }

  private long put(Object o) {
    checkContext();
    long id = newId();
    objects.put(id, o);
    return id;
  }

  private <T> T get(long id, Class<T> kind) {
    Object o = objects.get(id);
    if (!kind.isInstance(o)) {
      throw new RSInvalidStateException("No live " + kind.getSimpleName() + " with id " + id + " in this context.");
    }
    return kind.cast(o);
  }

  private Alloc alloc(long id) {
    checkContext();
    return get(id, Alloc.class);
  }

  private void checkContext() {
    if ((long) ReflectionHelpers.getField(realRs, "mContext") == 0) {
      throw new RSInvalidStateException("Calling RS with no Context active.");
    }
  }

  private static int cells(Alloc a) { return a.dimX * a.dimY * a.dimZ; }

  private static int elementOffset(Alloc a, int x, int y, int z, int comp) {
    int sub = a.offsets != null && comp < a.offsets.length ? a.offsets[comp] : 0;
    return ((z * a.dimY + y) * a.dimX + x) * a.cellBytes + sub;
  }

  /** Copies a w*h*depth block of cells between two dense grids of the given x/y extents. */
  static void block(byte[] src, int srcX, int srcY, int sx, int sy, int sz, byte[] dst, int dstX, int dstY,
      int dx, int dy, int dz, int w, int h, int depth, int cellBytes) {
    for (int k = 0; k < depth; k++) {
      for (int j = 0; j < h; j++) {
        int so = (((sz + k) * srcY + sy + j) * srcX + sx) * cellBytes;
        int dof = (((dz + k) * dstY + dy + j) * dstX + dx) * cellBytes;
        int n = Math.min(w * cellBytes, Math.min(src.length - so, dst.length - dof));
        if (n > 0) System.arraycopy(src, so, dst, dof, n);
      }
    }
  }

  // ---- Java arrays <-> cell bytes (little endian; padding = 3 components in Java, 4 in a cell) ----

  private static byte[] fromArray(Object d, int cellCount, int mSize, boolean usePadding) {
    byte[] packed = toBytes(d);
    if (!usePadding) return packed;
    int in = 3 * mSize, out = 4 * mSize;
    byte[] padded = new byte[cellCount * out];
    for (int i = 0; i < cellCount && i * in < packed.length; i++) {
      System.arraycopy(packed, i * in, padded, i * out, Math.min(in, packed.length - i * in));
    }
    return padded;
  }

  private static void toArray(byte[] cells, int cellCount, int mSize, boolean usePadding, Object d) {
    byte[] src = cells;
    if (usePadding) {
      int in = 4 * mSize, out = 3 * mSize;
      src = new byte[cellCount * out];
      for (int i = 0; i < cellCount; i++) System.arraycopy(cells, i * in, src, i * out, out);
    }
    ByteBuffer bb = ByteBuffer.wrap(src).order(ByteOrder.LITTLE_ENDIAN);
    int n = Array.getLength(d);
    if (d instanceof byte[]) System.arraycopy(src, 0, d, 0, Math.min(n, src.length));
    else if (d instanceof short[]) bb.asShortBuffer().get((short[]) d, 0, Math.min(n, src.length / 2));
    else if (d instanceof int[]) bb.asIntBuffer().get((int[]) d, 0, Math.min(n, src.length / 4));
    else if (d instanceof long[]) bb.asLongBuffer().get((long[]) d, 0, Math.min(n, src.length / 8));
    else if (d instanceof float[]) bb.asFloatBuffer().get((float[]) d, 0, Math.min(n, src.length / 4));
    else if (d instanceof double[]) bb.asDoubleBuffer().get((double[]) d, 0, Math.min(n, src.length / 8));
    else throw new RSIllegalArgumentException("Unsupported array type " + d.getClass());
  }

  private static byte[] toBytes(Object d) {
    if (d instanceof byte[]) return (byte[]) d;
    int n = Array.getLength(d);
    ByteBuffer bb;
    if (d instanceof short[]) (bb = le(n * 2)).asShortBuffer().put((short[]) d);
    else if (d instanceof int[]) (bb = le(n * 4)).asIntBuffer().put((int[]) d);
    else if (d instanceof long[]) (bb = le(n * 8)).asLongBuffer().put((long[]) d);
    else if (d instanceof float[]) (bb = le(n * 4)).asFloatBuffer().put((float[]) d);
    else if (d instanceof double[]) (bb = le(n * 8)).asDoubleBuffer().put((double[]) d);
    else throw new RSIllegalArgumentException("Unsupported array type " + d.getClass());
    return bb.array();
  }

  private static ByteBuffer le(int n) { return ByteBuffer.allocate(n).order(ByteOrder.LITTLE_ENDIAN); }

  // ---- bitmaps <-> cells: RGBA bytes for ARGB_8888, RGB565 little endian, alpha byte for ALPHA_8 ----

  /**
   * Where R, G, B and A sit in a raw ARGB_8888 pixel from copyPixelsToBuffer; this differs between
   * Robolectric's graphics modes, so it is probed on a 1x1 bitmap.
   */
  private static int[] rawChannelOrder() {
    Bitmap probe = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
    probe.setPixel(0, 0, 0xFF302010);
    ByteBuffer bb = ByteBuffer.allocate(probe.getByteCount());
    probe.copyPixelsToBuffer(bb);
    int[] pos = new int[4]; // indexes of R, G, B, A in the raw pixel
    for (int i = 0; i < 4; i++) {
      int v = bb.get(i) & 0xFF;
      if (v == 0x30) pos[0] = i; else if (v == 0x20) pos[1] = i; else if (v == 0x10) pos[2] = i; else pos[3] = i;
    }
    return pos;
  }

  static void readBitmap(Bitmap b, byte[] dst, int cellBytes) {
    int w = b.getWidth(), h = b.getHeight();
    if (b.getConfig() == Bitmap.Config.ARGB_8888 && cellBytes == 4) {
      int[] pos = rawChannelOrder();
      int row = b.getRowBytes();
      ByteBuffer bb = ByteBuffer.allocate(b.getByteCount());
      b.copyPixelsToBuffer(bb);
      byte[] raw = bb.array();
      for (int y = 0; y < h; y++) {
        for (int x = 0; x < w; x++) {
          int s = y * row + x * 4, o = (y * w + x) * 4;
          for (int c = 0; c < 4; c++) dst[o + c] = raw[s + pos[c]];
        }
      }
      return;
    }
    int[] px = new int[w * h];
    b.getPixels(px, 0, w, 0, 0, w, h);
    for (int i = 0; i < px.length; i++) {
      int c = px[i], o = i * cellBytes;
      if (cellBytes == 1) {
        dst[o] = (byte) (c >>> 24);
      } else if (cellBytes == 2) {
        int v = ((c >> 19) & 0x1F) << 11 | ((c >> 10) & 0x3F) << 5 | ((c >> 3) & 0x1F);
        dst[o] = (byte) v;
        dst[o + 1] = (byte) (v >> 8);
      } else {
        dst[o] = (byte) (c >> 16); dst[o + 1] = (byte) (c >> 8); dst[o + 2] = (byte) c; dst[o + 3] = (byte) (c >>> 24);
      }
    }
  }

  /** Writes even into immutable bitmaps for ARGB_8888, as the real runtime does. */
  static void writeBitmap(byte[] src, Bitmap b, int cellBytes) {
    int w = b.getWidth(), h = b.getHeight();
    if (b.getConfig() == Bitmap.Config.ARGB_8888 && cellBytes == 4) {
      int[] pos = rawChannelOrder();
      int row = b.getRowBytes();
      byte[] raw = new byte[b.getByteCount()];
      for (int y = 0; y < h; y++) {
        for (int x = 0; x < w; x++) {
          int d = y * row + x * 4, o = (y * w + x) * 4;
          for (int c = 0; c < 4; c++) raw[d + pos[c]] = src[o + c];
        }
      }
      b.copyPixelsFromBuffer(ByteBuffer.wrap(raw));
      return;
    }
    int[] px = new int[w * h];
    for (int i = 0; i < px.length; i++) {
      int o = i * cellBytes;
      if (cellBytes == 1) {
        px[i] = (src[o] & 0xFF) << 24;
      } else if (cellBytes == 2) {
        int v = (src[o] & 0xFF) | (src[o + 1] & 0xFF) << 8;
        int r = (v >> 11) & 0x1F, g = (v >> 5) & 0x3F, bl = v & 0x1F;
        px[i] = 0xFF000000 | (r * 255 / 31) << 16 | (g * 255 / 63) << 8 | (bl * 255 / 31);
      } else {
        px[i] = (src[o + 3] & 0xFF) << 24 | (src[o] & 0xFF) << 16 | (src[o + 1] & 0xFF) << 8 | (src[o + 2] & 0xFF);
      }
    }
    b.setPixels(px, 0, w, 0, 0, w, h);
  }
}
