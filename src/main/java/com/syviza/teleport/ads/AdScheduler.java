package com.syviza.teleport.ads;

import androidx.appcompat.app.AppCompatActivity;

import com.syviza.teleport.logging.LogUtils;
import com.syviza.teleport.logging.WeakReferenceDelegate;
import com.syviza.teleport.logging.WeakReferenceDelegates;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.MutablePropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;
import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * The scheduler which decides when ads should be presented.
 */
public final class AdScheduler {
    /**
     * This is compared with the already incremented count, so an interstitial is shown on the 17th
     * call and on every 17th call after that.
     */
    private static final int filterLimit = 16;

    private final AATKitStore store;

    private final WeakReferenceDelegate activity = WeakReferenceDelegates.weakReference();
    private int filterCount;

    private void showInterstitial() {
        store.showInterstitial();
    }

    private void resetResumed() {
        store.resetResumed();
    }

    public AdScheduler(AATKitStore store) {
        Intrinsics.checkNotNullParameter(store, "store");
        this.store = store;
    }

    public final void onFilterApplied() {
        LogUtils.logDebug(this, "OnFilterApplied");

        // For example, calls 1 to 16 only count. Call 17 resets the count to 0 and shows one.
        if (++filterCount > filterLimit) {
            filterCount = 0;
            showInterstitial();
        }
    }

    public final void clear() {
        resetResumed();
    }

    /**
     * Shows an interstitial at once and leaves filterCount unchanged.
     */
    public final void flush() {
        showInterstitial();
    }

    /**
     * The activity is not stored here.
     */
    public final void bindActivity(AppCompatActivity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");
    }

    static final KProperty<Object>[] delegatedProperties = new KProperty[]{Reflection.mutableProperty1(new MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(AdScheduler.class), "activity", "getActivity()Landroidx/appcompat/app/AppCompatActivity;"))};

    public static final Companion Companion = new Companion(null);

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
