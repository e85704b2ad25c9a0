/*
 * Drives the compiled guided_filter RenderScript from Java. The constructor loads 32- and 64-bit
 * bitcode and caches Element types. Synchronized setters send four int parameters and twenty-one
 * allocations into numbered script slots. Launch methods check element types before starting a
 * kernel by forEach index or a function by invoke index. Kernels named filter take only an input
 * and those named expand only an output, so any other data they use or produce must pass through
 * script globals such as those the setters bind.
 */
package com.syviza.teleport;

import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.FieldPacker;
import android.renderscript.RSRuntimeException;
import android.renderscript.RenderScript;
import android.renderscript.Script;
import android.renderscript.ScriptC;

public class GuidedFilterScript extends ScriptC {
  private static final String __rs_resource_name = "guided_filter";
  // Constructor
  public  GuidedFilterScript(RenderScript rs) {
    // ScriptC keeps whichever of the two bitcode arrays matches the process pointer size; the
    // Elements created here are the types the launch methods compare allocations against.
    super(rs,
        __rs_resource_name,
        GuidedFilterBytecode.getBitCode32(),
        GuidedFilterBytecode.getBitCode64());
    __I32 = Element.I32(rs);
    // epsilon is set only in this Java field; no setter or setVar call sends it, so the script
    // keeps whatever initial value its bitcode has.
    epsilon = 0.05f;
    __F32 = Element.F32(rs);
    __ALLOCATION = Element.ALLOCATION(rs);
    __F32_3 = Element.F32_3(rs);
    __U8 = Element.U8(rs);
    __U8_4 = Element.U8_4(rs);
    __F32_4 = Element.F32_4(rs);
  }

  private Element __I32;
  private Element __F32;

  private Element __ALLOCATION;
  private Element __F32_3;
  private Element __U8;
  private Element __U8_4;
  private Element __F32_4;

  /**
   * Java copies of the int globals in slots 0 to 3; nothing here reads them back, so they only
   * record the last value sent through each setter.
   */
  private int radius;
  private int iterations;
  private int scale;
  private int subsample;
  private float epsilon;

  // Allocations
  private Allocation colorImage;
  /**
   * With colorImage above, these mirror the allocation globals in slots 5 through 25; binding a
   * new allocation replaces the script's reference in that slot.
   */
  private Allocation guideImage;
  private Allocation prevImage;
  private Allocation meanImage;
  private Allocation meanI;
  private Allocation meanP;
  private Allocation corrII;
  private Allocation corrIP;
  private Allocation varianceA;
  private Allocation coefficientA;
  private Allocation outputA;
  private Allocation outputB;
  private Allocation outputC;
  private Allocation outputD;
  private Allocation bufferA;
  private Allocation bufferB;
  private Allocation bufferC;
  private Allocation bufferD;
  private Allocation bufferE;
  private Allocation bufferF;
  private Allocation bufferG;

  private final static int mExportVarIdx_radius = 0;
  /**
   * synchronized so the setVar call and the cached field change as one step when several threads
   * configure the same script; the new value is seen by launches issued afterwards.
   */
  public synchronized void setRadius(int v) {
    setVar(mExportVarIdx_radius, v);
    radius = v;
  }

  private final static int mExportVarIdx_iterations = 1;
  public synchronized void setIterations(int v) {
    setVar(mExportVarIdx_iterations, v);
    iterations = v;
  }

  private final static int mExportVarIdx_scale = 2;
  public synchronized void setScale(int v) {
    setVar(mExportVarIdx_scale, v);
    scale = v;
  }

  private final static int mExportVarIdx_subsample = 3;
  public synchronized void setSubsample(int v) {
    setVar(mExportVarIdx_subsample, v);
    subsample = v;
  }

  private final static int mExportVarIdx_colorImage = 5;
  public synchronized void setColorImage(Allocation v) {
    setVar(mExportVarIdx_colorImage, v);
    colorImage = v;
  }

  private final static int mExportVarIdx_guideImage = 6;
  public synchronized void setGuideImage(Allocation v) {
    setVar(mExportVarIdx_guideImage, v);
    guideImage = v;
  }

  private final static int mExportVarIdx_prevImage = 7;
  public synchronized void setPrevImage(Allocation v) {
    setVar(mExportVarIdx_prevImage, v);
    prevImage = v;
  }

  private final static int mExportVarIdx_meanImage = 8;
  public synchronized void setMeanImage(Allocation v) {
    setVar(mExportVarIdx_meanImage, v);
    meanImage = v;
  }

  private final static int mExportVarIdx_meanI = 9;
  public synchronized void setMeanI(Allocation v) {
    setVar(mExportVarIdx_meanI, v);
    meanI = v;
  }

  private final static int mExportVarIdx_meanP = 10;
  public synchronized void setMeanP(Allocation v) {
    setVar(mExportVarIdx_meanP, v);
    meanP = v;
  }

  private final static int mExportVarIdx_corrII = 11;
  public synchronized void setCorrII(Allocation v) {
    setVar(mExportVarIdx_corrII, v);
    corrII = v;
  }

  private final static int mExportVarIdx_corrIP = 12;
  public synchronized void setCorrIP(Allocation v) {
    setVar(mExportVarIdx_corrIP, v);
    corrIP = v;
  }

  private final static int mExportVarIdx_varianceA = 13;
  public synchronized void setVarianceA(Allocation v) {
    setVar(mExportVarIdx_varianceA, v);
    varianceA = v;
  }

  private final static int mExportVarIdx_coefficientA = 14;
  public synchronized void setCoefficientA(Allocation v) {
    setVar(mExportVarIdx_coefficientA, v);
    coefficientA = v;
  }

  private final static int mExportVarIdx_outputA = 15;
  public synchronized void setOutputA(Allocation v) {
    setVar(mExportVarIdx_outputA, v);
    outputA = v;
  }

  private final static int mExportVarIdx_outputB = 16;
  public synchronized void setOutputB(Allocation v) {
    setVar(mExportVarIdx_outputB, v);
    outputB = v;
  }

  private final static int mExportVarIdx_outputC = 17;
  public synchronized void setOutputC(Allocation v) {
    setVar(mExportVarIdx_outputC, v);
    outputC = v;
  }

  private final static int mExportVarIdx_outputD = 18;
  public synchronized void setOutputD(Allocation v) {
    setVar(mExportVarIdx_outputD, v);
    outputD = v;
  }

  private final static int mExportVarIdx_bufferA = 19;

  /**
   * The buffer slots 19 to 25 are bound without any type or size check in this class; the launch
   * methods below check only the allocation passed to them.
   */
  public synchronized void setBufferA(Allocation v) {
    setVar(mExportVarIdx_bufferA, v);
    bufferA = v;
  }

  private final static int mExportVarIdx_bufferB = 20;

  public synchronized void setBufferB(Allocation v) {
    setVar(mExportVarIdx_bufferB, v);
    bufferB = v;
  }

  private final static int mExportVarIdx_bufferC = 21;

  public synchronized void setBufferC(Allocation v) {
    setVar(mExportVarIdx_bufferC, v);
    bufferC = v;
  }

  private final static int mExportVarIdx_bufferD = 22;

  public synchronized void setBufferD(Allocation v) {
    setVar(mExportVarIdx_bufferD, v);
    bufferD = v;
  }

  private final static int mExportVarIdx_bufferE = 23;

  public synchronized void setBufferE(Allocation v) {
    setVar(mExportVarIdx_bufferE, v);
    bufferE = v;
  }

  private final static int mExportVarIdx_bufferF = 24;

  public synchronized void setBufferF(Allocation v) {
    setVar(mExportVarIdx_bufferF, v);
    bufferF = v;
  }

  private final static int mExportVarIdx_bufferG = 25;

  public synchronized void setBufferG(Allocation v) {
    setVar(mExportVarIdx_bufferG, v);
    bufferG = v;
  }


  /**
   * forEach indices form their own table, separate from the invoke indices 0 to 2 used by
   * initFilter, finishFilter and runFilter, so forEach index 2 and function index 2 are different
   * entries.
   */
  private final static int mExportForEachIdx_filterFloat3 = 2;

  public void filterFloat3(Allocation ain) {
    filterFloat3WithOptions(ain, null);
  }

  /**
   * The allocation is passed as input with no output, so the kernel reads each F32_3 cell; a null
   * sc runs it across the whole allocation.
   */
  public void filterFloat3WithOptions(Allocation ain, Script.LaunchOptions sc) {
    if (!ain.getType().getElement().isCompatible(__F32_3)) {
      throw new RSRuntimeException("Type mismatch with F32_3!");
    }

    forEach(mExportForEachIdx_filterFloat3, ain, null, null, sc);
  }

  private final static int mExportForEachIdx_expandFloat3 = 1;

  public void expandFloat3(Allocation aout) {
    expandFloat3WithOptions(aout, null);
  }

  /**
   * The allocation is the output with no input, so the kernel fills each F32_3 cell; other element
   * types throw RSRuntimeException before launch.
   */
  public void expandFloat3WithOptions(Allocation aout, Script.LaunchOptions sc) {
    if (!aout.getType().getElement().isCompatible(__F32_3)) {
      throw new RSRuntimeException("Type mismatch with F32_3!");
    }

    forEach(mExportForEachIdx_expandFloat3, (Allocation) null, aout, (FieldPacker) null, sc);
  }

  private final static int mExportForEachIdx_filterFloat = 5;

  public void filterFloat(Allocation ain) {
    filterFloatWithOptions(ain, null);
  }

  /**
   * Same input-only launch as filterFloat3WithOptions, but over single-float F32 cells.
   */
  public void filterFloatWithOptions(Allocation ain, Script.LaunchOptions sc) {
    if (!ain.getType().getElement().isCompatible(__F32)) {
      throw new RSRuntimeException("Type mismatch with F32!");
    }

    forEach(mExportForEachIdx_filterFloat, ain, null, null, sc);
  }

  private final static int mExportForEachIdx_expandFloat4 = 6;

  public void expandFloat4(Allocation aout) {
    expandFloat4WithOptions(aout, null);
  }

  /**
   * Output-only launch like expandFloat3WithOptions, filling F32_4 cells.
   */
  public void expandFloat4WithOptions(Allocation aout, Script.LaunchOptions sc) {
    if (!aout.getType().getElement().isCompatible(__F32_4)) {
      throw new RSRuntimeException("Type mismatch with F32_4!");
    }

    forEach(mExportForEachIdx_expandFloat4, (Allocation) null, aout, (FieldPacker) null, sc);
  }

  private final static int mExportForEachIdx_expandByte = 7;

  public void expandByte(Allocation aout) {
    expandByteWithOptions(aout, null);
  }

  /**
   * Output-only launch filling U8 cells.
   */
  public void expandByteWithOptions(Allocation aout, Script.LaunchOptions sc) {
    if (!aout.getType().getElement().isCompatible(__U8)) {
      throw new RSRuntimeException("Type mismatch with U8!");
    }

    forEach(mExportForEachIdx_expandByte, (Allocation) null, aout, (FieldPacker) null, sc);
  }

  private final static int mExportForEachIdx_filterRgba = 4;

  public void filterRgba(Allocation ain) {
    filterRgbaWithOptions(ain, null);
  }

  /**
   * Input-only launch over U8_4 pixels; isCompatible accepts any element compatible with four
   * unsigned bytes.
   */
  public void filterRgbaWithOptions(Allocation ain, Script.LaunchOptions sc) {
    if (!ain.getType().getElement().isCompatible(__U8_4)) {
      throw new RSRuntimeException("Type mismatch with U8_4!");
    }

    forEach(mExportForEachIdx_filterRgba, ain, null, null, sc);
  }

  private final static int mExportForEachIdx_filterByte = 3;

  public void filterByte(Allocation ain) {
    filterByteWithOptions(ain, null);
  }

  /**
   * Input-only launch over U8 cells.
   */
  public void filterByteWithOptions(Allocation ain, Script.LaunchOptions sc) {
    if (!ain.getType().getElement().isCompatible(__U8)) {
      throw new RSRuntimeException("Type mismatch with U8!");
    }

    forEach(mExportForEachIdx_filterByte, ain, null, null, sc);
  }

  private final static int mExportFuncIdx_initFilter = 0;
  /**
   * Calls script function 0 with no packed arguments; like finishFilter and runFilter, any input
   * it uses must come from the globals set above.
   */
  public void initFilter() {
    invoke(mExportFuncIdx_initFilter);
  }

  private final static int mExportFuncIdx_finishFilter = 1;
  public void finishFilter() {
    invoke(mExportFuncIdx_finishFilter);
  }

  private final static int mExportFuncIdx_runFilter = 2;
  public void runFilter() {
    invoke(mExportFuncIdx_runFilter);
  }


}
