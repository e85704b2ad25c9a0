package com.syviza.teleport.mvp;

import androidx.annotation.NonNull;

/**
 * Base interface for the Presenter component of MVP.
 */
public interface MvpPresenter<V extends MvpView>
{
    /**
     * Implementations may return null while no view is attached.
     */
    V getView();

    void attachView(@NonNull V view);

    void detachView();
}
