/*
 * Abstract data binding base that adds nothing of its own: its constructor passes the component,
 * root view and observed-field count straight to ViewDataBinding.
 */
package com.syviza.teleport.databinding;

import android.view.View;

import androidx.databinding.ViewDataBinding;

/**
 * Base class for generated ViewDataBinding classes.
 */
public abstract class BaseLayoutBinding extends ViewDataBinding
{
    protected BaseLayoutBinding(Object localFieldComponent, View viewContainer, int localVariableCount)
    {
        super(localFieldComponent, viewContainer, localVariableCount);
    }
}
