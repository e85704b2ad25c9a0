package com.syviza.teleport.filter;

import android.graphics.Bitmap;
import android.widget.ImageView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;

/**
 * Shows a drawable resource in an ImageView through Glide, with rounded corners.
 */
public final class ImageBlurUtil {
  /**
   * Loads resource resId as a center-cropped bitmap and shows it with corners rounded to 25 px.
   */
  public static final void loadRoundedImage(ImageView imageView, int resId) {
    // Glide decodes the resource off the calling thread and hands the bitmap to the target later,
    // so this call returns before the image is set.
    Glide.with(imageView.getContext()).asBitmap().load(resId).centerCrop().into(new BitmapImageViewTarget(imageView) {
      @Override
      protected void setResource(Bitmap resource) {
        // Overriding setResource wraps the bitmap in a rounded drawable instead of setting it
        // directly.
        RoundedBitmapDrawable curBg = RoundedBitmapDrawableFactory.create(imageView.getContext().getResources(), resource);
        curBg.setCornerRadius(25.0F);
        imageView.setImageDrawable(curBg);
      }
    });
  }
}
