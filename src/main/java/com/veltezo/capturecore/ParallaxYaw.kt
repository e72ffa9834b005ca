/*
 * Estimates whether a face seen across several frames has real depth or looks flat, using only the
 * landmark lists in each FrameSample. analyze is the only entry point that runs the checks, and
 * all helpers are stateless. It keeps frames with at least 478 landmarks and picks the frame with
 * the smallest yaw as the reference. It maps every frame onto that reference with a least-squares
 * similarity, then fits each landmark's leftover x shift against sin(yaw) to get a depth slope.
 * Two further checks help decide the plane verdict: a ratio-versus-cos(yaw) correlation and a
 * homography inlier ratio between the reference and the most-turned frame.
 */
package com.veltezo.capturecore

import java.util.ArrayList
import java.util.LinkedHashSet
import java.util.Random
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Estimates per-landmark parallax depth from a head rotation (yaw) across frames:
 * each frame is aligned to the most frontal one by a similarity transform, the
 * residual x-displacement of every landmark is regressed against sin(yaw), and
 * the spread/fit of those slopes decides whether the face looks planar.
 */
object ParallaxYaw {

    /**
     * Compares the horizontal distances from landmark 1 to 234 and to 454, giving radians within
     * [-π/4, π/4]; for example dl=0.1 and dr=0.3 give atan2(0.2, 0.4) ≈ 0.464 rad ≈ 26.6°, and
     * equal distances give 0.
     */
    private fun yawProxy(lm: List<Lm>): Double {
        val dl = abs(lm[1].x - lm[234].x)
        val dr = abs(lm[454].x - lm[1].x)
        return atan2((dr - dl).toDouble(), dr + dl + 1e-9)
    }

    /**
     * Returns 0.0 for lists shorter than 478 instead of indexing out of range.
     */
    fun yawDeg(lm: List<Lm>): Double =
        if (lm.size >= 478) yawProxy(lm) * 180.0 / Math.PI else 0.0

    /**
     * Maps x' = a·x − b·y + tx; no y translation is kept because only x residuals are used.
     */
    private data class Sim(val a: Double, val b: Double, val tx: Double)

    /**
     * Centres both point sets on their means over idx and takes the closed-form least-squares
     * rotation-scale: a = Σ(p·c)/Σ|p|², b = Σ(p×c)/Σ|p|²; the 1e-12 keeps coincident points from
     * dividing by zero.
     */
    private fun fitSimilarity(src: List<Lm>, dst: List<Lm>, idx: IntArray): Sim {
        var mxp = 0.0; var myp = 0.0; var mxc = 0.0; var myc = 0.0
        for (i in idx) { mxp += src[i].x; myp += src[i].y; mxc += dst[i].x; myc += dst[i].y }
        val n = idx.size.toDouble(); mxp /= n; myp /= n; mxc /= n; myc /= n
        var c1 = 0.0; var c2 = 0.0; var varP = 0.0
        for (i in idx) {
            val px = src[i].x - mxp; val py = src[i].y - myp
            val cx = dst[i].x - mxc; val cy = dst[i].y - myc
            c1 += px * cx + py * cy
            c2 += px * cy - py * cx
            varP += px * px + py * py
        }
        val a = c1 / (varP + 1e-12); val b = c2 / (varP + 1e-12)
        /**
         * Chosen so the src centroid lands on the dst centroid's x.
         */
        val tx = mxc - (a * mxp - b * myp)
        return Sim(a, b, tx)
    }

    /**
     * Returns (slope, R²) with R² = sxy²/(sxx·syy); fewer than 3 points or a constant x or y gives
     * (0, 0). For example x=[0,1,2] and y=[1,3,5] give (2, 1).
     */
    private fun linregR2(x: DoubleArray, y: DoubleArray): Pair<Double, Double> {
        val n = x.size
        if (n < 3) return Pair(0.0, 0.0)
        val mx = x.sum() / n; val my = y.sum() / n
        var sxx = 0.0; var sxy = 0.0; var syy = 0.0
        for (i in 0 until n) {
            val dx = x[i] - mx; val dy = y[i] - my
            sxx += dx * dx; sxy += dx * dy; syy += dy * dy
        }
        if (sxx < 1e-12 || syy < 1e-12) return Pair(0.0, 0.0)
        val b = sxy / sxx
        return Pair(b, (sxy * sxy) / (sxx * syy))
    }

    private fun pearson(a: DoubleArray, b: DoubleArray): Double {
        val n = a.size
        if (n < 3) return 0.0
        var ma = 0.0; var mb = 0.0
        for (i in 0 until n) { ma += a[i]; mb += b[i] }
        ma /= n; mb /= n
        var saa = 0.0; var sbb = 0.0; var sab = 0.0
        for (i in 0 until n) {
            val x = a[i] - ma; val y = b[i] - mb
            saa += x * x; sbb += y * y; sab += x * y
        }
        if (saa < 1e-12 || sbb < 1e-12) return 0.0
        return sab / sqrt(saa * sbb)
    }

    /**
     * Sorts a copy, averages the middle pair for even sizes, and returns 0 when empty.
     */
    private fun median(v: DoubleArray): Double {
        if (v.isEmpty()) return 0.0
        val s = v.sortedArray(); val m = s.size / 2
        return if (s.size % 2 == 1) s[m] else (s[m - 1] + s[m]) / 2
    }

    // ---- 8x8 system for DLT homography: in place with augmented matrix ----
    private fun solve8(a: Array<DoubleArray>, b: DoubleArray): DoubleArray? {
        val n = 8
        val m = Array(n) { i -> DoubleArray(n + 1) { j -> if (j < n) a[i][j] else b[i] } }
        for (c in 0 until n) {
            var piv = c
            for (r in c + 1 until n) if (abs(m[r][c]) > abs(m[piv][c])) piv = r
            if (abs(m[piv][c]) < 1e-12) return null
            val t = m[c]; m[c] = m[piv]; m[piv] = t
            val d = m[c][c]
            for (k in c..n) m[c][k] /= d
            for (r in 0 until n) {
                if (r != c) {
                    val f = m[r][c]
                    for (k in c..n) m[r][k] -= f * m[c][k]
                }
            }
        }
        return DoubleArray(n) { m[it][n] }
    }

    /**
     * Builds the eight DLT equations from four correspondences with the last entry fixed at 1 and
     * returns the nine entries row-major, or null when the system is singular.
     */
    private fun homography4(s: List<DoubleArray>, d: List<DoubleArray>): DoubleArray? {
        val a = ArrayList<DoubleArray>(8); val b = ArrayList<Double>(8)
        for (i in 0 until 4) {
            val x = s[i][0]; val y = s[i][1]; val xp = d[i][0]; val yp = d[i][1]
            a.add(doubleArrayOf(x, y, 1.0, 0.0, 0.0, 0.0, -x * xp, -y * xp)); b.add(xp)
            a.add(doubleArrayOf(0.0, 0.0, 0.0, x, y, 1.0, -x * yp, -y * yp)); b.add(yp)
        }
        val h = solve8(a.toTypedArray(), b.toDoubleArray()) ?: return null
        return doubleArrayOf(h[0], h[1], h[2], h[3], h[4], h[5], h[6], h[7], 1.0)
    }

    /**
     * Seed 1234 makes repeated calls on the same input give the same result. Each round draws four
     * distinct indices and counts the points projected within thr; the best count over n is
     * returned. n ≥ 8 also guarantees that four distinct indices exist.
     */
    private fun homographyInlierRatio(
        src: List<DoubleArray>, dst: List<DoubleArray>, thr: Double, iters: Int,
    ): Double? {
        val n = src.size
        if (n < 8) return null
        val rnd = Random(1234)
        var best = 0
        for (iter in 0 until iters) {
            val id = LinkedHashSet<Int>()
            while (id.size < 4) id.add(rnd.nextInt(n))
            val ix = id.toList()
            val h = homography4(ix.map { src[it] }, ix.map { dst[it] }) ?: continue
            var inl = 0
            for (i in 0 until n) {
                val w = h[6] * src[i][0] + h[7] * src[i][1] + h[8]
                // Points that project to infinity are simply not counted.
                if (abs(w) < 1e-9) continue
                val px = (h[0] * src[i][0] + h[1] * src[i][1] + h[2]) / w
                val py = (h[3] * src[i][0] + h[4] * src[i][1] + h[5]) / w
                if (hypot(px - dst[i][0], py - dst[i][1]) < thr) inl++
            }
            if (inl > best) best = inl
        }
        return best.toDouble() / n
    }

    fun analyze(frames: List<FrameSample>): ParallaxResult {
        // The seventh flag is true only on these early returns; every other field is zero.
        val empty = ParallaxResult(0.0, 0.0, 0.0, 0.0, 0.0, false, true)
        val valid = frames.filter { it.landmarks.size >= 478 }
        if (valid.size < 5) return empty

        val yaws = valid.map { yawProxy(it.landmarks) }
        val yawSpanDeg = (yaws.max() - yaws.min()) * 180.0 / Math.PI
        // Keeps the measured span in the early result.
        if (yawSpanDeg < 25.0) return empty.copy(yawSpanDeg = yawSpanDeg)

        // Ties keep the earliest frame.
        var refIdx = 0; var best = Double.MAX_VALUE
        for (i in yaws.indices) {
            val d = abs(yaws[i]); if (d < best) { best = d; refIdx = i }
        }
        val ref = valid[refIdx].landmarks
        val nLm = ref.size

        val sinYaw = DoubleArray(valid.size)
        val resX = Array(valid.size) { DoubleArray(nLm) }
        for (f in valid.indices) {
            val lm = valid[f].landmarks
            // Removing translation, scale and in-plane rotation leaves mostly the shift caused by
            // turning.
            val sim = fitSimilarity(lm, ref, Idx.STABLE_BRIDGE)
            for (i in 0 until nLm) {
                val qx = sim.a * lm[i].x - sim.b * lm[i].y + sim.tx
                resX[f][i] = qx - ref[i].x
            }
            sinYaw[f] = sin(yaws[f])
        }

        val depth = DoubleArray(nLm); val r2s = DoubleArray(nLm)
        for (i in 0 until nLm) {
            val ys = DoubleArray(valid.size) { resX[it][i] }
            val (slope, r2) = linregR2(sinYaw, ys)
            depth[i] = slope; r2s[i] = r2
        }
        // Population standard deviation of the slopes: if all landmarks shift alike, as on a flat
        // picture, the spread is near zero.
        val md = depth.sum() / nLm
        val vd = depth.sumOf { (it - md) * (it - md) } / nLm
        val depthSpread = sqrt(vd)
        val fitR2 = median(r2s)
        // Checks the slopes against the reference frame's own z values.
        val canonicalCorr = pearson(depth, DoubleArray(nLm) { ref[it].z.toDouble() })

        val irL = ArrayList<Double>(); val cyL = ArrayList<Double>()
        for (f in valid.indices) {
            val lm = valid[f].landmarks
            // Ratio of the 33–263 distance to the 10–152 distance; frames where the latter is at
            // most 1e-6 are skipped.
            val ied = hypot(lm[263].x - lm[33].x,
                lm[263].y - lm[33].y)
            val fh = hypot(lm[152].x - lm[10].x,
                lm[152].y - lm[10].y)
            if (fh > 1e-6) { irL.add((ied / fh).toDouble()); cyL.add(cos(yaws[f])) }
        }
        // Rounded to three decimals; null with fewer than five usable frames, which then drops
        // this test from isPlane.
        val iedCosCorr = if (irL.size >= 5) {
            Math.round(pearson(irL.toDoubleArray(), cyL.toDoubleArray()) * 1000.0) / 1000.0
        } else null

        var hInlier: Double? = null
        // ma starts at -1, so the first frame is always a candidate.
        var mi = 0; var ma = -1.0
        for (i in yaws.indices) {
            val d = abs(yaws[i]); if (d > ma) { ma = d; mi = i }
        }
        val dyawDeg = abs(yaws[mi] - yaws[refIdx]) * 180.0 / Math.PI
        if (dyawDeg >= 12.0) {
            // Scaling by 1000 makes the 3.0 threshold equal to 0.003 in the original coordinates.
            val s = ref.map { doubleArrayOf(it.x * 1000.0, it.y * 1000.0) }
            val d = valid[mi].landmarks.map { doubleArrayOf(it.x * 1000.0, it.y * 1000.0) }
            homographyInlierRatio(s, d, 3.0, 200)?.let { hInlier = Math.round(it * 1000.0) / 1000.0 }
        }

        // Any single criterion suffices; null criteria never vote.
        val isPlane = depthSpread < 0.05 ||
            (iedCosCorr != null && iedCosCorr < 0.70) ||
            (hInlier != null && hInlier!! > 0.18)

        // The spread term saturates: a spread of 0.05 gives 0.5·0.5 = 0.25; with fitR2 0.6 and
        // correlation 0.4, the total is 0.25 + 0.18 + 0.08 = 0.51. A negative correlation adds
        // nothing.
        val depthConfidence = (0.5 * (depthSpread / (depthSpread + 0.05)) +
            0.3 * fitR2 + 0.2 * max(0.0, canonicalCorr)).coerceIn(0.0, 1.0)

        return ParallaxResult(yawSpanDeg, depthSpread, fitR2, canonicalCorr,
            depthConfidence, isPlane, false, iedCosCorr, hInlier)
    }
}
