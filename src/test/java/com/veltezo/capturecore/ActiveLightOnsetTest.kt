/*
 * Checks ActiveLightOnset.analyze on synthetic 30 fps traces. In them four screen flashes each
 * stay lit for 400 ms, and four face regions each brighten by their own gain while the screen is
 * lit.
 */
package com.veltezo.capturecore

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ActiveLightOnsetTest {
    private val n = 180
    /**
     * 180 frames at 30 fps span 0 to about 5967 ms.
     */
    private val tMs = DoubleArray(n) { it * 1000.0 / 30 }
    private val onsets = doubleArrayOf(500.0, 1500.0, 2500.0, 3500.0)
    private fun lit(t: Double) = onsets.any { t >= it && t < it + 400 }
    private val expected = DoubleArray(n * 3) { if (lit(tMs[it / 3])) 1.0 else 0.0 }

    /** Four regions, region-major; each brightens by its gain while the screen is lit. */
    private fun regions(vararg gain: Double) =
        DoubleArray(gain.size * n * 3) { i -> 0.4 + gain[i / (n * 3)] * (if (lit(tMs[i % (n * 3) / 3])) 1.0 else 0.0) }

    @Test fun faceLitByTheFlashResponds() {
        val r = ActiveLightOnset.analyze(expected, regions(0.8, 0.6, 0.6, 0.5), tMs, n, 4, onsets, 120.0)
        assertTrue(r.valid)
        assertEquals(4, r.nOnsetsUsed)
        // All four regions respond to every flash, which gives a response of 1.
        assertEquals(1.0, r.onsetResponse, 1e-6)
        assertTrue(r.noseDominant)
        assertTrue(r.spatial3D > 0.1)
    }

    @Test fun replayThatIgnoresTheFlashDoesNot() {
        // With no gain the data is still valid, because enough onsets fall inside the recording;
        // only the response drops to 0.
        val r = ActiveLightOnset.analyze(expected, regions(0.0, 0.0, 0.0, 0.0), tMs, n, 4, onsets, 120.0)
        assertTrue(r.valid)
        assertEquals(0.0, r.onsetResponse, 1e-9)
        // A nose weaker than a cheek loses the vote.
        assertFalse(ActiveLightOnset.analyze(expected, regions(0.2, 0.5, 0.4, 0.3), tMs, n, 4, onsets, 120.0).noseDominant)
    }

    @Test fun onsetsOutsideTheRecordingDoNotCount() {
        val late = doubleArrayOf(500.0, 1500.0, 9000.0, 9500.0)
        // The onsets at 9000 and 9500 ms lie past the last frame, which leaves two usable onsets,
        // too few to be valid.
        val r = ActiveLightOnset.analyze(expected, regions(0.6, 0.4, 0.4, 0.3), tMs, n, 4, late, 120.0)
        assertEquals(2, r.nOnsetsUsed)
        assertFalse(r.valid)
        // One frame and one region are not enough either.
        assertFalse(ActiveLightOnset.analyze(expected, regions(0.6), tMs, 1, 1, onsets, 120.0).valid)
    }
}
