// Stand-in for the data binding runtime: base class of generated bindings. Maps views into slots,
// schedules executeBindings on the main thread and observes LiveData fields with a lifecycle owner.
package androidx.databinding;

import android.os.Handler;
import android.os.Looper;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import java.util.Arrays;
import java.util.Map;
import java.util.WeakHashMap;

public abstract class ViewDataBinding {

    /** Root view -> its binding, so getBinding(View) finds it. */
    private static final Map<View, ViewDataBinding> BINDINGS = new WeakHashMap<>();

    private final View root;
    private final DataBindingComponent bindingComponent;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private LiveDataListener[] listeners;
    private LifecycleOwner lifecycleOwner;
    private boolean rebindPosted;
    private boolean rebindDeferred;

    private final Runnable rebindRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (ViewDataBinding.this) {
                rebindPosted = false;
            }
            executePendingBindings();
        }
    };

    /** Runs a deferred rebind once the lifecycle owner reaches STARTED. */
    private final LifecycleEventObserver startObserver = new LifecycleEventObserver() {
        @Override
        public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
            if (event == Lifecycle.Event.ON_START && rebindDeferred) {
                rebindDeferred = false;
                requestRebind();
            }
        }
    };

    /** Marker type for the included-layout table of generated bindings (always null here). */
    public static class IncludedLayouts {
    }

    protected ViewDataBinding(Object bindingComponent, View root, int localFieldCount) {
        this.bindingComponent = bindingComponent instanceof DataBindingComponent
                ? (DataBindingComponent) bindingComponent : null;
        this.root = root;
        this.listeners = new LiveDataListener[Math.max(0, localFieldCount)];
    }

    protected abstract void executeBindings();

    protected abstract boolean onFieldChange(int localFieldId, Object object, int fieldId);

    public abstract boolean hasPendingBindings();

    /** Marks every binding dirty and requests a rebind. */
    public abstract void invalidateAll();

    /** Sets the layout variable with this id; false if the layout has no such variable. */
    public abstract boolean setVariable(int variableId, Object value);

    public View getRoot() {
        return root;
    }

    /** Runs executeBindings now if anything is pending. */
    public void executePendingBindings() {
        if (hasPendingBindings()) {
            executeBindings();
        }
    }

    /**
     * Posts executePendingBindings to the main thread (at most one post pending). With a lifecycle
     * owner that is not yet STARTED, the rebind waits until it is.
     */
    protected void requestRebind() {
        LifecycleOwner owner = lifecycleOwner;
        if (owner != null && !owner.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            rebindDeferred = true;
            return;
        }
        synchronized (this) {
            if (rebindPosted) {
                return;
            }
            rebindPosted = true;
        }
        mainHandler.post(rebindRunnable);
    }

    /** Observable properties are not supported; nothing listens. */
    protected void notifyPropertyChanged(int fieldId) {
    }

    public static boolean safeUnbox(Boolean value) {
        return value != null && value;
    }

    /**
     * Sets the owner used to observe LiveData fields and to defer rebinds until STARTED. All
     * current LiveData registrations move to the new owner.
     */
    public void setLifecycleOwner(LifecycleOwner owner) {
        if (owner == lifecycleOwner) {
            return;
        }
        if (lifecycleOwner != null) {
            lifecycleOwner.getLifecycle().removeObserver(startObserver);
        }
        lifecycleOwner = owner;
        if (owner != null) {
            owner.getLifecycle().addObserver(startObserver);
        }
        for (LiveDataListener listener : listeners) {
            if (listener != null) {
                listener.register(owner);
            }
        }
    }

    /**
     * Observes the LiveData for this local field, replacing the previous one. Returns true if the
     * registration changed.
     */
    protected boolean updateLiveDataRegistration(int localFieldId, LiveData<?> observable) {
        if (localFieldId >= listeners.length) {
            listeners = Arrays.copyOf(listeners, localFieldId + 1);
        }
        LiveDataListener current = listeners[localFieldId];
        if (current == null ? observable == null : current.data == observable) {
            return false;
        }
        if (current != null) {
            current.unregister();
            listeners[localFieldId] = null;
        }
        if (observable != null) {
            LiveDataListener listener = new LiveDataListener(localFieldId, observable);
            listeners[localFieldId] = listener;
            listener.register(lifecycleOwner);
        }
        return true;
    }

    protected void setRootTag(View view) {
        synchronized (BINDINGS) {
            BINDINGS.put(view, this);
        }
    }

    protected void setRootTag(View[] views) {
        for (View view : views) {
            setRootTag(view);
        }
    }

    static ViewDataBinding getBinding(View view) {
        if (view == null) {
            return null;
        }
        synchronized (BINDINGS) {
            return BINDINGS.get(view);
        }
    }

    DataBindingComponent getBindingComponent() {
        return bindingComponent;
    }

    protected static <T extends ViewDataBinding> T inflateInternal(LayoutInflater inflater, int layoutId,
            ViewGroup parent, boolean attachToParent, Object bindingComponent) {
        DataBindingComponent component = bindingComponent instanceof DataBindingComponent
                ? (DataBindingComponent) bindingComponent : null;
        return DataBindingUtil.inflate(inflater, layoutId, parent, attachToParent, component);
    }

    /**
     * Collects the views of a layout into numBindings slots: a "layout/name_N" tag goes to slot N,
     * a "binding_N" tag to slot N, and an id found in viewsWithIds to its slot. Filled slots are
     * not overwritten.
     */
    protected static Object[] mapBindings(DataBindingComponent bindingComponent, View root, int numBindings,
            IncludedLayouts includes, SparseIntArray viewsWithIds) {
        Object[] bindings = new Object[numBindings];
        mapViews(root, bindings, viewsWithIds);
        return bindings;
    }

    protected static Object[] mapBindings(DataBindingComponent bindingComponent, View[] roots, int numBindings,
            IncludedLayouts includes, SparseIntArray viewsWithIds) {
        Object[] bindings = new Object[numBindings];
        for (View root : roots) {
            mapViews(root, bindings, viewsWithIds);
        }
        return bindings;
    }

    private static void mapViews(View view, Object[] bindings, SparseIntArray viewsWithIds) {
        if (view == null) {
            return;
        }
        int slot = -1;
        Object tag = view.getTag();
        if (tag instanceof String) {
            String text = (String) tag;
            if (text.startsWith("layout/")) {
                slot = parseSlot(text.substring(text.lastIndexOf('_') + 1));
            } else if (text.startsWith("binding_")) {
                slot = parseSlot(text.substring("binding_".length()));
            }
        }
        if (slot < 0 && viewsWithIds != null && view.getId() != View.NO_ID) {
            slot = viewsWithIds.get(view.getId(), -1);
        }
        if (slot >= 0 && slot < bindings.length && bindings[slot] == null) {
            bindings[slot] = view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                mapViews(group.getChildAt(i), bindings, viewsWithIds);
            }
        }
    }

    private static int parseSlot(String number) {
        try {
            return Integer.parseInt(number);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** Observes one LiveData field and forwards changes to onFieldChange. */
    private final class LiveDataListener implements Observer<Object> {
        final int localFieldId;
        final LiveData<?> data;
        private boolean observing;

        LiveDataListener(int localFieldId, LiveData<?> data) {
            this.localFieldId = localFieldId;
            this.data = data;
        }

        void register(LifecycleOwner owner) {
            unregister();
            if (owner != null) {
                data.observe(owner, this);
                observing = true;
            }
        }

        void unregister() {
            if (observing) {
                data.removeObserver(this);
                observing = false;
            }
        }

        @Override
        public void onChanged(Object value) {
            if (onFieldChange(localFieldId, data, 0)) {
                requestRebind();
            }
        }
    }
}
