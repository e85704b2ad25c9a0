package com.syviza.teleport.logging;

public final class LogUtils {

    /**
     * Creates a timing logger named after the receiver's class.
     */
    public static final TimingLogger loggerFor(Object receiver) {
        // The receiver must be non-null; its simple class name becomes the logger's name.
        String simpleName = receiver.getClass().getSimpleName();
        return new TimingLogger(simpleName);
    }

    /**
     * Logs a debug level message.
     */
    public static final void logDebug(Object receiver, String message) {
        timber.log.Timber.d(message);
    }

    /**
     * The tag is not passed on, so this logs exactly like logDebug; the same holds for
     * logInfoTagged.
     */
    public static final void logDebugTagged(String tag, String message) {
        timber.log.Timber.d(message);
    }

    public static final void logInfoTagged(String tag, String message) {
        timber.log.Timber.i(message);
    }

    /**
     * Logs an info level message.
     */
    public static final void logInfo(Object receiver, String message) {
        timber.log.Timber.i(message);
    }
}
