/*
 * Builds the final output image and moves bitmaps between URIs, files and MediaStore. Everything
 * is reached through the Companion singleton of BitmapExporter. A typical path is loadBitmap to
 * decode a source scaled to a target width, then centerCrop or composeCollage to lay it out on a
 * canvas of PersonSegmenter's size, then saveBitmap to store it. On Android Q and newer,
 * saveBitmap writes through MediaStore into DCIM/Teleport; on older versions it writes to the
 * given file. IOExceptions escape unchecked through sneakyThrow, so callers are not forced to
 * catch them.
 */
package com.syviza.teleport.core.storage;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import com.syviza.teleport.logging.LogUtils;
import com.syviza.teleport.screen.PersonSegmenter;
import com.syviza.teleport.util.view.CollageImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Objects;

import kotlin.io.CloseableKt;
import kotlin.jvm.internal.DefaultConstructorMarker;

/** Composes, loads and stores images. */
public final class ImageExporter {
    /**
     * The only instance; every exporter operation is called through this field.
     */
    public static final ImageExporter.BitmapExporter Companion = new ImageExporter.BitmapExporter(null);

    public static final class BitmapExporter {
        private BitmapExporter() {
        }

        /**
         * Bit 8 of mask replaces compensationDensity with the segmenter input size and bit 16
         * replaces width with its large size; the other mask bits are ignored.
         */
        public static Bitmap loadBitmap$default(BitmapExporter exporter, Context context, Uri imageUri, ContentResolver contentResolver, int compensationDensity, int width, int mask, Object marker) {
            if((mask & 8) != 0) {
                compensationDensity = PersonSegmenter.Companion.getInputSize();
            }

            if((mask & 16) != 0) {
                width = PersonSegmenter.Companion.getLargeSize();
            }

            return exporter.loadBitmap(context, imageUri, contentResolver, compensationDensity, width);
        }

        /**
         * The URI is opened twice, first to read only the image bounds and then to decode the
         * pixels, because a consumed stream cannot be rewound.
         */
        public final Bitmap decodeSampled(Uri imageUri, ContentResolver contentResolver, int density, int width) {
            try {
                InputStream stream = contentResolver.openInputStream(imageUri);
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(stream, null, options);
                if(stream != null) {
                    stream.close();
                }

                stream = contentResolver.openInputStream(imageUri);
                BitmapFactory.Options scaledOptions = new BitmapFactory.Options();
                scaledOptions.inScaled = true;
                // Using the source width as inDensity makes the decoder scale by density /
                // outWidth, so the decoded width comes out close to density; for example, a
                // 2000-pixel-wide image with density 500 is scaled by 0.25 to about 500 pixels.
                scaledOptions.inDensity = options.outWidth;
                scaledOptions.inTargetDensity = density;
                Bitmap bitmap = BitmapFactory.decodeStream(stream, null, scaledOptions);
                if(stream != null) {
                    stream.close();
                }
                // A failed decode returns null, and requireNonNull turns that into a
                // NullPointerException rather than returning null to the caller.
                return Objects.requireNonNull(bitmap);
            } catch (IOException e) {
                throw sneakyThrow(e);
            }
        }

        public final Bitmap composeCollage(Bitmap background, Bitmap image, Bitmap logo, CollageImageView.CollageViewState state) {
            LogUtils.logDebug(this, "Image W:" + image.getWidth() + " H:" + image.getHeight());
            LogUtils.logDebug(this, "Background W:" + background.getWidth() + " H:" + background.getHeight());
            LogUtils.logDebug(this, "State Zoom:" + state.getZoom() + " Rotation:" + state.getRotation() + " X:" + state.getX() + " Y:" + state.getY());

            // The result always has the segmenter's width and height, whatever the sizes of the
            // inputs.
            Bitmap result = Bitmap.createBitmap(PersonSegmenter.Companion.getWidth(), PersonSegmenter.Companion.getHeight(), Bitmap.Config.ARGB_8888);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            Canvas canvas = new Canvas(result);

            // offsets that center the input-sized area inside the result
            float imageOutWidthDiff = (result.getWidth() - PersonSegmenter.Companion.getInputSize()) / 2.0F;
            // Halving the surplus centres the input-sized area; for example, a 1080-wide result
            // around a 720-wide area gives an offset of 180 on each side.
            float imageOutHeightDiff = (result.getHeight() - PersonSegmenter.Companion.getLargeSize()) / 2.0F;
            LogUtils.logDebug(this, "Offset " + imageOutWidthDiff + " " + imageOutHeightDiff);

            // The whole background is stretched into the centred rectangle inset by the offsets on
            // all four sides, so its own aspect ratio is not kept.
            canvas.drawBitmap(background, new Rect(0, 0, background.getWidth(), background.getHeight()), new RectF(imageOutWidthDiff, imageOutHeightDiff, result.getWidth() - imageOutWidthDiff, result.getHeight() - imageOutHeightDiff), paint);
            canvas.save();

            // The canvas transforms apply in reverse order to the image drawn at the origin: it is
            // rotated about its top-left corner, then scaled, then moved to (x, y). The save and
            // restore pair keeps these transforms from reaching the logo.
            canvas.translate(state.getX(), state.getY());
            if(!(state.getZoom() == 1.0f)) {
                canvas.scale(state.getZoom(), state.getZoom());
            }

            if(!(state.getRotation() == 0f)) {
                canvas.rotate(state.getRotation());
            }

            canvas.drawBitmap(image, 0f, 0f, paint);
            canvas.restore();
            // The logo is drawn untransformed with its bottom-right corner on the result's
            // bottom-right corner.
            canvas.drawBitmap(logo, result.getWidth() - logo.getWidth(), result.getHeight() - logo.getHeight(), paint);

            return result;
        }
        public final Bitmap overlayLogo(Bitmap background, Bitmap logo) {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            Bitmap result = Bitmap.createBitmap(PersonSegmenter.Companion.getWidth(), PersonSegmenter.Companion.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(result);

            // The logo is placed at the background's bottom-right corner, measured from the
            // background's size rather than the result's.
            float imageOutWidthDiff = background.getWidth() - logo.getWidth();
            float imageOutHeightDiff = background.getHeight() - logo.getHeight();
            LogUtils.logDebug(this, "Offset " + imageOutWidthDiff + " " + imageOutHeightDiff);

            canvas.drawBitmap(background, 0f, 0f, paint);
            canvas.drawBitmap(logo, imageOutWidthDiff, imageOutHeightDiff, paint);
            return result;
        }

        /** Center crop a bitmap. */
        public final Bitmap centerCrop(Bitmap bitmap, int compensationWidth, int compensationHeight) {
            Bitmap outputBitmap = Bitmap.createBitmap(compensationWidth, compensationHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(outputBitmap);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

            int imageWidth = bitmap.getWidth();
            int imageHeight = bitmap.getHeight();

            // Scales the shorter image side to its matching target side, then trims the longer
            // axis evenly. For example, cropping 1000x2000 to 500x500 gives factor 2, diffY =
            // (2000 - 1000) / 2 = 500 and diffX = 0, so rows 500 to 1500 are used.
            float factor = (imageWidth < imageHeight) ? imageWidth : imageHeight;
            float comp = (imageWidth < imageHeight) ? compensationWidth : compensationHeight;
            factor = factor / comp;

            int diffY = Math.round((imageHeight - compensationHeight * factor) / 2);
            int diffX = Math.round((imageWidth - compensationWidth * factor) / 2);

            Rect srcRect = new Rect(diffX, diffY, imageWidth - diffX, imageHeight - diffY);
            LogUtils.logDebug(this, "SRcRect2 = " + srcRect.toShortString() + " " + diffX + " " + diffY + " " + factor);
            canvas.drawBitmap(bitmap, srcRect, new Rect(0, 0, compensationWidth, compensationHeight), paint);
            // The input bitmap is recycled here, so callers must not draw or read it after this
            // call.
            bitmap.recycle();
            return outputBitmap;
        }

        /**
         * Bit 2 of mask replaces the width with the segmenter input size and bit 4 replaces the
         * height with its large size.
         */
        public static Bitmap centerCrop$default(BitmapExporter exporter, Bitmap bitmap, int compensationWidth, int compensationHeight, int mask, Object marker) {
            if((mask & 2) != 0) {
                compensationWidth = PersonSegmenter.Companion.getInputSize();
            }

            if((mask & 4) != 0) {
                compensationHeight = PersonSegmenter.Companion.getLargeSize();
            }

            return exporter.centerCrop(bitmap, compensationWidth, compensationHeight);
        }

        public final Bitmap loadBitmap(Context context, Uri imageUri, ContentResolver contentResolver, int compensationDensity, int width) {
            return this.decodeSampled(imageUri, contentResolver, compensationDensity, width);
        }

        public final Uri saveToMediaStore(Context context, Bitmap bitmap, Bitmap.CompressFormat format, String mimeType, String displayName) throws IOException {
            timber.log.Timber.d("Saving file " + mimeType + " " + displayName);
            ContentValues values = new ContentValues();
            values.put("_display_name", displayName);
            values.put("mime_type", mimeType);
            // The relative path places the record in DCIM/Teleport under shared storage.
            values.put("relative_path", Environment.DIRECTORY_DCIM + File.separator + "Teleport");

            Uri uri = null;
            try {
                ContentResolver contentResolver = context.getContentResolver();
                uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                if(uri == null) {
                    throw new IOException("Failed to create new MediaStore record.");
                }

                timber.log.Timber.d("URI " + uri);
                OutputStream stream = contentResolver.openOutputStream(uri);
                if(stream == null) {
                    throw new IOException("Failed to open output stream.");
                }

                Throwable cause = null;
                try {
                    // Quality 95 is used here, unlike the quality 100 of the pre-Q file path. A
                    // false return from compress is turned into an IOException, which removes the
                    // record in the outer catch.
                    if(!bitmap.compress(format, 95, stream)) {
                        throw new IOException("Failed to save bitmap.");
                    }
                } catch (Throwable streamError) {
                    cause = streamError;
                    throw streamError;
                } finally {
                    CloseableKt.closeFinally(stream, cause);
                }

                return uri;
            } catch (Throwable e) {
                // drop the incomplete MediaStore record
                if(uri != null) {
                    context.getContentResolver().delete(uri, null, null);
                }

                throw e;
            }
        }

        public final Uri saveBitmap(File file, Bitmap bitmap, Context context, Bitmap.CompressFormat format) {
            try {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // The MIME type is built from the enum name, for example "image/JPEG". Only
                    // the file's base name is used as the display name, and its directory is
                    // ignored on this path.
                    String mName = "image/" + format.name();
                    return this.saveToMediaStore(context, bitmap, format, mName,
                            kotlin.io.FilesKt.getNameWithoutExtension(file));
                } else {
                    // Before Q the bitmap is written straight to the given file at quality 100,
                    // and the URI returned points at that file.
                    OutputStream out = new FileOutputStream(file);
                    Throwable cause = null;

                    Uri uri;
                    try {
                        bitmap.compress(format, 100, out);
                        uri = Uri.fromFile(file);
                    } catch (Throwable streamError) {
                        cause = streamError;
                        throw streamError;
                    } finally {
                        CloseableKt.closeFinally(out, cause);
                    }

                    return uri;
                }
            } catch (IOException e) {
                throw sneakyThrow(e);
            }
        }

        public static Uri saveBitmap$default(BitmapExporter exporter, File file, Bitmap bitmap, Context context, Bitmap.CompressFormat format, int mask, Object marker) {
            // Bit 8 of mask makes JPEG the default format.
            if((mask & 8) != 0) {
                format = Bitmap.CompressFormat.JPEG;
            }

            return exporter.saveBitmap(file, bitmap, context, format);
        }

        /**
         * Public constructor that takes a placeholder argument; the Companion field passes null
         * and the call simply delegates to the private constructor.
         */
        public BitmapExporter(DefaultConstructorMarker marker) {
            this();
        }

        /** Rethrows a checked exception without declaring it. */
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            // Because T is inferred as an unchecked type at the call site, the checked exception
            // passes the compiler's checks and is rethrown unchanged. The RuntimeException return
            // type only lets callers write throw in front of the call.
            throw (T) thrown;
        }
    }
}
