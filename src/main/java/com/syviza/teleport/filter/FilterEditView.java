package com.syviza.teleport.filter;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.syviza.teleport.filter2.Filter;
import com.syviza.teleport.mvp.MvpPresenter;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function1;

/**
 * Presenter contract for the filter editor, attached to a CollageEditView. It exposes the hair,
 * skin and background filter lists and the current selections, and applies the chosen filters. It
 * also handles collage types, intensity, color values, page changes and activity results, and
 * merges or saves the result image.
 */
public interface FilterEditView extends MvpPresenter<CollageEditView> {
  void selectHairFilter(Filter filter);

  void onPageChanged(long categoryId, boolean fromUser);

  /**
   * This is the suspending-function form: the String result comes through continuation, and the
   * returned Object is either that result or a suspension marker.
   */
  Object mergeImage(boolean forced, Continuation<? super String> continuation);

  List<Filter> getBackgroundFilters();

  List<Filter> getSkinFilters();

  Filter getBackgroundFilter();

  Filter getHairFilter();

  Filter getSkinFilter();

  void setCollageFilter(Filter filter);

  void closeEditor();

  void applySkinFilter(Filter filter);

  void setColorValues(int[] colorValues);

  void selectColorIndex(int colorValueIndex);

  void setSourceUri(Uri uri);

  void setResultBitmap(Bitmap resultBitmap);

  List<Filter> getDefaultBackgrounds();

  List<Filter> getHairFilters();

  void setBackgroundFilter(Filter filter);

  void setSkinFilter(Filter filter);

  ArrayList<Filter> getCollage3x3Filters();

  ArrayList<Filter> getCollage2x2Filters();

  long getCurrentPage();

  void onActivityResult(int requestCode, int resultCode, Intent data);

  void applyHairFilter(Filter filter);

  void onHairCollage(int collageType);

  void applyBackgroundFilter(Filter filter);

  /**
   * Each listener is a callback that takes a Filter; the list itself is exposed, with no separate
   * registration method.
   */
  List<Function1<Filter, Unit>> getChangeListeners();

  void setIntensity(float value);

  void pickCustomBackground();

  void saveImage();

  /**
   * Default-argument helpers: bit 0x1 of mask marks the first parameter as omitted and bit 0x2 the
   * second; a non-null marker throws UnsupportedOperationException.
   */
  final class DefaultImpls {
    public static Object mergeImage(FilterEditView filterEditView, boolean
        forced, Continuation continuation, int
        mask, Object marker) {
      if (marker != null) {
        throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: mergeImage");
      }
      // forced defaults to false when omitted.
      if ((mask & 1) != 0) {
        forced = false;
      }
      return filterEditView.mergeImage(forced, continuation);
    }

    public static void onHairCollage(FilterEditView filterEditView, int
        collageType, int
        mask, Object marker) {
      if (marker != null) {
        throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: onHairCollage");
      }
      // An omitted collageType becomes 2. In BackgroundRepository.getCollageFilters, 2 selects the
      // four-item set and any other value the nine-item set.
      if ((mask & 1) != 0) {
        collageType = 2;
      }
      filterEditView.onHairCollage(collageType);
    }

    public static void onPageChanged(FilterEditView filterEditView, long
        categoryId, boolean fromUser, int
        mask, Object marker) {
      if (marker != null) {
        throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: onPageChanged");
      }
      // Bit 2 is the second parameter, fromUser. categoryId has no default and is always passed
      // as given.
      if ((mask & 2) != 0) {
        fromUser = false;
      }
      filterEditView.onPageChanged(categoryId, fromUser);
    }
  }
}
