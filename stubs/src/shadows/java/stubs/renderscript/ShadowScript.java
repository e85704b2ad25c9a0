// Stand-in for the RenderScript runtime under Robolectric: Script globals and launches.
// setVar / bindAllocation store each value by slot in a per-script map (Integer, Long, Float, Double,
// Boolean, the BaseObj itself, or a copy of a FieldPacker); the getVar* methods read it back.
// forEach and invoke check their arguments as the real ones do, then call launch / runInvoke, which
// do nothing here and are overridden by ShadowScriptC (Java kernels) and ShadowScriptIntrinsicBlur.
package stubs.renderscript;

import android.renderscript.Allocation;
import android.renderscript.BaseObj;
import android.renderscript.Element;
import android.renderscript.FieldPacker;
import android.renderscript.RSIllegalArgumentException;
import android.renderscript.RSInvalidStateException;
import android.renderscript.RenderScript;
import android.renderscript.Script;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@SuppressWarnings("deprecation")
@Implements(Script.class)
public class ShadowScript {
  @RealObject protected Script realScript;
  /** Globals by slot; live and synchronized. */
  protected final Map<Integer, Object> vars = Collections.synchronizedMap(new HashMap<>());

  /** The value last set for slot, or null. */
  public static Object getVar(Script script, int slot) { return getVars(script).get(slot); }

  /** The script's live map of globals by slot. */
  public static Map<Integer, Object> getVars(Script script) {
    ShadowScript shadow = Shadow.extract(script);
    return shadow.vars;
  }

  @Implementation protected void setVar(int index, float v) { store(index, v); }
  @Implementation protected void setVar(int index, double v) { store(index, v); }
  @Implementation protected void setVar(int index, int v) { store(index, v); }
  @Implementation protected void setVar(int index, long v) { store(index, v); }
  @Implementation protected void setVar(int index, boolean v) { store(index, v); }

  @Implementation
  protected void setVar(int index, BaseObj o) {
    checkObject(o);
    store(index, o);
  }

  @Implementation protected void setVar(int index, FieldPacker v) { store(index, copy(v)); }

  @Implementation
  protected void setVar(int index, FieldPacker v, Element e, int[] dims) { store(index, copy(v)); }

  @Implementation
  protected void bindAllocation(Allocation va, int slot) {
    checkObject(va);
    store(slot, va);
  }

  @Implementation protected float getVarF(int index) { return number(index).floatValue(); }
  @Implementation protected double getVarD(int index) { return number(index).doubleValue(); }
  @Implementation protected int getVarI(int index) { return number(index).intValue(); }
  @Implementation protected long getVarJ(int index) { return number(index).longValue(); }

  @Implementation
  protected boolean getVarB(int index) {
    Object v = vars.get(index);
    return v instanceof Boolean ? (Boolean) v : number(index).intValue() != 0;
  }

  @Implementation
  protected void getVarV(int index, FieldPacker v) {
    Object stored = vars.get(index);
    if (stored instanceof FieldPacker) {
      byte[] src = ((FieldPacker) stored).getData(), dst = v.getData();
      System.arraycopy(src, 0, dst, 0, Math.min(src.length, dst.length));
    }
  }

  @Implementation
  protected void forEach(int slot, Allocation ain, Allocation aout, FieldPacker v) {
    forEach(slot, ain, aout, v, null);
  }

  @Implementation
  protected void forEach(int slot, Allocation ain, Allocation aout, FieldPacker v, Script.LaunchOptions sc) {
    forEach(slot, ain == null ? null : new Allocation[] {ain}, aout, v, sc);
  }

  @Implementation
  protected void forEach(int slot, Allocation[] ains, Allocation aout, FieldPacker v) {
    forEach(slot, ains, aout, v, null);
  }

  @Implementation
  protected void forEach(int slot, Allocation[] ains, Allocation aout, FieldPacker v, Script.LaunchOptions sc) {
    checkObject(aout);
    if (ains != null) for (Allocation ain : ains) checkObject(ain);
    if ((ains == null || ains.length == 0) && aout == null && sc == null) {
      throw new RSIllegalArgumentException(
          "At least one of input allocation, output allocation, or LaunchOptions is required to be non-null.");
    }
    launch(slot, ains, aout, v, sc);
  }

  @Implementation protected void invoke(int slot) { invoke(slot, null); }

  @Implementation
  protected void invoke(int slot, FieldPacker v) {
    checkObject(null);
    runInvoke(slot, v);
  }

  /** A kernel launch that passed the checks; nothing runs by default. */
  protected void launch(int slot, Allocation[] ains, Allocation aout, FieldPacker params, Script.LaunchOptions sc) {}

  /** An invoke that passed the checks; nothing runs by default. */
  protected void runInvoke(int slot, FieldPacker args) {}

  private void store(int index, Object v) {
    checkObject(null);
    vars.put(index, v);
  }

  private Number number(int index) {
    Object v = vars.get(index);
    if (v instanceof Boolean) return (Boolean) v ? 1 : 0;
    return v instanceof Number ? (Number) v : 0;
  }

  private static FieldPacker copy(FieldPacker v) { return v == null ? null : new FieldPacker(v.getData().clone()); }

  /** The script's context must be alive and o (if any) must belong to it, as the real calls require. */
  private void checkObject(BaseObj o) {
    RenderScript rs = ReflectionHelpers.getField(realScript, "mRS");
    if (rs == null) throw new RSInvalidStateException("using a destroyed object.");
    ReflectionHelpers.callInstanceMethod(rs, "validate");
    if (o != null) ReflectionHelpers.callInstanceMethod(rs, "validateObject", ClassParameter.from(BaseObj.class, o));
  }
}
