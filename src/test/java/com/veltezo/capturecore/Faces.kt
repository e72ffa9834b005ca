package com.veltezo.capturecore

import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/** Test faces: a 478-point head model seen turned by a yaw, projected onto the frame. */
object Faces {
    /**
     * [depth] scales every point's height above the face plane except the nose tip's, which
     * stays 1, so the yaw still reads; [eyeOpen] scales the eyelid gaps, [mouthOpen] the lips'.
     */
    fun face(yawDeg: Double = 0.0, depth: Double = 1.0, eyeOpen: Double = 1.0, mouthOpen: Double = 0.1): List<Lm> {
        val p = Array(478) { i ->
            val r = 0.9 * sqrt((i + 0.5) / 478); val a = i * 2.399963
            doubleArrayOf(r * cos(a), r * sin(a), sqrt(1 - r * r) * depth)
        }
        fun set(i: Int, x: Double, y: Double, z: Double) { p[i] = doubleArrayOf(x, y, z) }
        set(1, 0.0, 0.1, 1.0); set(234, -1.0, 0.0, 0.0); set(454, 1.0, 0.0, 0.0)
        set(10, 0.0, -1.0, 0.3 * depth); set(152, 0.0, 1.0, 0.3 * depth)
        for ((i, x) in listOf(6 to 0.0, 168 to 0.0, 197 to 0.0, 5 to 0.0)) set(i, x, -0.2 + i % 7 * 0.05, 0.7 * depth)
        val gap = 0.07 * eyeOpen
        for ((side, idx) in listOf(-1 to Idx.L_EYE, 1 to Idx.R_EYE)) {
            val c = side * 0.4
            set(idx[0], c - 0.2 * side, -0.25, 0.5 * depth); set(idx[3], c + 0.2 * side, -0.25, 0.5 * depth)
            set(idx[1], c - 0.07, -0.25 - gap, 0.5 * depth); set(idx[2], c + 0.07, -0.25 - gap, 0.5 * depth)
            set(idx[4], c + 0.07, -0.25 + gap, 0.5 * depth); set(idx[5], c - 0.07, -0.25 + gap, 0.5 * depth)
        }
        set(13, 0.0, 0.5 - mouthOpen / 2, 0.6 * depth); set(14, 0.0, 0.5 + mouthOpen / 2, 0.6 * depth)
        set(78, -0.25, 0.5, 0.55 * depth); set(308, 0.25, 0.5, 0.55 * depth)
        val t = Math.toRadians(yawDeg)
        return p.map { (x, y, z) -> Lm((0.5 + 0.4 * (x * cos(t) + z * sin(t))).toFloat(), (0.5 + 0.3 * y).toFloat(), z.toFloat()) }
    }

    fun sample(t: Double, lm: List<Lm>) = FrameSample(t, lm, floatArrayOf(0f, 0f, 0f), floatArrayOf(0f, 0f, 0f))
}
