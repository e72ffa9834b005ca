/*
 * Blink count, mouth-ratio variance and blended dynamics score.
 */
package com.veltezo.capturecore

data class EarMarResult(
    val blinkCount: Int,
    val marVariance: Double,
    val dynamics: Double
)
