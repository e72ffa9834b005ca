package com.veltezo.capturecore

import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin
import kotlin.math.sqrt

// Remote photoplethysmography (rPPG) on per-ROI mean-RGB traces sampled from video frames.
// Each ROI trace is projected to a pulse signal (CHROM by default, POS on request),
// resampled to a uniform grid, detrended, band-passed with a zero-phase biquad and
// analysed in the frequency domain; the per-ROI estimates are then combined into one
// verdict. Pure function, no mutable state.

data class RppgResult(
    val pulsePresent: Boolean,
    val bpm: Int,
    val snr: Double,
    val phaseCoherence: Double,
    val pulseConf: Double,
    val replayHint: Boolean,
    val analyzed: Boolean,
)

// ---- Gates / thresholds.
// Structural validity gates (too few frames, too short, too low a frame rate) and
// exposure limits (clipping breaks the chroma projection), plus the heart-rate band.
private const val MIN_FRAMES = 60                 // ~2 s @30
private const val MIN_SECONDS = 4.0
/**
 * At 12 fps Nyquist is 6 Hz, above F_HI.
 */
private const val MIN_FPS = 12.0
private const val OVEREXPOSED = 0.96
private const val UNDEREXPOSED = 0.04
private const val HR_MIN = 42.0
/**
 * 42 bpm equals F_LO (0.7 Hz); 180 bpm is 3 Hz, below F_HI's 240 bpm.
 */
private const val HR_MAX = 180.0

// Band analysed for the pulse peak, in Hz.
private const val F_LO = 0.7
private const val F_HI = 4.0

// Replay hint: both the SNR and the cross-ROI phase coherence must be below their floors.
private const val SNR_FLOOR = 0.5
private const val PHASE_FLOOR = 0.3

// Minimum pulse confidence for pulsePresent (together with a valid HR).
private const val PULSE_PRESENT_CONF = 0.45

object Rppg {

    /** Result returned when the input cannot be analysed: no BPM, no confidence, no replay hint. */
    val UNAVAILABLE = RppgResult(
        pulsePresent = false, bpm = 0, snr = 0.0, phaseCoherence = 0.0,
        pulseConf = 0.0, replayHint = false, analyzed = false,
    )

    // ---- array helpers over DoubleArray (population std) ----
    private fun DoubleArray.mean(): Double {
        if (isEmpty()) return 0.0
        var s = 0.0
        for (x in this) s += x
        return s / size
    }
    private fun DoubleArray.std(): Double {
        if (size < 2) return 0.0
        val m = mean()
        var s = 0.0
        for (x in this) s += (x - m) * (x - m)
        return sqrt(s / size)
    }
    private fun DoubleArray.median(): Double {
        if (isEmpty()) return 0.0
        val s = sortedArray()
        val m = s.size / 2
        return if (s.size % 2 == 1) s[m] else (s[m - 1] + s[m]) / 2.0
    }

    private fun rppgRound(x: Double): Int = kotlin.math.round(x).toInt() // round half to even

    /**
     * Linear-interpolate onto a uniform grid at fpsEst Hz spanning the given timestamps.
     * Returns [resampled, fpsEst]; fewer than two samples, mismatched lengths or a
     * non-increasing time span pass the values through unchanged.
     */
    private fun resampleUniform(values: DoubleArray, tMs: DoubleArray, fpsEst: Double): Pair<DoubleArray, Double> {
        val n = values.size
        // Copies so callers never share the input array.
        if (n < 2 || tMs.size != n) return Pair(values.copyOf(), fpsEst)
        val t0 = tMs[0]
        val dur = (tMs[n - 1] - t0) / 1000.0
        if (dur <= 0.0) return Pair(values.copyOf(), fpsEst)
        // The grid holds m points across dur, so spacing is dur/(m-1): 10 s at 30 Hz gives 300
        // points 33.44 ms apart, while fpsEst is returned unchanged.
        val m = maxOf(2, rppgRound(dur * fpsEst))
        val dt = (tMs[n - 1] - t0) / (m - 1)
        val out = DoubleArray(m)
        var j = 0
        for (i in 0 until m) {
            val t = t0 + i * dt
            // j only moves forward and stops at n-2, so j+1 stays in range; this needs tMs sorted
            // ascending.
            while (j < n - 2 && tMs[j + 1] < t) j++
            val a = tMs[j]
            val b = tMs[j + 1]
            // Duplicate timestamps would divide by zero; the clamp below then picks one of the two
            // samples.
            var u = (t - a) / (if (b - a == 0.0) 1.0 else (b - a))
            if (u < 0.0) u = 0.0
            if (u > 1.0) u = 1.0
            out[i] = values[j] * (1 - u) + values[j + 1] * u
        }
        return Pair(out, fpsEst)
    }

    /** CHROM signal: X = 3Rn - 2Gn, Y = 1.5Rn + Gn - 1.5Bn, pulse = X - (std(X)/std(Y)) * Y. */
    private fun chrom(s: RoiRgbSeries): DoubleArray {
        val n = s.r.size
        if (n < 2) return DoubleArray(n)
        // A zero channel mean is replaced to avoid dividing by zero.
        val mr = s.r.mean().let { if (it == 0.0) 1e-9 else it }
        val mg = s.g.mean().let { if (it == 0.0) 1e-9 else it }
        val mb = s.b.mean().let { if (it == 0.0) 1e-9 else it }
        val xs = DoubleArray(n)
        val ys = DoubleArray(n)
        for (i in 0 until n) {
            val rn = s.r[i] / mr
            val gn = s.g[i] / mg
            val bn = s.b[i] / mb
            xs[i] = 3 * rn - 2 * gn
            ys[i] = 1.5 * rn + gn - 1.5 * bn
        }
        val alpha = xs.std() / (ys.std().let { if (it == 0.0) 1e-9 else it })
        val out = DoubleArray(n)
        for (i in 0 until n) out[i] = xs[i] - alpha * ys[i]
        return out
    }

    /** Plane-orthogonal-to-skin (POS): h1 = Gn - Bn, h2 = -2Rn + Gn + Bn, pulse = h1 + (std(h1)/std(h2)) * h2. */
    private fun pos(s: RoiRgbSeries): DoubleArray {
        val n = s.r.size
        if (n < 2) return DoubleArray(n)
        val mr = s.r.mean().let { if (it == 0.0) 1e-9 else it }
        val mg = s.g.mean().let { if (it == 0.0) 1e-9 else it }
        val mb = s.b.mean().let { if (it == 0.0) 1e-9 else it }
        val h1 = DoubleArray(n)
        val h2 = DoubleArray(n)
        for (i in 0 until n) {
            val rn = s.r[i] / mr
            val gn = s.g[i] / mg
            val bn = s.b[i] / mb
            h1[i] = gn - bn
            h2[i] = -2 * rn + gn + bn
        }
        val alpha = h1.std() / (h2.std().let { if (it == 0.0) 1e-9 else it })
        val out = DoubleArray(n)
        // POS adds the scaled h2 where CHROM subtracts.
        for (i in 0 until n) out[i] = h1[i] + alpha * h2[i]
        return out
    }

    /** Sliding-mean removal (edge-truncated). */
    private fun detrend(s: DoubleArray, win: Double): DoubleArray {
        val n = s.size
        // Window is 2*half+1 samples: win 30 gives half 15 and 31 samples; near the edges the mean
        // uses only the samples that exist.
        val w = maxOf(2, rppgRound(win))
        val half = w / 2
        // prefix sums for O(n * w)->O(n) sliding mean
        val pre = DoubleArray(n + 1)
        for (i in 0 until n) pre[i + 1] = pre[i] + s[i]
        val out = DoubleArray(n)
        for (i in 0 until n) {
            val a = maxOf(0, i - half)
            val b = minOf(n, i + half + 1)
            out[i] = s[i] - (pre[b] - pre[a]) / (b - a)
        }
        return out
    }

    /** Zero-phase 2nd-order band-pass (biquad, 0 dB peak gain, direct form I), run forward
     *  and backward. Centre fcent=sqrt(0.7*4.0)≈1.67 Hz, bandwidth 3.3 Hz. */
    private fun bandpass(s: DoubleArray, fs: Double): DoubleArray {
        if (s.size < 4 || fs <= 0.0) return s.copyOf()
        // sqrt(2.8) is the geometric mean of 0.7 and 4.0 written as a literal, so changing F_LO or
        // F_HI does not move this filter.
        val f0 = sqrt(2.8)
        val bw = 3.3
        val w0 = 2 * PI * f0 / fs
        val cw = cos(w0)
        val sw = sin(w0)
        // Q = 1.673 / 3.3 ≈ 0.51, a broad peak that keeps the whole band.
        val q = f0 / maxOf(1e-6, bw)
        val alpha = sw / (2 * q)
        val a0 = 1 + alpha
        // coefficients (normalised by a0)
        val nb0 = alpha / a0
        val nb1 = 0.0
        val nb2 = -alpha / a0
        val na1 = -2 * cw / a0
        val na2 = (1 - alpha) / a0
        // forward biquad
        fun biquad(x: DoubleArray): DoubleArray {
            val y = DoubleArray(x.size)
            // Both passes start from zero state with no edge padding, so the ends of the trace
            // carry a start-up transient.
            var x1 = 0.0
            var x2 = 0.0
            var y1 = 0.0
            var y2 = 0.0
            for (i in x.indices) {
                val xi = x[i]
                val yi = nb0 * xi + nb1 * x1 + nb2 * x2 - na1 * y1 - na2 * y2
                x2 = x1
                x1 = xi
                y2 = y1
                y1 = yi
                y[i] = yi
            }
            return y
        }
        val fwd = biquad(s)
        // reverse, filter again, reverse -> zero phase (filtfilt)
        val rev = fwd.reversedArray()
        val revFiltered = biquad(rev)
        return revFiltered.reversedArray()
    }

    private fun zNorm(s: DoubleArray): DoubleArray {
        val m = s.mean()
        var sd = s.std()
        if (sd == 0.0) sd = 1e-9
        val out = DoubleArray(s.size)
        for (i in s.indices) out[i] = (s[i] - m) / sd
        return out
    }

    /** Symmetric Hann window (denominator n - 1). */
    private fun applyHann(s: DoubleArray): DoubleArray {
        val n = s.size
        val out = DoubleArray(n)
        // Needs n >= 2; callers pass at least 8 samples.
        for (k in 0 until n) out[k] = s[k] * 0.5 * (1 - cos(2 * PI * k / (n - 1)))
        return out
    }

    // ---- Direct DFT power and phase for bins 0..n/2 -----------------------------
    private data class Spectrum(val psd: DoubleArray, val phase: DoubleArray, val df: Double)

    private fun powerSpectrum(s: DoubleArray, fs: Double): Spectrum {
        val n = s.size
        val m = n / 2
        val psd = DoubleArray(m + 1)
        val phase = DoubleArray(m + 1)
        for (k in 0..m) {
            var re = 0.0
            var im = 0.0
            val w = -2 * PI * k / n
            for (t in 0 until n) {
                val ang = t * w
                re += s[t] * cos(ang)
                im += s[t] * sin(ang)
            }
            psd[k] = re * re + im * im
            phase[k] = atan2(im, re)
        }
        return Spectrum(psd, phase, fs / n)
    }

    /** Per-ROI spectral pulse estimate. */
    private data class RoiPulse(
        val hrBpm: Double,
        val snr: Double,              // peak-band power over rest-of-band power
        val phase: Double,            // spectral phase at the dominant bin (coherence input)
        val valid: Boolean,           // HR inside the plausibility band
        val power: Double,            // dominant power (coherence weight)
    )

    private fun analyzeRoi(series: RoiRgbSeries, tMs: DoubleArray, method: String): RoiPulse {
        val ZERO = RoiPulse(0.0, 0.0, 0.0, false, 0.0)
        if (series.r.size < 4) return ZERO
        /**
         * Any method other than "pos" falls back to CHROM.
         */
        val pulse = if (method == "pos") pos(series) else chrom(series)
        // Uniform resample at 30 Hz from the original timestamps BEFORE detrend/bandpass,
        // so the detrend window (fr samples) spans one second.
        val (pulseU, fr) = resampleUniform(pulse, tMs, 30.0)
        if (pulseU.size < 8) return ZERO
        val bp = bandpass(detrend(pulseU, fr), fr)
        /**
         * After z-normalisation each ROI has the same total energy, so peak power compares
         * concentration, not brightness.
         */
        val sig = zNorm(bp)
        val (psd, phase, df) = powerSpectrum(applyHann(sig), fr)
        /**
         * Floor at the low edge and ceil at the high edge widen the band to whole bins; bin 0 (DC)
         * is always excluded.
         */
        val kLo = maxOf(1, (F_LO / df).toInt())
        val kHi = minOf(psd.size - 1, ceil(F_HI / df).toInt())
        if (kHi <= kLo) return ZERO
        var kPeak = kLo
        var pPeak = -1.0
        /**
         * Strict > keeps the lowest bin on ties.
         */
        for (k in kLo..kHi) if (psd[k] > pPeak) { pPeak = psd[k]; kPeak = k }
        /**
         * HR resolution is df * 60: 10 s resampled at 30 Hz gives df = 0.1 Hz, so 6 bpm steps.
         */
        val hr = kPeak * df * 60
        /**
         * With df = 0.1 Hz the half-width is one bin, so the peak band is kPeak-1..kPeak+1,
         * clipped to the search band.
         */
        val halfBw = 0.1 / df                      // ±0.1 Hz ≈ ±6 bpm around the peak = "pulse peak"
        val kp0 = maxOf(kLo, rppgRound(kPeak - halfBw))
        val kp1 = minOf(kHi, rppgRound(kPeak + halfBw))
        var pPulse = 0.0
        var pRest = 0.0
        for (k in kLo..kHi) {
            if (kp0 <= k && k <= kp1) pPulse += psd[k] else pRest += psd[k]
        }
        // Power in the bins around the peak relative to the rest of the analysed band.
        val snr = pPulse / (pRest + 1e-9)
        /**
         * HR above 180 bpm can still peak inside the 4 Hz search band but is marked invalid.
         */
        return RoiPulse(hr, snr, phase[kPeak], hr in HR_MIN..HR_MAX, pPeak)
    }

    // Squash SNR into [0,1) so the weighted sum stays a [0,1] pulseConf.
    private fun normSnr(snr: Double): Double = snr / (1 + snr)

    /** Exposure gate: true when the mean over all channels is above OVEREXPOSED or below UNDEREXPOSED (NaN mean passes). */
    private fun exposureBad(s: RoiRgbSeries): Boolean {
        val n = s.r.size + s.g.size + s.b.size
        if (n == 0) return true
        var sum = 0.0
        for (x in s.r) sum += x
        for (x in s.g) sum += x
        for (x in s.b) sum += x
        val m = sum / n
        // Thresholds assume channel values on a 0..1 scale, and only the mean is checked.
        return m > OVEREXPOSED || m < UNDEREXPOSED
    }

    data class RoiRgbSeries(val r: DoubleArray, val g: DoubleArray, val b: DoubleArray)

    /** Per-ROI mean-RGB time series (each R/G/B[] same length as tMs), sorted by time. */
    fun analyze(rois: List<RoiRgbSeries>, tMs: DoubleArray, method: String = "chrom"): RppgResult {
        if (rois.isEmpty() || tMs.size < MIN_FRAMES) return UNAVAILABLE
        val durS = (tMs[tMs.size - 1] - tMs[0]) / 1000.0
        if (durS < MIN_SECONDS) return UNAVAILABLE
        /**
         * 301 frames over 10 s gives 30 fps; this only gates input, since analyzeRoi always
         * resamples at 30 Hz.
         */
        val fpsEst = (tMs.size - 1) / maxOf(1e-6, durS)
        if (fpsEst < MIN_FPS) return UNAVAILABLE

        /**
         * ROIs whose channel lengths differ from tMs are dropped silently.
         */
        val rs = rois.filter { r ->
            r.r.size == tMs.size && r.g.size == tMs.size && r.b.size == tMs.size && !exposureBad(r)
        }
        if (rs.isEmpty()) return UNAVAILABLE

        /**
         * Drops the ZERO results, whose power is 0.
         */
        val perRoi = rs.map { analyzeRoi(it, tMs, method) }.filter { it.power > 0.0 }
        if (perRoi.isEmpty()) return UNAVAILABLE

        val hrArr = perRoi.map { it.hrBpm }.toDoubleArray()
        val snrArr = perRoi.map { it.snr }.toDoubleArray()
        val hr = hrArr.median()
        val snr = snrArr.median()
        /**
         * More than 12 bpm spread across ROIs voids hrValid; at 6 bpm bins that is two bins.
         */
        val hrRange = (hrArr.maxOrNull() ?: 0.0) - (hrArr.minOrNull() ?: 0.0)

        // Phase coherence: 1 when all ROIs agree on the cardiac phase, ~0 for incoherent
        // signals.
        var zr = 0.0
        var zi = 0.0
        var wsum = 0.0
        for (p in perRoi) {
            // sqrt(power) weights each phase by its amplitude.
            val w = sqrt(p.power)
            zr += cos(p.phase) * w
            zi += sin(p.phase) * w
            wsum += w
        }
        /**
         * A single ROI always scores exactly 1 here, so with one ROI replayHint is never set and
         * pulsePresent follows hrValid alone (0.3 + 0.2 = 0.5 >= 0.45).
         */
        val phaseCoherence = if (wsum > 0.0) hypot(zr, zi) / wsum else 0.0

        val hrValid = hr in HR_MIN..HR_MAX && hrRange <= 12.0

        // Pulse confidence — weighted sum of terms in 0..1, clamped to [0,1].
        val pulseConf = maxOf(
            0.0,
            minOf(
                1.0,
                0.5 * normSnr(snr) + // periodic heart line present
                    0.30 * phaseCoherence + // ROIs share one cardiac phase
                    0.20 * (if (hrValid) 1.0 else 0.0), // HR in physiological band + stable
            ),
        )

        /**
         * Without hrValid pulsePresent is false whatever the confidence.
         */
        val pulsePresent = pulseConf >= PULSE_PRESENT_CONF && hrValid
        return RppgResult(
            pulsePresent = pulsePresent,
            bpm = if (hrValid) rppgRound(hr) else 0,
            snr = snr,
            phaseCoherence = phaseCoherence,
            pulseConf = pulseConf,
            replayHint = snr < SNR_FLOOR && phaseCoherence < PHASE_FLOOR,
            analyzed = true,
        )
    }
}
