/*
 * One screen color cue: start ms, RGB, duration ms.
 */
package com.veltezo.capturecore

data class ALCue(val tMs: Double, val rgb: FloatArray, val durationMs: Double)
