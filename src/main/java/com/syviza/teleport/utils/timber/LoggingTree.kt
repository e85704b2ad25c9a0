package com.syviza.teleport.utils.timber

import timber.log.Timber

/**
 * The app's log tree: tags each message with the calling class.
 */
class LoggingTree : Timber.DebugTree()
