// Stand-in for the RenderScript runtime under Robolectric: ScriptC scripts. No bitcode is compiled or
// run; a script is known by its resource name, and its kernel launches and invokes go to the
// ScriptKernels registered for that name: the app's script "color" runs in Java (ColorKernels); other
// scripts, such as "guided_filter", have none, so their outputs stay as they were.
package stubs.renderscript;

import android.content.res.Resources;
import android.renderscript.Allocation;
import android.renderscript.BaseObj;
import android.renderscript.FieldPacker;
import android.renderscript.RenderScript;
import android.renderscript.Script;
import android.renderscript.ScriptC;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

@SuppressWarnings("deprecation")
@Implements(ScriptC.class)
public class ShadowScriptC extends ShadowScript {
  private static final Map<String, ScriptKernels> KERNELS = new ConcurrentHashMap<>(Map.of("color", new ColorKernels()));
  private String resName;

  /** Runs later launches of every script named resName through impl (null removes it). */
  public static void registerKernels(String resName, ScriptKernels impl) {
    if (impl == null) KERNELS.remove(resName); else KERNELS.put(resName, impl);
  }

  public static void unregisterKernels(String resName) { KERNELS.remove(resName); }

  public static void clearKernels() { KERNELS.clear(); }

  public static ScriptKernels getKernels(String resName) { return KERNELS.get(resName); }

  /** The resource name the script was created with. */
  public static String getResName(ScriptC script) {
    ShadowScriptC shadow = Shadow.extract(script);
    return shadow.resName;
  }

  @Implementation
  protected void __constructor__(RenderScript rs, String resName, byte[] bitcode32, byte[] bitcode64) {
    Objects.requireNonNull(bitcode32, "bitcode32");
    Objects.requireNonNull(bitcode64, "bitcode64");
    init(resName);
  }

  @Implementation
  protected void __constructor__(RenderScript rs, Resources resources, int resourceId) {
    String name;
    try {
      name = resources.getResourceEntryName(resourceId);
    } catch (Resources.NotFoundException e) {
      name = "0x" + Integer.toHexString(resourceId);
    }
    init(name);
  }

  private void init(String name) {
    resName = name;
    ReflectionHelpers.callInstanceMethod(BaseObj.class, realScript, "setID",
        ReflectionHelpers.ClassParameter.from(long.class, ShadowRenderScript.newId()));
  }

  @Override
  protected void launch(int slot, Allocation[] ains, Allocation aout, FieldPacker params, Script.LaunchOptions sc) {
    ScriptKernels k = resName == null ? null : KERNELS.get(resName);
    if (k != null) k.forEach(resName, slot, ains, aout, params, sc, vars);
  }

  @Override
  protected void runInvoke(int slot, FieldPacker args) {
    ScriptKernels k = resName == null ? null : KERNELS.get(resName);
    if (k != null) k.invoke(slot, args, vars);
  }
}
