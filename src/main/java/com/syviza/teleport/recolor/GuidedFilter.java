/*
 * Runs a guided filter on RenderScript at reduced resolution. The constructor hands size and
 * radius values to the script and binds a fixed set of allocations to its globals once. After
 * that, two public methods queue sequences of script calls that read and write those buffers:
 * prepareImage makes four calls starting from an RGBA image, and correctMask makes six around a
 * byte mask. Both methods block on RenderScript.finish before returning. Every buffer lives as
 * long as the object and is shared by both methods, and nothing here clears them, so what one call
 * leaves in them is still there for the next.
 */
package com.syviza.teleport.recolor;

import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.Type;

import com.syviza.teleport.GuidedFilterScript;
import com.syviza.teleport.logging.LogUtils;

/**
 * Class for guided filter.
 */

public final class GuidedFilter {
    /**
     * Generated script wrapper. Every allocation below is bound to one of its globals in
     * allocateBuffers, so its calls take most of their buffers from those bindings rather than
     * from arguments.
     */
    private GuidedFilterScript nativeFilter;

    // Subsample scale; image size will be reduced from [width, height] to
    // [width/scale, height/scale], and filter radius will become
    // radius/scale
    private final int scale;
    /**
     * Full-resolution size. Each subsampled type is width / scale by height / scale with integer
     * division, so 1080 by 1440 at scale 4 gives 270 by 360, and any remainder rows or columns are
     * dropped.
     */
    private final int width;
    private final int height;

    // RS context
    private final RenderScript renderScript;

    // Allocations
    private Allocation subImage;
    private Allocation iMean;
    /**
     * The thirteen scalar buffers cumSumA to cumSumM are each bound to a differently named script
     * global in allocateBuffers. Follow that binding, not the field name, when tracing which
     * script call uses which buffer.
     */
    private Allocation cumSumA;
    private Allocation cumSumB;
    private Allocation cumSumC;
    private Allocation cumSumD;
    private Allocation cumSumE;
    private Allocation cumSumF;
    private Allocation cumSumG;
    private Allocation cumSumH;
    private Allocation cumSumI;
    private Allocation cumSumJ;
    private Allocation cumSumK;
    private Allocation cumSumL;
    private Allocation cumSumM;
    private Allocation scratchSub;
    private Allocation aMean;
    private Allocation bMean;
    private Allocation outputImage;
    private Allocation scratchG;
    private Allocation abCoeffs;
    // filter parameters

    private final int radius = 30;
    // Element types
    private Type fullImageType;
    /**
     * Subsampled shapes hold three floats, one float, one byte and four floats per pixel, all at
     * width / scale by height / scale.
     */
    private Type subImageType;
    private Type scalarType;
    private Type maskType;
    private Type vectorType;

    /**
     * scale must be non-zero, because width, height and radius are all divided by it, and zero
     * throws ArithmeticException here.
     */
    public GuidedFilter(RenderScript rs, int width, int height, int scale) {
        this.renderScript = rs;
        this.width = width;
        this.height = height;
        this.scale = scale;
        this.nativeFilter = new GuidedFilterScript(rs);

        // The four setters receive, in order: scale, subsampled width, subsampled height and
        // radius / scale. With radius 30 and scale 4 the last one is 30 / 4 = 7 after truncation.
        nativeFilter.setRadius(scale);
        nativeFilter.setIterations(width / scale);
        nativeFilter.setScale(height / scale);
        nativeFilter.setSubsample(radius / scale);

        // The types are built before allocateBuffers because that method creates its allocations
        // from them; calling it earlier would pass null types.
        this.fullImageType = Type.createXY(rs, Element.F32_3(rs), width, height);
        this.subImageType = Type.createXY(rs, Element.F32_3(rs), width / scale, height / scale);
        this.scalarType = Type.createXY(rs, Element.F32(rs), width / scale, height / scale);
        this.maskType = Type.createXY(rs, Element.U8(rs), width / scale, height / scale);
        this.vectorType = Type.createXY(rs, Element.F32_4(rs), width / scale, height / scale);
        allocateBuffers();
    }

    /**
     * Creates each working buffer once and binds it to a script global, so later script calls need
     * no buffer arguments for them. The fields keep the Java references alive for the filter's
     * lifetime.
     */
    private void allocateBuffers() {
        LogUtils.logInfoTagged("GF_ALLOCATE", "Allocate memory for image");
        subImage = Allocation.createTyped(renderScript, subImageType);
        iMean = Allocation.createTyped(renderScript, subImageType);
        nativeFilter.setMeanImage(subImage);
        nativeFilter.setOutputA(iMean);

        cumSumA = Allocation.createTyped(renderScript, scalarType);
        cumSumB = Allocation.createTyped(renderScript, scalarType);
        cumSumC = Allocation.createTyped(renderScript, scalarType);
        cumSumD = Allocation.createTyped(renderScript, scalarType);
        cumSumE = Allocation.createTyped(renderScript, scalarType);
        cumSumF = Allocation.createTyped(renderScript, scalarType);
        nativeFilter.setMeanI(cumSumA);
        nativeFilter.setMeanP(cumSumB);
        nativeFilter.setCorrII(cumSumC);
        nativeFilter.setCorrIP(cumSumD);
        nativeFilter.setVarianceA(cumSumE);
        nativeFilter.setCoefficientA(cumSumF);

        cumSumG = Allocation.createTyped(renderScript, scalarType);
        cumSumH = Allocation.createTyped(renderScript, scalarType);
        cumSumI = Allocation.createTyped(renderScript, scalarType);
        cumSumJ = Allocation.createTyped(renderScript, scalarType);
        cumSumK = Allocation.createTyped(renderScript, scalarType);
        cumSumL = Allocation.createTyped(renderScript, scalarType);
        nativeFilter.setOutputB(cumSumG);
        nativeFilter.setOutputC(cumSumH);
        nativeFilter.setOutputD(cumSumI);
        nativeFilter.setBufferA(cumSumJ);
        nativeFilter.setBufferB(cumSumK);
        nativeFilter.setBufferC(cumSumL);

        cumSumM = Allocation.createTyped(renderScript, scalarType);
        scratchSub = Allocation.createTyped(renderScript, subImageType);
        aMean = Allocation.createTyped(renderScript, vectorType);
        bMean = Allocation.createTyped(renderScript, vectorType);
        nativeFilter.setBufferD(cumSumM);
        nativeFilter.setBufferE(scratchSub);
        nativeFilter.setBufferF(aMean);
        nativeFilter.setBufferG(bMean);

        abCoeffs = Allocation.createTyped(renderScript, scalarType);
        scratchG = Allocation.createTyped(renderScript, subImageType);
        // This is the only full-resolution buffer created here; all the others use the subsampled
        // types.
        outputImage = Allocation.createTyped(renderScript, fullImageType);
        nativeFilter.setPrevImage(abCoeffs);
        nativeFilter.setGuideImage(scratchG);
        nativeFilter.setColorImage(outputImage);
    }

    /**
     * The mask allocation goes to the first and last of six script calls. The four calls in
     * between get only abCoeffs, bMean or nothing, and otherwise work on the bound buffers. They
     * run in queued order on those shared buffers, so reordering them changes what each call
     * reads.
     */
    public final void correctMask(Allocation mask_alloc) {

        LogUtils.logInfoTagged("GF_CORRECT", "Subsampling");
        nativeFilter.filterByte(mask_alloc);
        LogUtils.logInfoTagged("GF_CORRECT", "cumsum");
        nativeFilter.finishFilter();
        LogUtils.logInfoTagged("GF_CORRECT", "GF: compute ab");
        nativeFilter.filterFloat(abCoeffs);
        LogUtils.logInfoTagged("GF_CORRECT", "GF: process ab");
        nativeFilter.runFilter();
        LogUtils.logInfoTagged("GF_CORRECT", "compute a_mean, b_mean");
        nativeFilter.expandFloat4(bMean);
        LogUtils.logInfoTagged("GF_CORRECT", "Correcting mask");
        nativeFilter.expandByte(mask_alloc);
        // Blocks until all queued script work is done, so the caller sees finished results once
        // this returns.
        renderScript.finish();
    }

    /**
     * Takes the full-size RGBA image allocation. iMean is passed to both of the last two calls,
     * while the first two rely on the bound buffers.
     */
    public final void prepareImage(Allocation image_alloc) {
        LogUtils.logInfoTagged("GF_PREPARE", "Subsampling");
        nativeFilter.filterRgba(image_alloc);
        LogUtils.logInfoTagged("GF_PREPARE", "cumsum");
        nativeFilter.initFilter();
        LogUtils.logInfoTagged("GF_PREPARE", "compute I_mean");
        nativeFilter.expandFloat3(iMean);
        LogUtils.logInfoTagged("GF_PREPARE", "compute I_inv");
        nativeFilter.filterFloat3(iMean);

        renderScript.finish();
    }
}
