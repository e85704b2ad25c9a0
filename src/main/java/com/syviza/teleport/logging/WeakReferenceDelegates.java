/*
 * Factories for weak-reference property delegates, starting with a given value or empty.
 */
package com.syviza.teleport.logging;

public final class WeakReferenceDelegates {

    public static final <T> WeakReferenceDelegate<T> weakReference(T value) {
        return new WeakReferenceDelegate<>(value);
    }

    public static final <T> WeakReferenceDelegate<T> weakReference() {
        return weakReference(null);
    }
}
