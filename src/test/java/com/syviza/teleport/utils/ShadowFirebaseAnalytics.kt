/*
 * Robolectric shadow that takes the place of FirebaseAnalytics.logEvent and records each event
 * name with its parameters in a shared list, storing a null Bundle as an empty one.
 */
package com.syviza.teleport.utils

import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** Sees the events that reach FirebaseAnalytics (named in robolectric.properties). */
@Implements(FirebaseAnalytics::class)
class ShadowFirebaseAnalytics {

    @Implementation
    fun logEvent(name: String, params: Bundle?) {
        events.add(name to (params ?: Bundle()))
    }

    companion object {
        val events = mutableListOf<Pair<String, Bundle>>()
    }
}
