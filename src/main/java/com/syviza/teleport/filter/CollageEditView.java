package com.syviza.teleport.filter;

import android.graphics.Bitmap;
import android.net.Uri;

import androidx.appcompat.app.AppCompatActivity;

import com.syviza.teleport.filter2.Background;
import com.syviza.teleport.mvp.MvpView;
import com.syviza.teleport.util.view.CollageImageView;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * View contract for the collage editor screen. A presenter uses it to reach the activity, pick and
 * crop images, read or set the image, background, blur radius and collage state, and toggle
 * loading, processing and ad display.
 */
public interface CollageEditView extends MvpView {
  AppCompatActivity getActivity();

  void pickImage();

  void enableCollageMode(boolean enable, int qty);

  Background<Object> getBackground();

  void setBackground(Background<? extends Object> value);

  CollageImageView.CollageViewState getState();

  Uri getImageUri();

  void setImageUri(Uri uri);

  void showSavedMessage();

  void showAd(boolean showAd);

  void runAfterHashtagDialog(Function0<Unit> handler);

  void setLoading(boolean isLoading);

  void setBlurRadius(float radius);

  void setProcessing(boolean processing);

  boolean isProcessing();

  Integer getBlurRadius();

  void setImage(Bitmap bmp);

  void cropBackground(Uri uri);

  /**
   * Static helpers that fill omitted arguments from bits in mask, where bit 0x1 is the first
   * parameter and 0x2 the second, then forward to the instance method; a non-null marker is
   * rejected.
   */
  final class DefaultImpls {
    public static void enableCollageMode(CollageEditView collageEditView,
        boolean enable,
        int qty,
        int mask,
        Object marker) {
      if (marker != null) {
        throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: enableCollageMode");
      }
      // qty is the second parameter, so when it is omitted a collage of 2 is used.
      if ((mask & 2) != 0) {
        qty = 2;
      }
      collageEditView.enableCollageMode(enable, qty);
    }

    public static void showAd(CollageEditView collageEditView, boolean showAd, int
        mask, Object marker) {
      if (marker != null) {
        throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: showAd");
      }
      // showAd is the first parameter, and it defaults to true.
      if ((mask & 1) != 0) {
        showAd = true;
      }
      collageEditView.showAd(showAd);
    }
  }
}
