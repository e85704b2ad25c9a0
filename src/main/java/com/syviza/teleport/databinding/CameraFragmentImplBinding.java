/*
 * Binds the fragment_camera layout to a CameraViewModel. Pending work is tracked as bits in
 * dirtyFlags: setCameraPresenter, a change of the model's frontFacing LiveData and invalidateAll
 * each set a bit and schedule a rebind, and executeBindings takes and clears those bits before
 * acting on them. On a full invalidation it wires five click listeners, and on any of the three
 * bits it recomputes whether the settings button is shown. Clicks come back through
 * ViewClickListener to onItemClick, which picks the model method by callback id and reads the
 * current model at click time.
 */
package com.syviza.teleport.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.syviza.blur.R;
import com.syviza.teleport.presentation.ui.camera.CameraViewModel;
import com.syviza.teleport.ui.listeners.ViewClickListener;

import io.fotoapparat.view.CameraView;

public class CameraFragmentImplBinding extends CameraFragmentBinding implements ViewClickListener.ClickCallback {

    private static final ViewDataBinding.IncludedLayouts INCLUDES = null;

    /**
     * Views found by id rather than by binding tag, with the slot each gets in the nine-slot
     * bindings array; slots 0 to 5 come from tagged views.
     */
    private static final SparseIntArray VIEW_IDS = new SparseIntArray();

    // views
    @NonNull
    private final ConstraintLayout rootLayout;

    // listeners
    private final View.OnClickListener galleryClickListener;
    private final View.OnClickListener captureClickListener;
    private final View.OnClickListener settingsClickListener;
    private final View.OnClickListener flashClickListener;
    private final View.OnClickListener switchClickListener;

    /**
     * Bit 0x1 means frontFacing changed, 0x2 that a new model was set and 0x4 a full invalidation;
     * -1 keeps every bit set until the constructor's invalidateAll replaces it with 0x4.
     */
    private long dirtyFlags = -1L;
    static {
        VIEW_IDS.put(R.id.camera_view, 6);
        VIEW_IDS.put(R.id.holder, 7);
        VIEW_IDS.put(R.id.constraintLayout, 8);
    }

    public CameraFragmentImplBinding(DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 9, INCLUDES, VIEW_IDS));
    }
    private CameraFragmentImplBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // A localVariableCount of 1 reserves observed field 0 for the frontFacing LiveData. Slot
        // 7, R.id.holder, is passed as holder and, unlike the other buttons, keeps its tag.
        super(bindingComponent, root, 1
            , (CameraView) bindings[6]
            , (ConstraintLayout) bindings[8]
            , (ImageView) bindings[3]
            , (ImageView) bindings[4]
            , (ImageView) bindings[7]
            , (ImageView) bindings[2]
            , (ImageView) bindings[1]
            , (ImageView) bindings[5]
            );
        // The tags mapBindings used to find these views are cleared once each view sits in its
        // slot.
        this.settingsButton.setTag(null);
        this.shutterButton.setTag(null);
        this.rootLayout = (ConstraintLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.switchButton.setTag(null);
        this.flashButton.setTag(null);
        this.galleryButton.setTag(null);

        // setRootTag links the root view to this binding so DataBindingUtil can find it from the
        // view.
        setRootTag(root);
        // listeners
        galleryClickListener = new ViewClickListener(this, 5);
        // Each ViewClickListener, including the gallery one above, hands its click to onItemClick
        // with the id given here: 1 flash, 2 switch, 3 capture, 4 settings, 5 gallery.
        captureClickListener = new ViewClickListener(this, 3);
        settingsClickListener = new ViewClickListener(this, 4);
        flashClickListener = new ViewClickListener(this, 1);
        switchClickListener = new ViewClickListener(this, 2);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            // Assigns rather than ORs, dropping other pending bits; 0x4 alone still passes the 0x7
            // test in executeBindings, so a full invalidation redoes everything.
            dirtyFlags = 0x4L;
        }
        requestRebind();
    }

    @Override
    protected void executeBindings() {
        // Copying and clearing the flags under the lock means a change that arrives during this
        // pass sets fresh bits and gets its own rebind.
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        boolean frontFacingBoolean = false;
        CameraViewModel presenter = this.cameraPresenter;
        // visibility
        int presenterFrontFacingViewGONEViewVISIBLE = 0;
        // presenter != null
        boolean presenterJavaLangObjectNull = false;
        // presenter.frontFacing
        LiveData<Boolean> presenterFrontFacing = null;
        // presenter.frontFacing.getValue()
        Boolean presenterFrontFacingValue = null;
        // presenter.frontFacing != null
        boolean presenterFrontFacingJavaLangObjectNull = false;

        // 0x7 covers all three inputs, so any of them recomputes settingsButton visibility.
        if ((dirtyFlags & 0x7L) != 0) {



                // presenter != null
                presenterJavaLangObjectNull = (presenter) != (null);
                if (presenterJavaLangObjectNull) {


                    presenterFrontFacing = presenter.getFrontFacing();
                }
                // Registers the current LiveData as observed field 0, replacing any earlier one;
                // with a null LiveData nothing stays observed.
                updateLiveDataRegistration(0, presenterFrontFacing);


                // presenter.frontFacing != null
                presenterFrontFacingJavaLangObjectNull = (presenterFrontFacing) != (null);
                if (presenterFrontFacingJavaLangObjectNull) {




                    presenterFrontFacingValue = presenterFrontFacing.getValue();
                }
                // A null presenter, LiveData or value unboxes to false, which leaves settingsButton
                // VISIBLE.
                frontFacingBoolean = ViewDataBinding.safeUnbox(presenterFrontFacingValue);
            // Bits 0x8 and 0x10 only record which branch was taken in the local copy; no test
            // below reads them.
            if((dirtyFlags & 0x7L) != 0) {
                if(frontFacingBoolean) {
                        dirtyFlags |= 0x10L;
                }
                else {
                        dirtyFlags |= 0x8L;
                }
            }


                // presenter.frontFacing.getValue() ? View.GONE : View.VISIBLE
                presenterFrontFacingViewGONEViewVISIBLE = frontFacingBoolean ? View.GONE : View.VISIBLE;
        }
        // Listeners are set only on a full invalidation, not when the model changes, since
        // onItemClick reads cameraPresenter at click time.
        if ((dirtyFlags & 0x4L) != 0) {

            // shutterButton gets callback 3 (takePhoto) and settingsButton gets callback 4
            // (openSettings).
            this.settingsButton.setOnClickListener(this.settingsClickListener);
            this.shutterButton.setOnClickListener(this.captureClickListener);
            this.switchButton.setOnClickListener(this.switchClickListener);
            this.flashButton.setOnClickListener(this.flashClickListener);
            this.galleryButton.setOnClickListener(this.galleryClickListener);
        }
        // For example, a new model whose frontFacing holds true sets 0x2 and hides the button with
        // GONE; a model with no value yet makes it VISIBLE again.
        if ((dirtyFlags & 0x7L) != 0) {

            this.settingsButton.setVisibility(presenterFrontFacingViewGONEViewVISIBLE);
        }
    }


    @Override
    protected boolean onFieldChange(int localFieldId, Object variable, int variableId) {
        switch (localFieldId) {
            case 0 :
                // Field 0 is the frontFacing LiveData registered in executeBindings; any other
                // field id is ignored.
                return onStateChanged((MutableLiveData<Boolean>) variable, variableId);
        }
        return false;
    }
    private boolean onStateChanged(MutableLiveData<Boolean> presenterFrontFacing, int fieldId) {
        switch (fieldId) {
            // Returning true after setting 0x1 makes the framework schedule a rebind, which
            // recomputes the settings button visibility.
            case 0: {
                synchronized(this) {
                        dirtyFlags |= 0x1L;
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public void setCameraPresenter(@Nullable CameraViewModel cameraPresenter) {
        // A null model is accepted: the next bind shows the settings button and clicks do nothing
        // until a model is set.
        this.cameraPresenter = cameraPresenter;
        synchronized(this) {
            dirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(3);
        super.requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // 3 is the id that setCameraPresenter notifies.
        if (variableId == 3) {
            setCameraPresenter((CameraViewModel) variable);
            return true;
        }
        return false;
    }

    @Override
    public void onItemClick(int callbackId, View view) {
        CameraViewModel presenter = this.cameraPresenter;
        // presenter != null
        boolean presenterJavaLangObjectNull = false;



        // Each case runs only when a model is set; a null model or an unknown callback id makes
        // the click a no-op.
        switch (callbackId) {
                case 2: {
                    // presenter != null
                    presenterJavaLangObjectNull = (presenter) != (null);
                    if (presenterJavaLangObjectNull) {

                        presenter.toggleFrontFacing();
                    }
                    break;
                }
                case 1: {
                    // presenter != null
                    presenterJavaLangObjectNull = (presenter) != (null);
                    if (presenterJavaLangObjectNull) {

                        presenter.cycleFlashMode();
                    }
                    break;
                }
                case 5: {
                    // presenter != null
                    presenterJavaLangObjectNull = (presenter) != (null);
                    if (presenterJavaLangObjectNull) {

                        presenter.openGallery();
                    }
                    break;
                }
                case 3: {
                    // presenter != null
                    presenterJavaLangObjectNull = (presenter) != (null);
                    if (presenterJavaLangObjectNull) {

                        presenter.takePhoto();
                    }
                    break;
                }
                case 4: {
                    // presenter != null
                    presenterJavaLangObjectNull = (presenter) != (null);
                    if (presenterJavaLangObjectNull) {

                        presenter.openSettings();
                    }
                    break;
                }
        }
    }


    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // True until executeBindings clears the flags, so a freshly built binding reports
            // pending work.
            if (dirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }
}
