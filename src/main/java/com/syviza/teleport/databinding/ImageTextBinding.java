/*
 * Abstract binding that exposes the image and label views of an image-with-text layout; it
 * declares no variables.
 */
package com.syviza.teleport.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

public abstract class ImageTextBinding extends ViewDataBinding {
  public final ImageView image;

  public final TextView label;

  protected ImageTextBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageView image, TextView label) {
    super(_bindingComponent, _root, _localFieldCount);
    this.image = image;
    this.label = label;
  }
}
