/*
 * Drives a compiled RenderScript color kernel from Java. The constructor loads 32- and 64-bit
 * bitcode and caches the Element types used in checks. Synchronized setters push values into
 * numbered script slots while keeping Java copies, and launch methods verify element types and
 * sizes before calling forEach or invoke. The indices given to setVar, forEach and invoke must
 * match the export order of the loaded bitcode, so changing one targets a different global or
 * kernel.
 */
package com.syviza.teleport;

import android.os.Build;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.FieldPacker;
import android.renderscript.Float3;
import android.renderscript.Float4;
import android.renderscript.RSRuntimeException;
import android.renderscript.RenderScript;
import android.renderscript.Script;
import android.renderscript.ScriptC;
import android.renderscript.Type;

import java.lang.reflect.Field;

public class ColorSpaceScript extends ScriptC {
  private static final String __rs_resource_name = "color";
  // Constructor
  public  ColorSpaceScript(RenderScript rs) {
    // ScriptC keeps whichever of the two bitcode arrays matches the process pointer size; the
    // Elements created after it are the types the launch methods compare allocations against.
    super(rs,
        __rs_resource_name,
        ColorScriptBytecode.getBitCode32(),
        ColorScriptBytecode.getBitCode64());
    __ALLOCATION = Element.ALLOCATION(rs);
    __F32_3 = Element.F32_3(rs);
    // epsilon, midpoint, upperBound, blockCount, kappa, cieEpsilon and whitePoint are set only in
    // these Java fields; no setVar call sends them, so editing these values changes nothing the
    // script sees.
    epsilon = 1.0e-8f;
    __F32 = Element.F32(rs);
    midpoint = 0.5f;
    upperBound = 0.9f;
    blockCount = 2L;
    __U32 = Element.U32(rs);
    kappa = 903.3f;
    cieEpsilon = 0.008856f;
    whitePoint = new Float4();
    whitePoint.x = 95.047f;
    whitePoint.y = 100.0f;
    whitePoint.z = 108.883f;
    whitePoint.w = 1.0f;
    __F32_4 = Element.F32_4(rs);
    __I32 = Element.I32(rs);
    __U8_4 = Element.U8_4(rs);
    __U8 = Element.U8(rs);
  }

  private Element __ALLOCATION;
  private Element __F32_3;
  private Element __F32;
  private Element __U32;
  private Element __F32_4;
  private Element __I32;
  private Element __U8_4;
  private Element __U8;
  private Allocation inputImage;
  private Allocation outputImage;
  private Allocation auxImage;
  private int sizeX;
  private int sizeY;
  private int sizeZ;
  private Float3 minLab;
  private Allocation lutX;
  private Allocation lutY;
  private Float3 maxLab;
  private float epsilon;
  private float midpoint;
  private float upperBound;
  private long blockCount;
  private float kappa;
  private float cieEpsilon;
  private Float4 whitePoint;

  /**
   * The setVar index is the script's export slot, and the cached copy is what getInputImage
   * returns; synchronized keeps the two updates together.
   */
  public synchronized void setInputImage(Allocation v) {
    setVar(0, v);
    inputImage = v;
  }

  public Allocation getInputImage() {
    return inputImage;
  }

  public synchronized void setOutputImage(Allocation v) {
    setVar(1, v);
    outputImage = v;
  }

  public Allocation getOutputImage() {
    return outputImage;
  }

  public synchronized void setAuxImage(Allocation v) {
    setVar(2, v);
    auxImage = v;
  }

  /**
   * sizeX, sizeY and sizeZ go to slots 18, 19 and 20 as ints and have no getters.
   */
  public synchronized void setSizeX(int v) {
    setVar(18, v);
    sizeX = v;
  }

  public synchronized void setSizeY(int v) {
    setVar(19, v);
    sizeY = v;
  }

  public synchronized void setSizeZ(int v) {
    setVar(20, v);
    sizeZ = v;
  }

  private final static int mExportVarIdx_minLab = 5;
  public synchronized void setMinLab(Float3 v) {
    minLab = v;
    // A float3 global occupies 16 bytes in RenderScript, so the packer holds four floats even
    // though addF32 writes three; dims of {1} sends one value, not an array.
    FieldPacker minLab_fp = new FieldPacker(16);
    minLab_fp.addF32(v);
    int[] minLab_dims = new int[1];
    minLab_dims[0] = 1;
    setVar(mExportVarIdx_minLab, minLab_fp, __F32_3, minLab_dims);
  }

  private final static int mExportVarIdx_maxLab = 6;
  public synchronized void setMaxLab(Float3 v) {
    maxLab = v;
    FieldPacker maxLab_fp = new FieldPacker(16);
    maxLab_fp.addF32(v);
    int[] maxLab_dims = new int[1];
    maxLab_dims[0] = 1;
    setVar(mExportVarIdx_maxLab, maxLab_fp, __F32_3, maxLab_dims);
  }

  private final static int mExportVarIdx_lutX = 16;
  public synchronized void setLutX(Allocation v) {
    setVar(mExportVarIdx_lutX, v);
    lutX = v;
  }

  private final static int mExportVarIdx_lutY = 17;
  public synchronized void setLutY(Allocation v) {
    setVar(mExportVarIdx_lutY, v);
    lutY = v;
  }

  private final static int mExportForEachIdx_processRegion = 0;
  /**
   * Uses invoke, not forEach, so index 0 selects an invokable function; arguments are packed in
   * its parameter order: the allocation, then workSizeX, then workSizeY.
   */
  public void processRegion(Allocation r, int workSizeX, int workSizeY) {
    // if 64 bit, pointer size is 8 and the packed allocation takes more room
    FieldPacker processRegion_fp;
    // On 64-bit, FieldPacker.addObj writes an object as 32 bytes, so 32 + 4 + 4 = 40; on 32-bit it
    // writes a 4-byte handle, so 4 + 4 + 4 = 12.
    if (is64Bit) {
      processRegion_fp = new FieldPacker(40);
    } else {
      processRegion_fp = new FieldPacker(12);
    }
    processRegion_fp.addObj(r);
    processRegion_fp.addI32(workSizeX);
    processRegion_fp.addI32(workSizeY);
    invoke(mExportForEachIdx_processRegion, processRegion_fp);
  }

  private final static int mExportForEachIdx_convertRgba = 5;
  public void convertRgba(Allocation ain) {
    convertRgbaWithOptions(ain, null);
  }

  public void convertRgbaWithOptions(Allocation ain, Script.LaunchOptions sc) {
    if (!ain.getType().getElement().isCompatible(__U8_4)) {
      throw new RSRuntimeException("Type mismatch with U8_4!");
    }
    // The allocation goes in the output position with no input, so the kernel writes each U8_4
    // cell of it; any other element type throws before launch.
    forEach(mExportForEachIdx_convertRgba, (Allocation)null, ain, (FieldPacker)null, sc);
  }

  private final static int mExportForEachIdx_convertByteToRgba = 4;
  public void convertByteToRgba(Allocation ain, Allocation aout) {
    convertByteToRgbaWithOptions(ain, aout, null);
  }

  public void convertByteToRgbaWithOptions(Allocation ain, Allocation aout, Script.LaunchOptions sc) {
    if (!ain.getType().getElement().isCompatible(__U8)) {
      throw new RSRuntimeException("Type mismatch with U8!");
    }
    if (!aout.getType().getElement().isCompatible(__U8_4)) {
      throw new RSRuntimeException("Type mismatch with U8_4!");
    }

    Type t0, t1;  // Verify dimensions
    t0 = ain.getType();
    t1 = aout.getType();
    // Both allocations must agree in cell count, every dimension, faces and mipmaps: a 640x480 U8
    // input with a 640x480 U8_4 output passes, but the same input with a 320x240 output throws
    // before launch.
    if ((t0.getCount() != t1.getCount()) ||
        (t0.getX() != t1.getX()) ||
        (t0.getY() != t1.getY()) ||
        (t0.getZ() != t1.getZ()) ||
        (t0.hasFaces() != t1.hasFaces()) ||
        (t0.hasMipmaps() != t1.hasMipmaps())) {
      throw new RSRuntimeException("Dimension mismatch between parameters ain and aout!");
    }

    forEach(mExportForEachIdx_convertByteToRgba, ain, aout, null, sc);
  }

  private final static int mExportForEachIdx_convertRgbaToLab = 1;
  public void convertRgbaToLab(Allocation ain, Allocation aout) {
    convertRgbaToLabWithOptions(ain, aout, null);
  }

  /**
   * Launches the kernel reading U8_4 pixels and writing F32_4 cells at the same coordinates, with
   * the same element and dimension checks as convertByteToRgbaWithOptions.
   */
  public void convertRgbaToLabWithOptions(Allocation ain, Allocation aout, Script.LaunchOptions sc) {
    if (!ain.getType().getElement().isCompatible(__U8_4)) {
      throw new RSRuntimeException("Type mismatch with U8_4!");
    }
    if (!aout.getType().getElement().isCompatible(__F32_4)) {
      throw new RSRuntimeException("Type mismatch with F32_4!");
    }

    Type t0, t1;  // Verify dimensions
    t0 = ain.getType();
    t1 = aout.getType();
    if ((t0.getCount() != t1.getCount()) ||
        (t0.getX() != t1.getX()) ||
        (t0.getY() != t1.getY()) ||
        (t0.getZ() != t1.getZ()) ||
        (t0.hasFaces() != t1.hasFaces()) ||
        (t0.hasMipmaps() != t1.hasMipmaps())) {
      throw new RSRuntimeException("Dimension mismatch between parameters ain and aout!");
    }

    forEach(mExportForEachIdx_convertRgbaToLab, ain, aout, null, sc);
  }

  /**
   * Read by processRegion to size its argument buffer; stays false unless the static block below
   * sets it.
   */
  private static boolean is64Bit = false;

  static {
    // Process.is64Bit exists from API 23; earlier, RenderScript's private sPointerSize is read by
    // reflection, and any failure keeps the 12-byte packing.
    if (Build.VERSION.SDK_INT >= 23) {
      is64Bit = android.os.Process.is64Bit();
    } else {
      try {
        Field sPointerSize = RenderScript.class.getDeclaredField("sPointerSize");
        sPointerSize.setAccessible(true);
        is64Bit = sPointerSize.getInt(null) == 8;
      } catch (Throwable ignored) {
        // keep the 32-bit default
      }
    }
  }
}
