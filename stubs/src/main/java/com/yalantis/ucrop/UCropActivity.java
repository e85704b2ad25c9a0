// Stand-in for the uCrop library: a screenless activity that centre-crops the source image to the
// requested aspect ratio, scales it down to the max result size and writes it as JPEG.
package com.yalantis.ucrop;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class UCropActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            Uri output = crop(getIntent());
            // Only the output Uri goes into the result, unlike uCrop, which also returns the
            // crop's aspect ratio, width, height and offsets.
            setResult(RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, output));
        } catch (Throwable error) {
            setResult(UCrop.RESULT_ERROR, new Intent().putExtra(UCrop.EXTRA_ERROR, error));
        }
        finish();
    }

    @SuppressWarnings("deprecation")
    private Uri crop(Intent intent) throws IOException {
        Uri input = intent.getParcelableExtra(UCrop.EXTRA_INPUT_URI);
        Uri output = intent.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        if (input == null || output == null) {
            throw new IllegalArgumentException("Both input and output Uri must be set");
        }
        Bitmap source;
        try (InputStream in = openInput(input)) {
            // The image is decoded without being turned by its EXIF orientation, unlike uCrop,
            // which rotates it before cropping.
            source = BitmapFactory.decodeStream(in);
        }
        if (source == null) {
            throw new IOException("Cannot decode image " + input);
        }
        int width = source.getWidth();
        int height = source.getHeight();
        int cropWidth = width;
        int cropHeight = height;
        float ratioX = intent.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_X, 0f);
        float ratioY = intent.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_Y, 0f);
        if (ratioX > 0f && ratioY > 0f) {
            double ratio = ratioX / (double) ratioY;
            if (width / (double) height > ratio) {
                cropWidth = (int) Math.max(1, Math.min(width, Math.round(height * ratio)));
            } else {
                cropHeight = (int) Math.max(1, Math.min(height, Math.round(width / ratio)));
            }
        }
        double scale = 1.0;
        int maxWidth = intent.getIntExtra(UCrop.EXTRA_MAX_SIZE_X, 0);
        int maxHeight = intent.getIntExtra(UCrop.EXTRA_MAX_SIZE_Y, 0);
        if (maxWidth > 0) {
            scale = Math.min(scale, maxWidth / (double) cropWidth);
        }
        if (maxHeight > 0) {
            scale = Math.min(scale, maxHeight / (double) cropHeight);
        }
        Bitmap result = Bitmap.createBitmap(source, (width - cropWidth) / 2, (height - cropHeight) / 2,
                cropWidth, cropHeight);
        if (scale < 1.0) {
            int outWidth = (int) Math.max(1, Math.round(cropWidth * scale));
            int outHeight = (int) Math.max(1, Math.round(cropHeight * scale));
            if (maxWidth > 0) {
                outWidth = Math.min(outWidth, maxWidth);
            }
            if (maxHeight > 0) {
                outHeight = Math.min(outHeight, maxHeight);
            }
            result = Bitmap.createScaledBitmap(result, outWidth, outHeight, true);
        }
        try (OutputStream out = openOutput(output)) {
            // The output is always JPEG at quality 90; unlike uCrop, any compression format or
            // quality set in the options is ignored.
            if (!result.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                throw new IOException("Cannot write image " + output);
            }
        }
        return output;
    }

    private InputStream openInput(Uri uri) throws IOException {
        if (isFile(uri)) {
            return new FileInputStream(uri.getPath());
        }
        InputStream in = getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new IOException("Cannot open " + uri);
        }
        return in;
    }

    private OutputStream openOutput(Uri uri) throws IOException {
        if (isFile(uri)) {
            File file = new File(uri.getPath());
            File dir = file.getParentFile();
            if (dir != null && !dir.exists()) {
                dir.mkdirs();
            }
            return new FileOutputStream(file);
        }
        OutputStream out = getContentResolver().openOutputStream(uri);
        if (out == null) {
            throw new IOException("Cannot open " + uri);
        }
        return out;
    }

    private static boolean isFile(Uri uri) {
        String scheme = uri.getScheme();
        return scheme == null || "file".equals(scheme);
    }
}
