/*
 * Provides static helpers that turn camera or gallery images into bitmaps and files sized for the
 * segmentation input, and that launch the UCrop screen. Thumbnail and crop targets both default to
 * PersonSegmenter's input size by large size, so images cropped here match what the segmenter
 * expects. rotateBitmap and saveBitmapToFile each return a new object and leave the source bitmap
 * untouched. The two crop launchers differ only in their aspect ratio and in whether an Activity
 * or a Fragment receives the result.
 */
package com.syviza.teleport.core.image;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ThumbnailUtils;
import android.net.Uri;

import androidx.fragment.app.Fragment;

import com.syviza.teleport.screen.PersonSegmenter;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import kotlin.io.CloseableKt;

/** Bitmap Utility helpers. */
public final class BitmapUtils {

    /** Create bitmap thumbnail for a set size. */
    public static Bitmap cropThumbnail(Bitmap bitmap, int width, int height) {
        return ThumbnailUtils.extractThumbnail(bitmap, width, height);
    }

    /**
     * Each set bit in mask replaces one argument with a default: bit 1 sets width to the segmenter
     * input size and bit 2 sets height to its large size; marker is ignored.
     */
    public static Bitmap cropThumbnail$default(Bitmap bitmap, int width, int height, int mask, Object marker) {
        if((mask & 1) != 0) {
            width = PersonSegmenter.Companion.getInputSize();
        }

        if((mask & 2) != 0) {
            height = PersonSegmenter.Companion.getLargeSize();
        }

        return cropThumbnail(bitmap, width, height);
    }

    /** Rotate an image and optionally mirror it horizontally. */
    public static Bitmap rotateBitmap(Bitmap bitmap, float orientation, boolean flip) {
        Matrix matrix = new Matrix();
        // Negating the angle rotates counterclockwise by orientation degrees; for example, 90 on a
        // 400x300 bitmap yields a 300x400 result.
        matrix.preRotate(-orientation);
        if (flip) {
            // Because this is a post-scale, the mirror is applied after the rotation, across the
            // already rotated image.
            matrix.postScale(-1.0F, 1.0F);
        }

        timber.log.Timber.d("Rotate " + orientation);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    public static Uri saveBitmapToFile(Bitmap bitmap, File file) throws IOException {
        OutputStream out = new FileOutputStream(file);
        Throwable cause = null;

        try {
            // JPEG quality 100 keeps the highest quality the encoder allows.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
        } catch (Throwable e) {
            cause = e;
            throw e;
        } finally {
            // Closes the stream whether or not compress succeeds; if the body threw, a close
            // failure is attached to that error instead of replacing it.
            CloseableKt.closeFinally(out, cause);
        }

        return Uri.fromFile(file);
    }

    /** Start croping the given image. */
    public static void startCrop(Uri uri, Activity activity, Uri out) {
        UCrop result = UCrop.of(uri, out);
        // The aspect ratio comes from PersonSegmenter's channel counts, while the fragment variant
        // below uses a fixed 4:5 ratio.
        result = result.withAspectRatio(PersonSegmenter.Companion.getChannels(), PersonSegmenter.Companion.getOutputChannels());
        result = result.withMaxResultSize(PersonSegmenter.Companion.getInputSize(), PersonSegmenter.Companion.getLargeSize());
        UCrop.Options options = new UCrop.Options();
        options.setAllowedGestures(1, 0, 1);
        options.setHideBottomControls(true);
        result.withOptions(options).start(activity);
    }

    /** Start croping the given image from a fragment. */
    public static void startCropFromFragment(Uri uri, Context ctx, Fragment fragment, Uri out) {
        UCrop result = UCrop.of(uri, out).withAspectRatio(4.0F, 5.0F);
        result = result.withMaxResultSize(PersonSegmenter.Companion.getInputSize(), PersonSegmenter.Companion.getLargeSize());
        UCrop.Options options = new UCrop.Options();
        options.setAllowedGestures(1, 0, 1);
        options.setHideBottomControls(true);
        result.withOptions(options).start(ctx, fragment);
    }
}
