/*
 * Holds the attached view only through a WeakReference, so the presenter does not keep it
 * reachable; getView returns null before attachView, after detachView, or once the view has been
 * collected.
 */
package com.syviza.teleport.mvp;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;

import kotlin.jvm.internal.Intrinsics;

public abstract class BasePresenter<V extends MvpView> implements MvpPresenter<V>
{
    private WeakReference<V> viewRef;

    @Override
    public void attachView(@NonNull V mvpView)
    {
        Intrinsics.checkNotNullParameter(mvpView, "view");
        // A second attach simply replaces the earlier reference.
        this.viewRef = new WeakReference<>(mvpView);
    }


    @Override
    public void detachView()
    {
        WeakReference<V> ref = this.viewRef;
        if (ref != null)
        {
            ref.clear();
        }

        this.viewRef = null;
    }

    @Nullable
    @Override
    public V getView()
    {
        WeakReference<V> ref = this.viewRef;
        return ref != null ? ref.get() : null;
    }
}
