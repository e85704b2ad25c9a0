/*
 * Maps numbered image slots to directories and hands out timestamped image file paths inside them.
 * Implementors supply only a weak Context reference, which is used to reach the app's private
 * files directory. Slots 0 to 4 are kept in app storage under imgs/<slot>; slot 5 is the public
 * Pictures/Teleport folder itself, and other slots use imgs/<slot> beneath it. Getting a path
 * creates the slot directory but not the file. clearAllCaches empties slots 0 to 4.
 */
package com.syviza.teleport.core.storage;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public interface ImageStorage {
    /** Slot of the cropped custom background. */
    long CROP_BG = 1L;

    /**
     * Holds the shared Companion instance.
     */
    ImageStorage.Companion INSTANCE = ImageStorage.Companion.$$INSTANCE;

    /**
     * The reference is weak, so the Context can be collected; the directory helpers then receive
     * null in place of the app directories.
     */
    WeakReference<Context> getContextRef();

    /** Returns a new timestamped image file in the given slot. */
    default File getImageDir(long index) {
        return DefaultImpls.getImageDir(this, index);
    }

    public static final class Companion {
        static final ImageStorage.Companion $$INSTANCE = new ImageStorage.Companion();

        private Companion() {
        }
    }

    public static final class DefaultImpls {

        private static File getPicturesDir(ImageStorage storage) {
            return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Teleport");
        }

        private static File getFilesDirOrNull(ImageStorage storage) {
            Context context = storage.getContextRef().get();
            return context == null ? null : context.getFilesDir();
        }

        private static File getExternalCacheDirOrNull(ImageStorage storage) {
            Context context = storage.getContextRef().get();
            return context == null ? null : context.getExternalCacheDir();
        }

        // Slots 0 to 4 live in app storage, any other slot in the public pictures folder.
        private static File getBaseDir(ImageStorage storage, long index) {
            if(index == 2L || index == 1L || index == 0L || index == 3L || index == 4L) {
                File dir = getFilesDirOrNull(storage);
                return dir == null ? getExternalCacheDirOrNull(storage) : dir;
            }
            return getPicturesDir(storage);
        }

        private static File getSlotDir(ImageStorage storage, long index) {
            // Slot 5 uses the base directory as it is, with no imgs subfolder, and creates it only
            // when the base is not null.
            if(index == 5L) {
                File dir = getBaseDir(storage, index);
                if(dir != null && !dir.exists()) {
                    dir.mkdirs();
                }

                return dir;
            }

            // For example, slot 1 resolves to <base>/imgs/1.
            File dir = new File(getBaseDir(storage, index), "/imgs/" + index);
            if(!dir.exists()) {
                dir.mkdirs();
            }

            return dir;
        }

        public static File getImageDir(ImageStorage storage, long index) {
            // Only the time of day is used, to the millisecond; for example, 14:03:27.045 gives
            // img_140327045.jpg, so the same time on another day produces the same name.
            String timeStamp = new SimpleDateFormat("HHmmssSSS", Locale.US).format(new Date());
            return new File(getSlotDir(storage, index), "/img_" + timeStamp + ".jpg");
        }

        /** Deletes the files in the image slots 0 to 4. */
        public static void clearAllCaches(ImageStorage storage) {
            long index = 0L;

            do {
                // The index is incremented after it is read, and the loop stops once it passes 4,
                // so exactly slots 0 through 4 are visited.
                long slot = index++;
                File dir = getSlotDir(storage, slot);

                if(dir != null && dir.isDirectory()) {
                    File[] files = dir.listFiles();

                    for(int i = 0, length = files.length; i < length; ++i) {
                        // Only the entries directly inside the slot directory are deleted; the
                        // directory itself is kept.
                        files[i].delete();
                    }
                }
            } while(index <= 4L);

        }
    }
}
