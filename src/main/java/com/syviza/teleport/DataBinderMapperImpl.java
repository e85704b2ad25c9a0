/*
 * Turns an inflated view and a layout resource id into its generated binding. A static table maps
 * each of six layout ids to a key from 1 to 6. Both getDataBinder overloads look the id up,
 * require the root view's tag to be the exact "layout/<name>_0" string, and construct the matching
 * binding class. Unknown layouts yield null, while a known layout with a missing or different tag
 * throws.
 */
package com.syviza.teleport;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.syviza.blur.R;
import com.syviza.teleport.databinding.CameraFragmentImplBinding;
import com.syviza.teleport.databinding.ConstraintBinding;
import com.syviza.teleport.databinding.ConstraintLayoutBinding;
import com.syviza.teleport.databinding.FilterEditorBinding;
import com.syviza.teleport.databinding.FilterItemBindingImpl;
import com.syviza.teleport.databinding.ImageTextBindingImpl;

import java.util.ArrayList;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {

  /**
   * SparseIntArray.get returns 0 for absent keys, so the keys start at 1 and the lookups below
   * treat 0 as a layout this mapper does not handle.
   */
  private static final SparseIntArray layoutIds = new SparseIntArray(6);

  static {
    layoutIds.put(R.layout.activity_camera, 1);
    layoutIds.put(R.layout.activity_camera2, 2);
    layoutIds.put(R.layout.activity_filter, 3);
    layoutIds.put(R.layout.fragment_camera, 4);
    layoutIds.put(R.layout.itemview_filter, 5);
    layoutIds.put(R.layout.view_imagebutton, 6);
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
    int localizedLayoutId = layoutIds.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      if(tag == null) {
        // A known layout inflated without a tag cannot be matched to a binding, so this fails
        // immediately instead of returning null.
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  1: {
          if("layout/activity_camera_0".equals(tag)) {
            return new ConstraintBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for activity_camera is invalid. Received: " + tag);
        }
        case  2: {
          if("layout/activity_camera2_0".equals(tag)) {
            return new ConstraintLayoutBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for activity_camera2 is invalid. Received: " + tag);
        }
        case  3: {
          if("layout/activity_filter_0".equals(tag)) {
            return new FilterEditorBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for activity_filter is invalid. Received: " + tag);
        }
        case  4: {
          if("layout/fragment_camera_0".equals(tag)) {
            return new CameraFragmentImplBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for fragment_camera is invalid. Received: " + tag);
        }
        case  5: {
          if("layout/itemview_filter_0".equals(tag)) {
            // The itemview_filter binding takes a view array, so the single root is wrapped in a
            // one-element array.
            return new FilterItemBindingImpl(bindingComponent, new View[]{view});
          }
          throw new IllegalArgumentException("The tag for itemview_filter is invalid. Received: " + tag);
        }
        case  6: {
          if("layout/view_imagebutton_0".equals(tag)) {
            return new ImageTextBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for view_imagebutton is invalid. Received: " + tag);
        }
      }
    }
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
    // Only itemview_filter is handled for multiple roots, keyed on the first view's tag; null or
    // empty input returns null, and so do all other layouts, including known keys 1 to 4 and 6,
    // which fall through the switch.
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = layoutIds.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  5: {
          if("layout/itemview_filter_0".equals(tag)) {
            return new FilterItemBindingImpl(bindingComponent, views);
          }
          throw new IllegalArgumentException("The tag for itemview_filter is invalid. Received: " + tag);
        }
      }
    }
    return null;
  }
}
