package com.veltezo.capturecore

/** One face landmark, x and y normalised to the frame (0..1), z the relative depth. */
data class Lm(val x: Float, val y: Float, val z: Float)
