/*
 * These extensions let a LifecycleOwner observe LiveData with a lambda. observeEvent wraps the
 * lambda in an EventObserver, so each Event's content reaches it once.
 */
package com.syviza.teleport.livedata.event

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

fun <T> LifecycleOwner.observe(
    livedata: LiveData<T>,
    listener: (data: T?) -> Unit
) {
    livedata.observe(this, { listener(it) })
}

fun <T> LifecycleOwner.observeEvent(
    livedata: MutableLiveData<Event<T>>,
    listener: (data: T) -> Unit
) {
    livedata.observe(this, EventObserver(listener))
}
