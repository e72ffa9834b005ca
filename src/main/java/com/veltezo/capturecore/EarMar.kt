/*
 * Scores face liveness dynamics from landmark frames. Only frames with at least 478 landmarks are
 * used, and fewer than three such frames give all zeros. Each frame yields the mean of both eyes'
 * aspect ratios, a mouth ratio and a residual left after a least-squares similarity fit to the
 * first frame on stable points. The blink count, the mouth-ratio variance and the residual
 * variance are turned into scores and blended into one dynamics value.
 */
package com.veltezo.capturecore

import kotlin.math.hypot
import kotlin.math.min

object EarMar {
    private const val BLINK_THRESH = 0.21

    private fun dist(a: Lm, b: Lm): Double = hypot((a.x - b.x).toDouble(), (a.y - b.y).toDouble())

    /**
     * Sums two vertical point distances and divides by twice the horizontal span; the 1e-6 keeps a
     * zero span from dividing by zero.
     */
    private fun ear(lm: List<Lm>, idx: IntArray): Double {
        val p = idx.map { lm[it] }
        val v = dist(p[1], p[5]) + dist(p[2], p[4])
        val h = 2 * dist(p[0], p[3]) + 1e-6
        return v / h
    }

    private fun mar(lm: List<Lm>): Double {
        val m = Idx.MOUTH.map { lm[it] }
        return dist(m[0], m[1]) / (dist(m[2], m[3]) + 1e-6)
    }

    /**
     * Similarity transform: x' = a·x − b·y + tx, y' = b·x + a·y + ty.
     */
    private data class Sim(
        val a: Double,
        val b: Double,
        val tx: Double,
        val ty: Double
    )

    /**
     * Closed-form least-squares similarity from src to dst over the given indices; for example, if
     * dst is exactly 2·src, num2 is 0, so a = 2 and b = 0.
     */
    private fun fitSimilarity(
        src: List<Lm>,
        dst: List<Lm>,
        idx: IntArray
    ): Sim {
        var sx = 0.0
        var sy = 0.0
        var dx = 0.0
        var dy = 0.0
        for (i in idx) {
            sx += src[i].x
            sy += src[i].y
            dx += dst[i].x
            dy += dst[i].y
        }
        val n = idx.size
        sx /= n
        sy /= n
        dx /= n
        dy /= n

        var sxx = 0.0
        var num1 = 0.0 // Σ (ax·bx + ay·by)
        var num2 = 0.0 // Σ (ax·by − ay·bx)
        for (i in idx) {
            val ax = src[i].x - sx
            val ay = src[i].y - sy
            val bx = dst[i].x - dx
            val by = dst[i].y - dy
            sxx += ax * ax + ay * ay
            num1 += ax * bx + ay * by
            num2 += ax * by - ay * bx
        }
        val a = num1 / (sxx + 1e-12)
        val b = num2 / (sxx + 1e-12)
        // t = dst centroid − A·src centroid
        val tx = dx - (a * sx - b * sy)
        val ty = dy - (a * sy + b * sx)
        return Sim(a, b, tx, ty)
    }

    // Residual after aligning each frame to the first on the stable bridge; variance
    // per landmark across frames, averaged over landmarks.
    private fun nonrigidResidualVar(valid: List<FrameSample>): Double {
        if (valid.size < 3) return 0.0
        val ref = valid[0].landmarks
        val nLm = ref.size
        val resid = Array(valid.size) { DoubleArray(nLm) }
        for (f in valid.indices) {
            val lm = valid[f].landmarks
            val (a, b, tx, ty) = fitSimilarity(lm, ref, Idx.STABLE_BRIDGE)
            for (i in 0 until nLm) {
                val qx = lm[i].x * a - lm[i].y * b + tx
                val qy = lm[i].x * b + lm[i].y * a + ty
                // Distance of each aligned landmark from the reference landmark; frame 0 aligns to
                // itself, so its residuals are near zero.
                resid[f][i] = hypot(qx - ref[i].x, qy - ref[i].y)
            }
        }
        // pooled variance across frames per landmark, then mean
        var acc = 0.0
        for (i in 0 until nLm) {
            var m = 0.0
            for (f in valid.indices) m += resid[f][i]
            m /= valid.size
            var v = 0.0
            for (f in valid.indices) {
                val d = resid[f][i] - m
                v += d * d
            }
            acc += v / valid.size
        }
        return acc / nLm
    }

    private const val NONRIGID_NORM = 4e-5

    fun analyze(frames: List<FrameSample>): EarMarResult {
        val valid = frames.filter { it.landmarks.size >= 478 }
        if (valid.size < 3) return EarMarResult(0, 0.0, 0.0)

        val ears = ArrayList<Double>()
        val mars = ArrayList<Double>()
        for (f in valid) {
            ears.add((ear(f.landmarks, Idx.L_EYE) + ear(f.landmarks, Idx.R_EYE)) / 2.0)
            mars.add(mar(f.landmarks))
        }

        // Blink detection: count dips below BLINK_THRESH that come back above it.
        var blink = 0
        var below = false
        // A blink counts only when the ratio comes back up, so a dip still open at the last frame
        // is dropped; ratios 0.3, 0.18, 0.19, 0.25 give one blink.
        for (e in ears) {
            if (e < BLINK_THRESH && !below) {
                below = true
            } else if (e >= BLINK_THRESH && below) {
                below = false
                blink++
            }
        }

        val mMean = mars.average()
        var d = 0.0
        for (m in mars) d += (m - mMean) * (m - mMean)
        val marVar = d / mars.size

        val nonrigidVar = nonrigidResidualVar(valid)

        // One blink already saturates the blink score, and a mouth variance of 0.002 saturates the
        // mouth score.
        val blinkScore = min(1.0, blink / 1.0)
        val marScore = min(1.0, marVar / 0.002)
        // Maps the non-rigid residual variance into [0,1); NONRIGID_NORM scores 0.5.
        val nonrigidScore = nonrigidVar / (nonrigidVar + NONRIGID_NORM)
        // Weighted blend of blink, mouth and non-rigidity scores, clamped to [0,1].
        val dyn = (0.5 * blinkScore + 0.2 * marScore + 0.3 * nonrigidScore).coerceIn(0.0, 1.0)

        // For example, a residual variance of 1.2e-4 scores 0.75.
        return EarMarResult(blink, marVar, dyn)
    }
}
