package com.veltezo.capturecore

import kotlin.math.abs
import kotlin.math.sqrt

/**
 * Sparse "light-on onset" analysis.
 *
 * For each ON-onset, one sample settled before the onset and one settled after it
 * (offset by [settleMs]) are compared, so the change ACROSS the onset is measured
 * instead of a dense correlation over the whole recording.
 *
 * [Result.onsetResponse] is in [0,1]: the mean over (region, onset) of the
 * alignment between the region's RGB change and the expected flash change,
 * weighted by the projected magnitude relative to [K_REF] of the flash step
 * (clamped to [0,1]).
 * [Result.valid] iff >= [MIN_ONSETS] ON-onsets were usable (the per-onset flash Δ
 * is non-degenerate). Pure: the caller passes the timeline and the onset times.
 */
object ActiveLightOnset {
    const val MIN_ONSETS = 3
    private const val EPS = 1e-9
    // Fraction of the expected flash step that counts as a full response.
    private const val K_REF = 0.5

    // Nearest sample in [tMs,n] at-or-before (wantPre) / at-or-after [target]; -1 if none.
    private fun pickSettle(tMs: DoubleArray, n: Int, target: Double, wantPre: Boolean): Int {
        // Linear scan, so tMs need not be sorted; on equal times the lowest index wins because the
        // comparisons are strict.
        var best = -1
        var bestT = 0.0
        for (i in 0 until n) {
            val ti = tMs[i]
            if (wantPre) {
                if (ti <= target && (best < 0 || ti > bestT)) { best = i; bestT = ti }
            } else {
                if (ti >= target && (best < 0 || ti < bestT)) { best = i; bestT = ti }
            }
        }
        return best
    }

    data class Result(
        /** [0,1] per-(region,onset) flash-reflectance response, self-normalized. */
        val onsetResponse: Double,
        /** Coefficient of variation of the per-region flash projection, averaged
         *  over the used ON-onsets. */
        val spatial3D: Double,
        /** Nose projection >= the largest other region's projection for at least
         *  half of the used ON-onsets. */
        val noseDominant: Boolean,
        val nOnsetsUsed: Int,
        val valid: Boolean
    )

    /**
     * @param expectedRgb per-sample expected RGB [n * 3].
     * @param regionRgb   region means [nReg * n * 3], region-major.
     * @param tMs         ms per sample (same timeline as the series).
     * @param n           recording sample count.
     * @param nReg        number of measurement regions (>= 2 for nose dominance).
     * @param onsetMs     ON-onset timestamps, ms.
     * @param settleMs    settle offset from each onset before reading a sample.
     */
    fun analyze(
        expectedRgb: DoubleArray,
        regionRgb: DoubleArray,
        tMs: DoubleArray,
        n: Int,
        nReg: Int,
        onsetMs: DoubleArray,
        settleMs: Double
    ): Result {
        val m = onsetMs.size
        /**
         * At least two samples are needed so that a pre and a post sample can differ.
         */
        if (n < 2 || nReg < 1 || m < 1) {
            return Result(0.0, 0.0, false, 0, false)
        }

        var respSum = 0.0; var respCnt = 0          // (region,onset) flash-reflectance response
        var cvSum = 0.0                              // per-onset cross-region projection CV
        var noseDomVotes = 0; var nUsed = 0          // nose>=max(other regions) votes

        for (o in 0 until m) {
            val tO = onsetMs[o]
            val iPre = pickSettle(tMs, n, tO - settleMs, wantPre = true)
            val iPost = pickSettle(tMs, n, tO + settleMs, wantPre = false)
            // Both targets resolving to one sample would give a zero change, so the onset is
            // skipped and not counted.
            if (iPre < 0 || iPost < 0 || iPre == iPost) continue

            val de0 = expectedRgb[iPost * 3] - expectedRgb[iPre * 3]
            val de1 = expectedRgb[iPost * 3 + 1] - expectedRgb[iPre * 3 + 1]
            val de2 = expectedRgb[iPost * 3 + 2] - expectedRgb[iPre * 3 + 2]
            val deNorm = sqrt(de0 * de0 + de1 * de1 + de2 * de2)
            // A flat expected step has no direction to project onto; the onset is dropped and does
            // not count towards MIN_ONSETS.
            if (deNorm < EPS) continue

            // proj > 0: the region changes along the flash step; proj < 0: against it.
            var projMean = 0.0; var projM2 = 0.0
            var projNose = 0.0; var projOtherMax = Double.NEGATIVE_INFINITY; var rcnt = 0

            for (r in 0 until nReg) {
                val pre0 = (r * n + iPre) * 3
                val post0 = (r * n + iPost) * 3
                val dr0 = regionRgb[post0] - regionRgb[pre0]
                val dr1 = regionRgb[post0 + 1] - regionRgb[pre0 + 1]
                val dr2 = regionRgb[post0 + 2] - regionRgb[pre0 + 2]
                val drNorm = sqrt(dr0 * dr0 + dr1 * dr1 + dr2 * dr2)

                val dotVal = dr0 * de0 + dr1 * de1 + dr2 * de2
                val proj = dotVal / deNorm              // signed projection onto the flash step
                // With K_REF 0.5, proj = 0.25·deNorm gives mag 0.5; any proj of 0.5·deNorm or more
                // saturates at 1.
                var mag = proj / (K_REF * deNorm)      // in units of K_REF·flash step
                if (mag < 0.0) mag = 0.0 else if (mag > 1.0) mag = 1.0
                // Direction alignment: how parallel this region's change is to the flash Δ.
                val align = dotVal / (drNorm * deNorm + EPS)
                // A negative dotVal also makes mag 0, so each added term lies in [0,1].
                respSum += align * mag                 // alignment weighted by the flash-driven change
                respCnt++

                projMean += proj; projM2 += proj * proj
                // Region 0 is read as the nose; all later regions compete for projOtherMax.
                if (r == 0) projNose = proj
                else if (proj > projOtherMax) projOtherMax = proj
                rcnt++
            }
            if (rcnt < 1) continue

            // Cross-region CV of the per-region flash projection.
            val mean = projMean / rcnt
            var varr = projM2 / rcnt - mean * mean
            // E[x²] − mean² can dip slightly below zero from rounding.
            if (varr < 0.0) varr = 0.0
            val std = sqrt(varr)
            // Projections that cancel to a near-zero mean make the CV very large rather than
            // dividing by zero.
            val cv = std / (abs(mean) + EPS)

            // Nose dominance needs >=2 regions; with a single region every used onset votes.
            if (nReg >= 2) {
                // Ties count as a nose vote.
                if (projNose >= projOtherMax) noseDomVotes++
            } else {
                noseDomVotes++
            }
            cvSum += cv; nUsed++
        }

        var spatial3D = 0.0
        var noseDominant = false
        if (nUsed > 0) {
            spatial3D = cvSum / nUsed
            // Integer form of "at least half": 2 votes of 4 used onsets pass, 1 of 3 does not.
            noseDominant = noseDomVotes * 2 >= nUsed
        }
        val onsetResponse = if (respCnt > 0) respSum / respCnt else 0.0
        /**
         * onsetResponse is still reported when fewer than MIN_ONSETS onsets were usable; only
         * valid reflects the count.
         */
        return Result(onsetResponse, spatial3D, noseDominant, nUsed, nUsed >= MIN_ONSETS)
    }
}
