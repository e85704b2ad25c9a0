/*
 * Holds one ColorSpaceScript and the full-size buffers it works on: a byte mask, a four-float Lab
 * image and, once setImage runs, an allocation built from the source bitmap. setImage converts the
 * bitmap to Lab and binds both images to the script. setMask copies the mask in, binds it and runs
 * the region pass over it. recolorMeanStd and makeCollage set target parameters, run one
 * conversion into a temporary RGBA allocation, copy that into a new ARGB_8888 bitmap and destroy
 * their temporaries.
 */
package com.syviza.teleport.recolor;

import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.Float3;
import android.renderscript.RenderScript;
import android.renderscript.Type;

import com.syviza.teleport.ColorSpaceScript;
import com.syviza.teleport.logging.LogUtils;

public final class RsRecolorer {
    private ColorSpaceScript colorizer;
    private final RenderScript rs;
    private final int width;
    private final int height;
    private Allocation imageAlloc;
    private Allocation maskAlloc;
    /**
     * Full-size Lab buffer with four floats per pixel, filled by setImage and then bound as the
     * script's input image.
     */
    private Allocation labAlloc;

    public RsRecolorer(RenderScript rs, int width, int height) {
        Type image_lab_type;
        this.rs = rs;
        this.width = width;
        this.height = height;
        this.colorizer = new ColorSpaceScript(rs);

        LogUtils.logInfo(this, "Allocate memory");
        image_lab_type = Type.createXY(rs, Element.F32_4(rs), width, height);
        this.maskAlloc = Allocation.createTyped(rs, Type.createXY(rs, Element.U8(rs), width, height));
        this.labAlloc = Allocation.createTyped(rs, image_lab_type);
    }

    /**
     * Rejects any array that is not exactly three long, so recolorMeanStd cannot take the padded
     * four-float layout that makeCollage uses.
     */
    private final Float3 toFloat3(float[] values) {
        if (values.length != 3) {
            throw new IllegalArgumentException("Array length must be 3");
        }
        return new Float3(values[0], values[1], values[2]);
    }

    public final Bitmap recolorMeanStd(float[] dst_mean, float[] dst_std) {

        Float3 dm = toFloat3(dst_mean);
        Float3 ds = toFloat3(dst_std);

        LogUtils.logInfo(this, "Set mean and std");
        colorizer.setMinLab(dm);
        colorizer.setMaxLab(ds);

        LogUtils.logInfo(this, "Recoloring");
        Type type = Type.createXY(rs, Element.RGBA_8888(rs), width, height);
        Allocation out_alloc = Allocation.createTyped(rs, type);
        // Only maskAlloc and the output are passed in; anything else the conversion reads comes
        // from globals bound in setImage and setMask.
        colorizer.convertByteToRgba(maskAlloc, out_alloc);

        LogUtils.logInfo(this, "Create Bitmap");
        Bitmap out_bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        out_alloc.copyTo(out_bmp);

        LogUtils.logInfo(this, "Destroy aux allocation");
        // The RGBA allocation is created per call and destroyed once copied, so repeated calls do
        // not pile up buffers.
        out_alloc.destroy();

        rs.finish();
        return out_bmp;
    }

    /**
     * Each LUT holds collageSize*collageSize three-component entries, each padded to four floats,
     * so the arrays must cover that many; collageSize 3 gives 9 entries, 36 floats.
     */
    public final Bitmap makeCollage(float[] dst_means, float[] dst_stds, int collageSize) {

        LogUtils.logInfo(this, "Allocate memory for dsts and means");

        // With collageSize 2 each LUT holds 4 entries; with 3 it holds 9.
        Type type = Type.createX(rs, Element.F32_3(rs), collageSize * collageSize);

        Allocation lut_x = Allocation.createTyped(rs, type);
        Allocation lut_y = Allocation.createTyped(rs, type);

        lut_x.copy1DRangeFrom(0, collageSize * collageSize, dst_means);
        lut_y.copy1DRangeFrom(0, collageSize * collageSize, dst_stds);

        LogUtils.logInfo(this, "Set params");
        colorizer.setLutX(lut_x);
        colorizer.setLutY(lut_y);
        colorizer.setSizeX(collageSize);
        colorizer.setSizeY(width);
        colorizer.setSizeZ(height);

        LogUtils.logInfo(this, "Recoloring");
        Type type2 = Type.createXY(rs, Element.RGBA_8888(rs), width, height);
        Allocation out_alloc = Allocation.createTyped(rs, type2);
        colorizer.convertRgba(out_alloc);


        LogUtils.logInfo(this, "Create Bitmap");
        Bitmap out_bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        out_alloc.copyTo(out_bmp);

        LogUtils.logInfo(this, "Destroy aux allocation");
        out_alloc.destroy();
        // The LUTs are also rebuilt per call, and each call's arrays replace whatever an earlier
        // call supplied.
        lut_x.destroy();
        lut_y.destroy();

        rs.finish();
        return out_bmp;
    }

    public final Allocation getImageAlloc() {
        return imageAlloc;
    }


    public final Allocation getMaskAlloc() {
        return maskAlloc;
    }

    public final ColorSpaceScript getColorizer() {
        return colorizer;
    }

    public final void setImage(Bitmap image_bmp) {

        // Only bitmaps of exactly width by height are accepted, because labAlloc and maskAlloc
        // were made at that size; any other size throws IllegalArgumentException before anything
        // is touched.
        if (image_bmp.getWidth() != width || image_bmp.getHeight() != height) {
            throw new IllegalArgumentException("Wrong image size");
        }

        LogUtils.logInfo(this, "Store picture to an allocation");
        // A new allocation is created and bound on every call; the previous one is destroyed.
        if (imageAlloc != null) {
            imageAlloc.destroy();
        }
        imageAlloc = Allocation.createFromBitmap(rs, image_bmp);
        colorizer.setOutputImage(imageAlloc);

        LogUtils.logInfo(this, "Convert to Lab");
        // The conversion writes labAlloc before it is bound as input, and finish waits for the
        // conversion so later calls see converted data.
        colorizer.convertRgbaToLab(imageAlloc, labAlloc);
        colorizer.setInputImage(labAlloc);

        rs.finish();
    }

    /**
     * mask_data needs one byte per pixel, width times height in total, to match the U8 allocation
     * made in the constructor.
     */
    public final void setMask(byte[] mask_data) {

        LogUtils.logInfo(this, "Move mask to alloc");
        maskAlloc.copyFrom(mask_data);
        colorizer.setAuxImage(maskAlloc);

        LogUtils.logInfo(this, "Get stats");
        // Height is passed before width here.
        colorizer.processRegion(maskAlloc, height, width);
        rs.finish();
    }


}
