package com.syviza.teleport.filter;

import android.graphics.Bitmap;
import android.net.Uri;

/**
 * Callbacks for an image processing job's result: its run time, a bitmap, or a temporary file.
 */
public interface ProcessingListener {
  void onJobFinished(long execTime);

  void onBitmapReady(Bitmap bitmap);

  void onTempFileReady(Uri uri);
}
