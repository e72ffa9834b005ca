/*
 * Runs Rppg.analyze on synthetic ROI colour series and checks that it finds a shared pulse, finds
 * none in noise and refuses unusable input.
 */
package com.veltezo.capturecore

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Random
import kotlin.math.PI
import kotlin.math.sin

class RppgTest {
    private val n = 301
    /**
     * 301 stamps 1000/30 ms apart run from 0 to 10000 ms, which is 10 s at 30 fps.
     */
    private val tMs = DoubleArray(n) { it * 1000.0 / 30 }

    /** Skin-like ROI means; [pulse] is the blood-volume wave (green strongest), plus seeded noise. */
    private fun roi(seed: Long, pulse: (Double) -> Double, noise: Double = 0.0005): Rppg.RoiRgbSeries {
        val rnd = Random(seed)
        fun ch(base: Double, k: Double) = DoubleArray(n) { base + k * pulse(tMs[it] / 1000) + noise * rnd.nextGaussian() }
        // Green swings 0.004 per unit of pulse, twice red's 0.002 and four times blue's 0.001.
        return Rppg.RoiRgbSeries(ch(0.60, 0.002), ch(0.45, 0.004), ch(0.35, 0.001))
    }

    @Test fun findsThePulseSharedByTheRois() {
        // 1.2 cycles per second times 60 gives the 72 bpm expected below.
        val beat = { t: Double -> sin(2 * PI * 1.2 * t) }
        val r = Rppg.analyze((1L..3L).map { roi(it, beat) }, tMs)
        assertTrue(r.analyzed)
        assertTrue(r.pulsePresent)
        assertEquals(72, r.bpm)
        assertTrue(r.phaseCoherence > 0.9)
        assertFalse(r.replayHint)
    }

    @Test fun noiseHasNoPulse() {
        // The noise is eight times the default 0.0005, and there is no wave.
        val r = Rppg.analyze((1L..3L).map { roi(it, { 0.0 }, noise = 0.004) }, tMs)
        assertTrue(r.analyzed)
        assertFalse(r.pulsePresent)
        assertEquals(0, r.bpm)
    }

    @Test fun unusableInputIsNotAnalyzed() {
        val beat = { t: Double -> sin(2 * PI * 1.2 * t) }
        // Too few frames, then too short, then too slow a frame rate.
        assertFalse(Rppg.analyze(listOf(roi(1, beat)), tMs.copyOf(59)).analyzed)
        // At 10 ms apart, 301 frames span only 3000 ms.
        assertFalse(Rppg.analyze(listOf(roi(1, beat)), DoubleArray(n) { it * 10.0 }).analyzed)
        // This is 10 fps, though it spans 30 s.
        assertFalse(Rppg.analyze(listOf(roi(1, beat)), DoubleArray(n) { it * 100.0 }).analyzed)
        // Clipped ROIs and ROIs whose length differs from the timeline are dropped.
        val clipped = Rppg.RoiRgbSeries(DoubleArray(n) { 0.99 }, DoubleArray(n) { 0.99 }, DoubleArray(n) { 0.99 })
        val short = roi(2, beat).let { Rppg.RoiRgbSeries(it.r.copyOf(n - 1), it.g, it.b) }
        // With both ROIs dropped nothing is left, and the result equals UNAVAILABLE.
        assertEquals(Rppg.UNAVAILABLE, Rppg.analyze(listOf(clipped, short), tMs))
    }
}
