package com.veltezo.capturecore

/** Indices des landmarks du visage. */
object Idx {
    /**
     * These are positions in the list returned by detect. Each must be below that list's size.
     */
    const val NOSE_TIP = 1
    const val LEFT_EAR = 234
    const val RIGHT_EAR = 454
    val STABLE_BRIDGE = intArrayOf(6, 168, 197, 5)   // pont du nez
    val L_EYE = intArrayOf(33, 160, 158, 133, 153, 144)
    val R_EYE = intArrayOf(362, 385, 387, 263, 373, 380)
    val MOUTH = intArrayOf(13, 14, 78, 308)
}
