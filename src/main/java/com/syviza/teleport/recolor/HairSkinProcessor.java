/*
 * Drives hair and skin recoloring through two RecolorStage objects. The stages share one
 * GuidedFilter, but each owns an RsRecolorer with its own mask buffer and script. prepareImage
 * loads an image into the hair stage and then points the skin stage's script at the hair stage's
 * image allocations. Each mask is then loaded into its own stage, where region statistics are
 * taken and the shared filter runs on the mask. Recoloring and collage calls return new bitmaps,
 * and each public call logs its wall-clock duration.
 */
package com.syviza.teleport.recolor;

import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.RenderScript;

import com.syviza.teleport.logging.LogUtils;
import com.syviza.teleport.screen.PersonSegmenter;

/**
 * A utility class to perform recolouring of hair and skin areas
 *
 */

public final class HairSkinProcessor {
    private final GuidedFilter guidedFilter;
    private final RecolorStage hairRecolor;
    private final RecolorStage skinRecolor;

    /**
     * Both stages share one GuidedFilter, so its buffers hold state from whichever stage ran last.
     * It works at a quarter of the image size.
     */
    public HairSkinProcessor(RenderScript rs) {
        this.guidedFilter = new GuidedFilter(rs, PersonSegmenter.Companion.getWidth(), PersonSegmenter.Companion.getHeight(), 4);
        this.hairRecolor = new RecolorStage(rs, this.guidedFilter);
        this.skinRecolor = new RecolorStage(rs, this.guidedFilter);
    }

    public final Bitmap changeHairColor(float[] dstMean, float[] dstStd) {

        // Wall-clock timing. Each stage operation that queues script work ends with
        // RenderScript.finish, so the figure includes that work.
        long currentTimeMillis = System.currentTimeMillis();
        Bitmap recolor = this.hairRecolor.recolor(dstMean, dstStd);
        LogUtils.logDebug(this, "Change haircolor took " + (System.currentTimeMillis() - currentTimeMillis) + "ms");
        return recolor;
    }

    public final Bitmap changeSkinColor(float[] dstMean, float[] dstStd) {

        long currentTimeMillis = System.currentTimeMillis();
        Bitmap recolor = this.skinRecolor.recolor(dstMean, dstStd);
        LogUtils.logDebug(this, "Change skincolor took " + (System.currentTimeMillis() - currentTimeMillis) + "ms");
        return recolor;
    }

    public final Bitmap makeHairCollage(float[] dstMean, float[] dstStd) {

        long currentTimeMillis = System.currentTimeMillis();
        int collageSize = 3;
        // dstMean holds four floats per color, three and a padding zero as a RenderScript float3
        // takes. 36 floats are 9 colors and give a 3x3 grid, 16 floats are 4 colors and give 2x2.
        if ((dstMean.length / 3) % 3 != 0) {
            // Trace: 36 / 3 = 12 and 12 % 3 = 0, so 3 is kept; 16 / 3 = 5 and 5 % 3 = 2, so the
            // size switches to 2.
            collageSize = 2;
        }
        // collageSize also sets how many entries makeCollage copies from each array, so both
        // arrays must hold at least collageSize * collageSize padded colors.
        Bitmap collage = this.hairRecolor.collage(dstMean, dstStd, collageSize);
        LogUtils.logDebug(this, "Make haircollage took " + (System.currentTimeMillis() - currentTimeMillis) + "ms");
        return collage;
    }

    public final void prepareHairMask(byte[] mask) {
        long currentTimeMillis = System.currentTimeMillis();
        this.hairRecolor.setMask(mask);
        LogUtils.logDebug(this, "Prepare hair mask took " + (System.currentTimeMillis() - currentTimeMillis) + "ms");
    }

    public final void prepareImage(Bitmap bitmap) {

        long currentTimeMillis = System.currentTimeMillis();
        // Only the hair stage converts the image and prepares the shared guided filter; the skin
        // stage is not given the bitmap.
        this.hairRecolor.setImage(bitmap);
        // Must run after every setImage. setImage destroys the previous image allocation and binds
        // a new one, and without this the skin stage's script would still refer to the old handle.
        this.skinRecolor.shareGuideFrom(this.hairRecolor);
        LogUtils.logDebug(this, "Prepare image took " + (System.currentTimeMillis() - currentTimeMillis) + "ms");
    }

    public final void prepareSkinMask(byte[] mask) {

        long currentTimeMillis = System.currentTimeMillis();
        this.skinRecolor.setMask(mask);
        LogUtils.logDebug(this, "Prepare skin mask took " + (System.currentTimeMillis() - currentTimeMillis) + "ms");
    }

    /**
     * Pairs a per-stage RsRecolorer with the shared GuidedFilter. Of its methods, only setImage
     * and setMask touch the filter.
     */
    public static final class RecolorStage {
        private final GuidedFilter guidedFilter;
        private final RsRecolorer recolorer;

        public RecolorStage(RenderScript rs, GuidedFilter gf) {

            this.guidedFilter = gf;
            this.recolorer = new RsRecolorer(rs, PersonSegmenter.Companion.getWidth(), PersonSegmenter.Companion.getHeight());
        }

        public final Bitmap recolor(float[] dstMean, float[] dstStd) {

            return this.recolorer.recolorMeanStd(dstMean, dstStd);
        }

        public final Bitmap collage(float[] dstMean, float[] dstStd, int collageSize) {

            return this.recolorer.makeCollage(dstMean, dstStd, collageSize);
        }

        public final void setImage(Bitmap bitmap) {
            this.recolorer.setImage(bitmap);
            Allocation imageAlloc = this.recolorer.getImageAlloc();
            if (imageAlloc != null) {
                this.guidedFilter.prepareImage(imageAlloc);
            }
        }

        public final void shareGuideFrom(RecolorStage rsProcessor) {

            // Copies only the script's input and output image bindings, so the Lab buffer and RGBA
            // image allocation are shared, not duplicated. This stage's own getImageAlloc stays
            // unset unless setImage is called on it.
            this.recolorer.getColorizer().setInputImage(rsProcessor.recolorer.getColorizer().getInputImage());
            this.recolorer.getColorizer().setOutputImage(rsProcessor.recolorer.getColorizer().getOutputImage());
        }

        public final void setMask(byte[] mask) {
            // recolorer.setMask takes region statistics from the raw mask first, and only then
            // does the guided filter run on that same allocation.
            this.recolorer.setMask(mask);
            this.guidedFilter.correctMask(this.recolorer.getMaskAlloc());
        }
    }
}
