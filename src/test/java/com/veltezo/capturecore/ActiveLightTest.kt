/*
 * Checks ActiveLight.analyze, which compares the colour shown on screen with the colour measured
 * on the face and reports a correlation and a lag. Frames follow the cue schedule at 30 fps.
 */
package com.veltezo.capturecore

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** ActiveLight through the native libactive_light. */
@RunWith(RobolectricTestRunner::class)
class ActiveLightTest {
    /**
     * 195 frames at 30 fps end near 6467 ms, inside the 6500 ms schedule.
     */
    private val cues = ActiveLightCue.makeChallenge(6500.0, ActiveFlashController.MIN_DWELL_MS)
    private fun screen(i: Int) = ActiveLightCue.screenRgbAt(cues, i * 1000.0 / 30)

    private fun frames(measured: (Int) -> FloatArray) =
        (0 until 195).map { FrameSample(it * 1000.0 / 30, emptyList(), screen(it), measured(it)) }

    @Test fun faceFollowingTheScreenAFrameLatePasses() {
        // The face follows the screen one frame late, 33.3 ms. Scaling by 0.2 and adding 0.3
        // leaves the normalised correlation high.
        val r = ActiveLight.analyze(frames { i -> screen(i - 1).map { 0.3f + 0.2f * it }.toFloatArray() }, 30f)
        assertTrue(r.pass)
        assertTrue(r.ncc > 0.9f)
        assertEquals(33.3f, r.lagMs, 0.1f)
    }

    @Test fun flatOrLateReplayFails() {
        // A constant measured colour has no variance, so the correlation is 0.
        val flat = ActiveLight.analyze(frames { floatArrayOf(0.5f, 0.4f, 0.3f) }, 30f)
        assertFalse(flat.pass)
        assertEquals(0f, flat.ncc, 0f)
        // Eight frames behind is past the lag search: the best in-range match is weak.
        assertFalse(ActiveLight.analyze(frames { i -> screen(i - 8) }, 30f).pass)
        // Four frames give the all-zero, failing result.
        assertEquals(ActiveLightResult(0f, 0f, false), ActiveLight.analyze(frames { screen(it) }.take(4), 30f))
    }
}
