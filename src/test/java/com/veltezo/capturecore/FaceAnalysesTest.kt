/*
 * Checks EarMar blink and mouth scoring and ParallaxYaw depth-from-turn on landmark sequences
 * built by Faces.face and Faces.sample. Frames are about 33 ms apart, or 100 ms apart for head
 * turns.
 */
package com.veltezo.capturecore

import com.veltezo.capturecore.Faces.face
import com.veltezo.capturecore.Faces.sample
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** EarMar and ParallaxYaw on landmark sequences. */
class FaceAnalysesTest {
    private fun frames(vararg lms: List<Lm>) = lms.mapIndexed { i, lm -> sample(i * 33.3, lm) }

    @Test fun earMarCountsACompletedBlink() {
        val open = face(); val shut = face(eyeOpen = 0.2)
        // The eyes close for two frames and reopen, which counts as one finished blink.
        val r = EarMar.analyze(frames(open, open, shut, shut, open, open))
        assertEquals(1, r.blinkCount)
        assertTrue(r.dynamics >= 0.5)
        // A dip still open at the last frame is not a blink.
        assertEquals(0, EarMar.analyze(frames(open, open, shut)).blinkCount)
    }

    @Test fun earMarScoresMouthMovementAndNeedsThreeFullFrames() {
        // The mouth alternates between 0 and 0.3 open while the eyes stay open, so the variance
        // rises but no blink is counted.
        val r = EarMar.analyze(frames(face(mouthOpen = 0.0), face(mouthOpen = 0.3), face(mouthOpen = 0.0), face(mouthOpen = 0.3)))
        assertEquals(0, r.blinkCount)
        assertTrue(r.marVariance > 0.002)
        // Frames with too few landmarks are dropped, leaving fewer than three.
        assertEquals(EarMarResult(0, 0.0, 0.0), EarMar.analyze(frames(face(), face(), face().take(400))))
    }

    /**
     * Yaw runs from -30 to 30 degrees in 6 degree steps, giving eleven frames that span 60
     * degrees; a depth of 0.0 gives the flat face.
     */
    private fun turn(depth: Double) = (-30..30 step 6).mapIndexed { i, yaw -> sample(i * 100.0, face(yaw.toDouble(), depth)) }

    @Test fun parallaxTellsAFaceWithDepthFromAFlatOne() {
        val live = ParallaxYaw.analyze(turn(1.0))
        assertFalse(live.insufficientData)
        assertTrue(live.yawSpanDeg >= 25)
        assertTrue(live.depthSpread >= 0.05)
        assertFalse(live.isPlane)
        val flat = ParallaxYaw.analyze(turn(0.0))
        assertFalse(flat.insufficientData)
        assertTrue(flat.isPlane)
        assertTrue(flat.depthSpread < live.depthSpread)
    }

    @Test fun parallaxNeedsFramesAndYawSpan() {
        // The first four frames turn only from -30 to -12 degrees.
        assertTrue(ParallaxYaw.analyze(turn(1.0).take(4)).insufficientData)
        // A fixed yaw of 2 degrees never spans 25 degrees, so the result is insufficient and
        // iedCosCorr stays null.
        val still = ParallaxYaw.analyze((0 until 10).map { sample(it * 33.3, face(2.0)) })
        assertTrue(still.insufficientData)
        assertTrue(still.yawSpanDeg < 25)
        assertNull(still.iedCosCorr)
    }

    @Test fun yawDegReadsTheTurnAndNeedsTheFullMesh() {
        assertEquals(0.0, ParallaxYaw.yawDeg(face()), 1e-3)
        // A face turned to positive yaw reads as a negative yawDeg, and the reverse also holds.
        assertTrue(ParallaxYaw.yawDeg(face(20.0)) < -10)
        assertTrue(ParallaxYaw.yawDeg(face(-20.0)) > 10)
        // A mesh cut to 477 landmarks is not read, and yawDeg gives 0.
        assertEquals(0.0, ParallaxYaw.yawDeg(face(20.0).take(477)), 0.0)
    }
}
