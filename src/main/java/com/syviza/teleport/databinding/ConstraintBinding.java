/*
 * Concrete binding for a layout made of a single tagged ConstraintLayout with no variables and no
 * observed fields. The view goes into the inherited constraintLayout field, and executeBindings
 * only clears the pending flag because there is nothing to bind.
 */
package com.syviza.teleport.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

public class ConstraintBinding extends ConstraintBaseBinding {

    private static final ViewDataBinding.IncludedLayouts INCLUDES = null;

    private static final SparseIntArray VIEW_IDS = null;

    /**
     * -1 sets every bit, so bindings count as pending even before the constructor calls
     * invalidateAll.
     */
    private long dirtyFlags = -1L;

    public ConstraintBinding(DataBindingComponent bindingComponent, @NonNull View root) {
        // One binding slot holds the root; with no id map every view must be found through its
        // binding tag.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 1, INCLUDES, VIEW_IDS));
    }
    private ConstraintBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0, (ConstraintLayout) bindings[0]
                );
        // The tag mapBindings used is cleared once the view is stored.
        this.constraintLayout.setTag(null);

        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            // Bit 0x1 is the only flag this binding uses.
            dirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            this.dirtyFlags = 0;
        }
    }


    @Override
    protected boolean onFieldChange(int localFieldId, Object variable, int variableId) {
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // The layout has no variables.
        return false;
    }


    @Override
    public boolean hasPendingBindings() {
        // Pending from construction until the first executeBindings.
        synchronized(this) {
            if (dirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }
}
