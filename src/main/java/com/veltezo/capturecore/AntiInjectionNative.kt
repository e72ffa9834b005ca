package com.veltezo.capturecore

/**
 * JNI bridge to the `anti_injection` native library.
 *
 * Loading is tolerant: a loadLibrary failure leaves [available] false instead of
 * taking down the object or the app.
 */
object AntiInjectionNative {
    @Volatile
    var available: Boolean
        private set

    init {
        // Catching Throwable also covers UnsatisfiedLinkError; while available is false, calling
        // any external function throws.
        available = try {
            System.loadLibrary("anti_injection")
            true
        } catch (_: Throwable) {
            false
        }
    }

    /** Native-side interface version. */
    external fun nativeVersion(): String

    /** Runs the native scan and returns its report. */
    external fun nativeScan(): String

    /** Snapshot of the process's currently open file descriptors. */
    external fun nativeFdSnapshot(): LongArray

    /** Count of descriptors present now but absent from [baseline]. */
    external fun nativeFdNewCount(baseline: LongArray): Int
}
