/*
 * One captured frame with its timestamp, landmarks, and expected and measured colour.
 */
package com.veltezo.capturecore

data class FrameSample(
    val tMs: Double,
    val landmarks: List<Lm>,
    val expectedRgb: FloatArray,
    val measuredRgb: FloatArray,
)
