/*
 * Kotlin property delegate that holds its value only weakly, so reading yields null when the value
 * was never set, was set to null or has been collected.
 */
package com.syviza.teleport.logging;

import java.lang.ref.WeakReference;

import kotlin.properties.ReadWriteProperty;
import kotlin.reflect.KProperty;

public final class WeakReferenceDelegate<T> implements ReadWriteProperty<Object, T> {
    private WeakReference<T> referent;

    public WeakReferenceDelegate(T referent) {
        this.referent = referent == null ? null : new WeakReference<>(referent);
    }

    @Override
    public void setValue(Object thisRef, KProperty<?> property, T value) {
        this.referent = value == null ? null : new WeakReference<>(value);
    }

    @Override
    public T getValue(Object thisRef, KProperty<?> property) {
        // Reads the field once so a concurrent setValue cannot swap it between the null check and
        // get.
        WeakReference<T> referent = this.referent;
        return referent == null ? null : referent.get();
    }
}
