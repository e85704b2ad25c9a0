/*
 * Binds the filter editor layout to a FilterEditView. Besides the ten views its base exposes, it
 * keeps the root, a floating action button and an image button in private fields. executeBindings
 * only wires those two buttons' click listeners after a full invalidation. The filter itself is
 * read only in onItemClick, where the button's callback id picks saveImage or closeEditor.
 */
package com.syviza.teleport.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.nshmura.recyclertablayout.RecyclerTabLayout;
import com.syviza.blur.R;
import com.syviza.teleport.filter.FilterEditView;
import com.syviza.teleport.ui.listeners.ViewClickListener;
import com.syviza.teleport.util.view.BlurImageView;
import com.syviza.teleport.util.view.CollageImageView;
import com.syviza.teleport.util.view.NonSwipeableViewPager;
import com.syviza.teleport.util.view.ProgressView;

public class FilterEditorBinding extends FilterEditorBaseBinding implements ViewClickListener.ClickCallback {

    private static final ViewDataBinding.IncludedLayouts INCLUDES = null;

    /**
     * Ids of the ten views found by id, in slots 3 to 12 of the 13-slot bindings array; slots 0 to
     * 2, the root and the two buttons, come from binding tags.
     */
    private static final SparseIntArray VIEW_IDS = new SparseIntArray();

    // views
    @NonNull
    private final ConstraintLayout rootLayout;
    @NonNull
    private final FloatingActionButton fab;
    @NonNull
    private final ImageView imageButton;

    // listeners
    private final View.OnClickListener onFabClickListener;
    private final View.OnClickListener onImageButtonClickListener;

    /**
     * Bit 0x1 records a new filter and 0x2 a full invalidation; -1 keeps everything pending until
     * the constructor's invalidateAll sets 0x2.
     */
    private long dirtyFlags = -1L;
    static {
        VIEW_IDS.put(R.id.relativeLayout, 3);
        VIEW_IDS.put(R.id.pagerTabStrip, 4);
        VIEW_IDS.put(R.id.pager, 5);
        VIEW_IDS.put(R.id.image_layout, 6);
        VIEW_IDS.put(R.id.background, 7);
        VIEW_IDS.put(R.id.image, 8);
        VIEW_IDS.put(R.id.menu, 9);
        VIEW_IDS.put(R.id.overlay, 10);
        VIEW_IDS.put(R.id.progress_layout, 11);
        VIEW_IDS.put(R.id.webview, 12);
    }

    public FilterEditorBinding(DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 13, INCLUDES, VIEW_IDS));
    }
    private FilterEditorBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0, (BlurImageView) bindings[7]
, (CollageImageView) bindings[8]
, (RelativeLayout) bindings[6]
, (FloatingActionMenu) bindings[9]
, (FrameLayout) bindings[10]
, (NonSwipeableViewPager) bindings[5]
, (RecyclerTabLayout) bindings[4]
, (RelativeLayout) bindings[11]
, (RelativeLayout) bindings[3]
, (ProgressView) bindings[12]
);
        // Tags used by mapBindings are cleared once the root and both buttons sit in their slots.
        this.rootLayout = (ConstraintLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.fab = (FloatingActionButton) bindings[1];
        this.fab.setTag(null);
        this.imageButton = (ImageView) bindings[2];
        this.imageButton.setTag(null);

        setRootTag(root);
        // listeners
        onFabClickListener = new ViewClickListener(this, 1);
        // Callback 1 above comes from the floating action button and 2 here from the image button;
        // onItemClick switches on these ids.
        onImageButtonClickListener = new ViewClickListener(this, 2);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            // Replaces the flags with 0x2 alone, the only bit executeBindings tests.
            dirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Flags are copied and cleared under the lock so changes during the pass schedule their
        // own rebind.
        synchronized(this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        // Setting a new filter sets only 0x1, so listeners are not rebound; they stay valid
        // because onItemClick reads the field when clicked.
        if ((dirtyFlags & 0x2L) != 0) {

            this.fab.setOnClickListener(onFabClickListener);
            this.imageButton.setOnClickListener(onImageButtonClickListener);
        }
    }


    @Override
    protected boolean onFieldChange(int localFieldId, Object variable, int variableId) {
        return false;
    }


    @Override
    public void setFilter(@Nullable FilterEditView filter) {
        // A null filter is accepted and turns both buttons into no-ops.
        this.filter = filter;
        synchronized(this) {
            dirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(2);
        super.requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // 2 is the id that setFilter notifies.
        if (variableId == 2) {
            setFilter((FilterEditView) variable);
            return true;
        }
        return false;
    }

    @Override
    public void onItemClick(int callbackId, View view) {
        FilterEditView filter = this.filter;
        // filter != null
        boolean filterJavaLangObjectNull = false;



        // For example, a click on the floating action button arrives as id 1 and calls saveImage;
        // unknown ids and a missing filter do nothing.
        switch (callbackId) {
                case 2: {
                    // filter != null
                    filterJavaLangObjectNull = (filter) != (null);
                    if (filterJavaLangObjectNull) {

                        filter.closeEditor();
                    }
                    break;
                }
                case 1: {
                    // filter != null
                    filterJavaLangObjectNull = (filter) != (null);
                    if (filterJavaLangObjectNull) {

                        filter.saveImage();
                    }
                    break;
                }
        }
    }


    @Override
    public boolean hasPendingBindings() {
        // Stays true from construction until the first executeBindings clears the flags.
        synchronized(this) {
            if (dirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }
}
