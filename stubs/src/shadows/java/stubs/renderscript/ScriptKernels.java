// Stand-in for the RenderScript runtime under Robolectric: the hook through which a named ScriptC
// script's kernels and invokable functions can be run in Java (register with ShadowScriptC.registerKernels).
// Slots are the script's own numbering (kernel slots for forEach, function slots for invoke); vars is
// the script's live map of global variables by slot (see ShadowScript). Read and write cells with
// AllocationData.
package stubs.renderscript;

import android.renderscript.Allocation;
import android.renderscript.FieldPacker;
import android.renderscript.Script;
import java.util.Map;

@SuppressWarnings("deprecation")
public interface ScriptKernels {
  /** A kernel launch; ain or aout may be null, as the caller passed them. */
  void forEach(String resName, int slot, Allocation ain, Allocation aout, Map<Integer, Object> vars);

  /** An invokable function; args is the caller's FieldPacker, or null. */
  void invoke(int slot, FieldPacker args, Map<Integer, Object> vars);

  /**
   * Every launch arrives here first: all inputs, the user parameters and the launch options as
   * passed (each may be null). By default it hands the first input to the simple forEach above.
   */
  default void forEach(String resName, int slot, Allocation[] ains, Allocation aout, FieldPacker params,
      Script.LaunchOptions options, Map<Integer, Object> vars) {
    forEach(resName, slot, ains == null || ains.length == 0 ? null : ains[0], aout, vars);
  }
}
