package com.veltezo.capturecore

/**
 * ParallaxYaw's verdict. insufficientData marks too few usable frames or too small a yaw span;
 * the last two are null when they could not be measured.
 */
data class ParallaxResult(
    val yawSpanDeg: Double,
    val depthSpread: Double,
    val fitR2: Double,
    val canonicalCorr: Double,
    val depthConfidence: Double,
    val isPlane: Boolean,
    val insufficientData: Boolean,
    val iedCosCorr: Double? = null,
    val homographyInlier: Double? = null,
)
