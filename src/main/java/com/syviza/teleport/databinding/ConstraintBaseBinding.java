/*
 * Abstract binding whose only exposed view is a ConstraintLayout, stored once at construction and
 * final afterwards; it declares no variables, so everything beyond holding that view is left to
 * the concrete subclass.
 */
package com.syviza.teleport.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.ViewDataBinding;

/**
 * Base class for generated ViewDataBinding classes with a ConstraintLayout root.
 */
public abstract class ConstraintBaseBinding extends ViewDataBinding
{

    // views
    @NonNull
    public final ConstraintLayout constraintLayout;

    protected ConstraintBaseBinding(Object localFieldComponent, View viewContainer, int localVariableCount, ConstraintLayout constraintLayout)
    {
        super(localFieldComponent, viewContainer, localVariableCount);
        this.constraintLayout = constraintLayout;
    }
}
