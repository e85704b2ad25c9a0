package com.syviza.teleport.livedata.event

/**
 * Wraps a value that is to be handled once, even when LiveData delivers it again.
 */
open class Event<out T>(private val content: T) {

    private var handled = false

    /**
     * Returns the content and prevents its use again.
     */
    fun consume(): T? {
        // Only the first call yields content; every later call returns null.
        return if (handled) {
            null
        } else {
            handled = true
            content
        }
    }

}
