/*
 * Runs a TensorFlow segmentation graph over an image and turns its outputs into a 960 by 1200 ARGB
 * bitmap and two byte masks. load must run before segment; otherwise every feed, run and fetch is
 * skipped and outputs stay zero. segment normalizes pixels to RGB floats, runs the person, hair
 * and skin_and_lips nodes, packs the person output into the bitmap, and passes the other two
 * through TpBitmap.readHair, timing each stage with Firebase Performance traces.
 */
package com.syviza.teleport.screen;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.LruCache;

import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;
import com.syviza.teleport.logging.LogUtils;
import com.syviza.teleport.logging.TimingLogger;
import com.syviza.teleport.jni.TpBitmap;

import kotlin.Pair;

import org.tensorflow.contrib.android.TensorFlowInferenceInterface;

public final class SegmentationModel {
    private TensorFlowInferenceInterface interpreter;

    private final LruCache<Integer, Color> colorCache = new LruCache<>(1000);

    public void load(AssetManager assetManager, byte[] hash) {
        // The native library load and graph import happen on the first call only.
        if (interpreter == null) {
            System.loadLibrary("tensorflow_inference");
            interpreter = new TensorFlowInferenceInterface(new GraphLoader().loadGraph(assetManager, hash));
        }
    }

    public int getWidth() {
        return 960;
    }

    public int getHeight() {
        return 1200;
    }

    public final Pair<byte[][], Bitmap> segment(int[] pixels) {
        Trace trace = FirebasePerformance.getInstance().newTrace("segmentation_trace");
        trace.start();
        TimingLogger logger = LogUtils.loggerFor(this);
        LogUtils.logDebug(this, "Pixel array size " + pixels.length);
        long startTime = System.currentTimeMillis();
        Trace inputTrace = FirebasePerformance.getInstance().newTrace("inputConversion");
        inputTrace.start();
        // One normalized float per RGB channel, in R, G, B order
        float[] floatInput = new float[pixels.length * 3];
        for (int i = 0; i < floatInput.length; i++) {
            int currentPixel = pixels[i / 3];
            int channel;
            switch (i % 3) {
                case 0:
                    channel = currentPixel >> 16 & 0xFF;
                    break;
                case 1:
                    channel = currentPixel >> 8 & 0xFF;
                    break;
                default:
                    channel = currentPixel & 0xFF;
                    break;
            }
            floatInput[i] = channel / 255.0f;
        }

        LogUtils.logDebug(this, "Array conversion " + (System.currentTimeMillis() - startTime) + "ms");
        inputTrace.stop();
        if (interpreter != null) {
            // Shape 1 by 1280 by 960 by 3 matches floatInput only when pixels holds 1280 times 960
            // entries.
            interpreter.feed("inputs/images", floatInput, new long[]{1L,
                    PersonSegmenter.Companion.getLargeSize(), PersonSegmenter.Companion.getInputSize(),
                    3L});
        }
        LogUtils.logDebug(this, "FillNodeFloat");
        Trace inferenceTrace = FirebasePerformance.getInstance().newTrace("inference");
        inferenceTrace.start();
        if (interpreter != null) {
            interpreter.run(new String[]{"person", "hair", "skin_and_lips"});
        }
        LogUtils.logDebug(this, "Runinference");
        inferenceTrace.stop();

        float[] data = new float[getWidth() * getHeight() * 4];
        if (interpreter != null) {
            interpreter.fetch("person", data);
        }
        LogUtils.logDebug(this, "Runstats " + (interpreter == null ? null : interpreter.getStatString()));
        int[] newData = new int[data.length / 4];
        // Channels 0.2, 0.4, 0.6, 1.0 pack to 0xFF336699.
        for (int i = 0; i < newData.length; i++) {
            int ofs = i * 4;
            // Channel 3 becomes alpha; channels 0 to 2 supply red, green and blue.
            newData[i] = packArgb(data[ofs + 3], data[ofs], data[ofs + 1], data[ofs + 2]);
        }
        float[] hair = new float[getWidth() * getHeight()];
        if (interpreter != null) {
            interpreter.fetch("hair", hair);
        }
        LogUtils.logDebug(this, "ReadNodeFloat");

        TpBitmap tpBitmap = TpBitmap.INSTANCE;
        // readHair must consume hair before the next fetch reuses that array for skin_and_lips.
        byte[] hairOutput = tpBitmap.readHair(hair);
        LogUtils.logDebug(this, "ReadNodeFloat2 ");
        if (interpreter != null) {
            interpreter.fetch("skin_and_lips", hair);
        }
        byte[] skinAndLipsOutput = tpBitmap.readHair(hair);

        // Ends the logger's system trace section and logs its single split with the total time.
        logger.dump();
        trace.stop();

        return new Pair<>(new byte[][]{hairOutput, skinAndLipsOutput},
                Bitmap.createBitmap(newData, 0, PersonSegmenter.Companion.getWidth(), getWidth(), getHeight(),
                        Bitmap.Config.ARGB_8888));
    }

    /**
     * Packs alpha and RGB components scaled from 0..1 into an ARGB int.
     */
    public final int packArgb(float alpha, float r, float g, float b) {
        // Adding 0.5 before truncation rounds to nearest, so 0.5 gives 128; nothing clamps, so
        // inputs are expected within 0 to 1.
        return (int) (alpha * 255.0f + 0.5f) << 24 | (int) (r * 255.0f + 0.5f) << 16 | (int) (g * 255.0f + 0.5f) << 8
                | (int) (b * 255.0f + 0.5f);
    }
}
