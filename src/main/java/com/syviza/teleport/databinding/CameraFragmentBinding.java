/*
 * Abstract binding for the fragment_camera layout. It exposes the layout's camera preview, its
 * ConstraintLayout and six image views as final fields. It keeps the CameraViewModel in a
 * protected field that a concrete subclass fills through setCameraPresenter. The static inflate
 * methods create the concrete binding for that layout.
 */
package com.syviza.teleport.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.syviza.blur.R;
import com.syviza.teleport.presentation.ui.camera.CameraViewModel;

import io.fotoapparat.view.CameraView;

/**
 * Base class for the generated camera fragment layout binding.
 */
public abstract class CameraFragmentBinding extends ViewDataBinding
{

    // views
    @NonNull
    public final CameraView cameraView;
    @NonNull
    public final ConstraintLayout constraintLayout;
    @NonNull
    public final ImageView settingsButton;
    @NonNull
    public final ImageView shutterButton;
    @NonNull
    public final ImageView holder;
    @NonNull
    public final ImageView switchButton;
    @NonNull
    public final ImageView flashButton;
    @NonNull
    public final ImageView galleryButton;

    // variables
    protected CameraViewModel cameraPresenter;
    /**
     * Each view is stored exactly as passed; the subclass decides which mapped binding slot
     * becomes which field.
     */
    protected CameraFragmentBinding(Object localFieldComponent, View viewContainer, int localVariableCount, CameraView cameraView, ConstraintLayout constraintLayout, ImageView settingsButton, ImageView shutterButton, ImageView holder, ImageView switchButton, ImageView flashButton, ImageView galleryButton)
    {
        super(localFieldComponent, viewContainer, localVariableCount);
        this.cameraView = cameraView;
        this.constraintLayout = constraintLayout;
        this.settingsButton = settingsButton;
        this.shutterButton = shutterButton;
        this.holder = holder;
        this.switchButton = switchButton;
        this.flashButton = flashButton;
        this.galleryButton = galleryButton;
    }

    /**
     * Marked nullable, so implementations must handle a missing model.
     */
    public abstract void setCameraPresenter(@Nullable CameraViewModel cameraPresenter);

    @NonNull
    public static CameraFragmentBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, boolean attachToRoot) {
        // Uses the default DataBindingComponent set through DataBindingUtil, which is null if none
        // was set.
        return inflate(inflater, container, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    @Deprecated
    public static CameraFragmentBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, boolean attachToRoot, @Nullable Object component) {
        // inflateInternal inflates R.layout.fragment_camera and returns the binding built for it;
        // the cast requires that binding to extend CameraFragmentBinding.
        return (CameraFragmentBinding) inflateInternal(inflater, R.layout.fragment_camera, container, attachToRoot, component);
    }
}
