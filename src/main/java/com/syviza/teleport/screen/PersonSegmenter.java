/*
 * Wraps a SegmentationModel for segmenting images of people. Its nested Sizes singleton exposes
 * fixed dimensions that SegmentationModel reads for the fed tensor shape and the output bitmap
 * stride. Construction loads the model at once with a SHA-1 digest of the app's first signing
 * certificate, so creating an instance reads assets and imports the graph on the calling thread.
 * segment forwards pixels straight to the model.
 */
package com.syviza.teleport.screen;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;

import java.security.MessageDigest;

import kotlin.Pair;

public final class PersonSegmenter {
    public static final Sizes Companion = new Sizes();

    /**
     * largeSize and inputSize form the fed tensor shape 1280 by 960 by 3, and width is the output
     * bitmap's row stride.
     */
    private static final int largeSize = 1280;
    private static final int height = 1200;
    private static final int width = 960;
    private static final int channels = 3;
    private static final int outputChannels = 4;
    private static final int inputSize = 960;

    private final SegmentationModel segmenter;

    public PersonSegmenter(Context context) {
        segmenter = new SegmentationModel();
        initialize(context);
    }

    /**
     * SHA-1 of the first signing certificate of the app.
     */
    private byte[] computeHash(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            byte[] signature = null;
            if (packageInfo != null) {
                Signature[] signatures = packageInfo.signatures;
                if (signatures != null) {
                    Signature first = signatures.length == 0 ? null : signatures[0];
                    if (first != null) {
                        signature = first.toByteArray();
                    }
                }
            }
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            digest.update(signature);
            // SHA-1 always yields 20 bytes.
            return digest.digest();
        } catch (Throwable thrown) {
            // Checked exceptions such as NameNotFoundException or NoSuchAlgorithmException leave
            // unwrapped.
            throw sneakyThrow(thrown);
        }
    }

    private void initialize(Context context) {
        // load skips its work when its interpreter already exists.
        segmenter.load(context.getAssets(), computeHash(context));
    }

    public final Pair<byte[][], Bitmap> segment(int[] pixels) {
        return segmenter.segment(pixels);
    }

    /**
     * Rethrows any throwable without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public static final class Sizes {
        private Sizes() {}

        public final int getLargeSize() {
            return largeSize;
        }

        public final int getHeight() {
            return height;
        }

        public final int getWidth() {
            return width;
        }

        public final int getChannels() {
            return channels;
        }

        public final int getOutputChannels() {
            return outputChannels;
        }

        public final int getInputSize() {
            return inputSize;
        }
    }
}
