package com.veltezo.capturecore

/**
 * Active-light challenge result: NCC, lag in ms and the pass verdict.
 */
data class ActiveLightResult(
    val ncc: Float,
    val lagMs: Float,
    val pass: Boolean,
    // Sparse ON-onset transient evidence (see ActiveLightOnset).
    val onsetResponse: Double = 0.0,
    val spatial3D: Double = 0.0,
    val noseDominant: Boolean = false,
    val onsetValid: Boolean = false
)
