package com.syviza.teleport.livedata.event

import androidx.lifecycle.Observer

/**
 * An [Observer] for [Event]s, simplifying the pattern of checking if the
 * [Event]'s content has already been handled.
 *
 * [onEventUnhandledContent] is *only* called if the [Event]'s contents
 * has not been handled.
 */
class EventObserver<T>(private val onEventUnhandledContent: (T) -> Unit) : Observer<Event<T>?> {
    override fun onChanged(event: Event<T>?) {
        // A null event is ignored. So is content that consume() returns as null, whether it was
        // already handled or was null to begin with.
        event?.consume()?.let {
            onEventUnhandledContent(it)
        }
    }
}
