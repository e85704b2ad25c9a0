package com.syviza.teleport.core.image;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Helper for creating photo files. */
public final class PhotoFileFactory {
    public static final PhotoFileFactory INSTANCE = new PhotoFileFactory();

    /** The PhotoFileFactory constructor is private so that this can only be instantiated as a singleton. */
    private PhotoFileFactory() {
    }

    /** Create a new file in the Teleport Directory. */
    public File newPhotoFile(Context context) {
        File outputDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "/Teleport");
        // mkdir creates only the last path level, so the DCIM directory itself must already exist.
        if(!outputDir.exists()) { outputDir.mkdir(); } // create a new dir if needed
        // The date and time of day are used, to the millisecond. For example, 14:03:27.045 on
        // 2 May 2024 gives IMG_20240502_140327045.jpg.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmssSSS", Locale.US).format(new Date());
        File file = new File(outputDir, "/IMG_" + timeStamp + ".jpg");
        if (file.exists()) {
            file.delete();
        }
        return file;
    }
}
