/*
 * Abstract binding for a filter editor layout. It holds ten views of the layout as final public
 * fields, from the blurred background and collage image to the pager, its tab strip and the
 * progress views. It also keeps a FilterEditView variable in a protected field that a concrete
 * subclass sets through setFilter.
 */
package com.syviza.teleport.databinding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.github.clans.fab.FloatingActionMenu;
import com.nshmura.recyclertablayout.RecyclerTabLayout;
import com.syviza.teleport.filter.FilterEditView;
import com.syviza.teleport.util.view.BlurImageView;
import com.syviza.teleport.util.view.CollageImageView;
import com.syviza.teleport.util.view.NonSwipeableViewPager;
import com.syviza.teleport.util.view.ProgressView;

/**
 * Base class for the generated filter editor layout binding.
 */
public abstract class FilterEditorBaseBinding extends ViewDataBinding
{

    // views
    @NonNull
    public final BlurImageView backgroundView;
    @NonNull
    public final CollageImageView imageView;
    @NonNull
    public final RelativeLayout imageLayout;
    @NonNull
    public final FloatingActionMenu menu;
    @NonNull
    public final FrameLayout overlay;
    @NonNull
    public final NonSwipeableViewPager pager;
    @NonNull
    public final RecyclerTabLayout pagerTabStrip;
    @NonNull
    public final RelativeLayout progressLayout;
    @NonNull
    public final RelativeLayout relativeLayout;
    @NonNull
    public final ProgressView webView;

    // variables
    protected FilterEditView filter;
    /**
     * Each view is stored exactly as passed; which mapped slot feeds which field is decided by the
     * subclass, and the base does not check them for null.
     */
    protected FilterEditorBaseBinding(Object localFieldComponent, View viewContainer, int localVariableCount, BlurImageView backgroundView, CollageImageView imageView, RelativeLayout imageLayout, FloatingActionMenu menu, FrameLayout overlay, NonSwipeableViewPager pager, RecyclerTabLayout pagerTabStrip, RelativeLayout progressLayout, RelativeLayout relativeLayout, ProgressView webView)
    {
        super(localFieldComponent, viewContainer, localVariableCount);
        this.backgroundView = backgroundView;
        this.imageView = imageView;
        this.imageLayout = imageLayout;
        this.menu = menu;
        this.overlay = overlay;
        this.pager = pager;
        this.pagerTabStrip = pagerTabStrip;
        this.progressLayout = progressLayout;
        this.relativeLayout = relativeLayout;
        this.webView = webView;
    }

    /**
     * Nullable, so implementations must cope with the editor having no FilterEditView; the
     * concrete binding then ignores clicks.
     */
    public abstract void setFilter(@Nullable FilterEditView filter);
}
