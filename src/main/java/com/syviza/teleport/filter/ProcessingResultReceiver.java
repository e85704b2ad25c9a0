package com.syviza.teleport.filter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.syviza.teleport.logging.LogUtils;
import com.syviza.teleport.service.ImageProcessingSerivce;

import kotlin.jvm.internal.Intrinsics;

/**
 * Broadcast receiver that turns result intents from the image processing service into calls on one
 * ProcessingListener, choosing the callback by the job type extra.
 */
public final class ProcessingResultReceiver extends BroadcastReceiver {
  private final ProcessingListener listener;

  public final ProcessingListener getListener() {
    return this.listener;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    // A null intent is ignored, and so is a job type that matches none of the handled types.
    if (intent != null) {
      ImageProcessingSerivce.Companion companion = ImageProcessingSerivce.Companion;
      LogUtils.logDebug(this, "Intent with jobtype " + intent.getStringExtra(companion.getExtraJobType()) + " received");
      String jobType = intent.getStringExtra(companion.getExtraJobType());
      if (Intrinsics.areEqual(jobType, companion.getJobSegmentation())) {
        // A segmentation result carries either a temp file or, without one, the execution time;
        // the time defaults to 0 when absent.
        if (intent.hasExtra(companion.getExtraTempFile())) {
          Uri tempFile = intent.getParcelableExtra(companion.getExtraTempFile());
          // An extra that is present but null fails here with an exception instead of reaching the
          // listener.
          Intrinsics.checkNotNull(tempFile);
          this.getListener().onTempFileReady(tempFile);
        } else {
          this.getListener().onJobFinished(intent.getLongExtra(companion.getExtraExecTime(), 0L));
        }
      } else if (Intrinsics.areEqual(jobType, companion.getJobHairColor())
          || Intrinsics.areEqual(jobType, companion.getJobHairColorCollage())
          || Intrinsics.areEqual(jobType, companion.getJobSkinColor())) {
        // All three color jobs send the result bitmap under the same extra; a missing bitmap fails
        // at checkNotNull.
        Bitmap dstBitmap = intent.getParcelableExtra(companion.getExtraDstBmp());
        Intrinsics.checkNotNull(dstBitmap);
        this.getListener().onBitmapReady(dstBitmap);
      }
    }
  }

  public ProcessingResultReceiver(ProcessingListener listener) {
    this.listener = listener;
  }
}
