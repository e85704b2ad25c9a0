/*
 * Offers a wait that returns at once and a running flag that nothing here sets.
 */
package com.syviza.teleport.state;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public final class SuspendGate {
    private boolean running = false;

    // Suspending call that completes immediately.
    public final Object waitForUpdate(Continuation<? super Unit> continuation) {
        // Returning Unit rather than COROUTINE_SUSPENDED lets the Kotlin caller continue
        // immediately.
        return Unit.INSTANCE;
    }

    public final boolean isRunning() {
        return running;
    }
}
