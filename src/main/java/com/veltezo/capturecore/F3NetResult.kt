/*
 * Pairs a liveness probability with whether the model actually produced it.
 */
package com.veltezo.capturecore

data class F3NetResult(val liveProb: Double, val available: Boolean)
