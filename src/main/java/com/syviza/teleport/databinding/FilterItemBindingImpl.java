/*
 * Binds a Filter to the filter item views. setFilter stores the filter and sets a dirty bit, and
 * executeBindings later loads the filter's thumbnail into the rounded image and its name into the
 * label. All dirty state lives in one bit mask guarded by this object's lock, so setters only set
 * bits and a single pass clears and applies them.
 */
package com.syviza.teleport.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;

import com.syviza.blur.R;
import com.syviza.teleport.filter.ImageBlurUtil;
import com.syviza.teleport.filter2.Filter;

public class FilterItemBindingImpl extends FilterItemBinding  {

    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        // Only the check image is found by id, into slot 3; slots 0 to 2 are the bound views,
        // which mapBindings finds by their binding tags.
        sViewsWithIds.put(R.id.check, 3);
    }

    public FilterItemBindingImpl(DataBindingComponent bindingComponent, View[] roots) {
        this(bindingComponent, roots, mapBindings(bindingComponent, roots, 4, sIncludes, sViewsWithIds));
    }
    private FilterItemBindingImpl(DataBindingComponent bindingComponent, View[] roots, Object[] bindings) {
        super(bindingComponent, roots[0], 0
            , (android.widget.ImageView) bindings[3]
            , (android.widget.ImageView) bindings[1]
            , (android.widget.FrameLayout) bindings[0]
            , (android.widget.TextView) bindings[2]
            );
        // Clears the binding tags that mapBindings used to find the three bound views.
        this.image.setTag(null);
        this.container.setTag(null);
        this.label.setTag(null);
        setRootTag(roots);
        invalidateAll();
    }
    /**
     * Starts with every bit set, so hasPendingBindings is true before the first pass; the
     * constructor's invalidateAll then narrows it to 0x2.
     */
    private long mDirtyFlags = 0xffffffffffffffffL;
    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            return mDirtyFlags != 0;
        }
    }
    @Override
    public void invalidateAll() {
        synchronized(this) {
            mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    /* flag mapping
        flag 0 (0x1L): filter
        flag 1 (0x2L): null
    flag mapping end*/
    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // The mask is read and cleared under the lock, so a setFilter arriving during this
            // pass sets a fresh bit and is applied on the next pass.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // localize variables for thread safety
        // mboundVariable
        Filter mboundVariable = mFilter;
        // mboundVariable.getThumb()
        int mboundVariableThumb = 0;
        // mboundVariable.getName()
        String mboundVariableName = null;

        // 0x3 covers both a new filter (0x1) and invalidateAll (0x2); for example, construction
        // followed by setFilter leaves 0x3, so both views are refreshed once.
        if ((dirtyFlags & 0x3L) != 0) {
                // A null filter leaves thumb 0 and name null, and these values are still pushed to
                // the image and the label.
                if (mboundVariable != null) {
                    // read mboundVariable.getThumb()
                    mboundVariableThumb = mboundVariable.getThumb();
                    // read mboundVariable.getName()
                    mboundVariableName = mboundVariable.getName();
                }
        }
        if ((dirtyFlags & 0x3L) != 0) {
                ImageBlurUtil.loadRoundedImage(this.image, mboundVariableThumb);
                TextViewBindingAdapter.setText(this.label, mboundVariableName);
        }
    }

    @Override
    public void setFilter(Filter filter) {
        this.mFilter = filter;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // 1 is the id that setFilter notifies.
        if (variableId == 1) {
            // A value that is not a Filter throws ClassCastException; null is accepted and clears
            // the views on the next pass.
            setFilter((Filter) variable);
            return true;
        }
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
}
