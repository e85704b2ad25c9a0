/*
 * Abstract binding for a filter list item: it holds the item's two images, container and label,
 * plus the Filter being shown. A subclass supplies setFilter, which stores the filter and
 * schedules the views to be refreshed.
 */
package com.syviza.teleport.databinding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import com.syviza.teleport.filter2.Filter;

public abstract class FilterItemBinding extends ViewDataBinding {
  protected Filter mFilter;

  public final ImageView checkImage;

  public final ImageView image;

  public final FrameLayout container;

  public final TextView label;

  protected FilterItemBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageView checkImage, ImageView image, FrameLayout container, TextView label) {
    super(_bindingComponent, _root, _localFieldCount);
    this.checkImage = checkImage;
    this.image = image;
    this.container = container;
    this.label = label;
  }

  public abstract void setFilter(Filter filter);
}
