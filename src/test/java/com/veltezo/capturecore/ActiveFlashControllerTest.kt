/*
 * ActiveLightCue.makeChallenge builds the timed colour schedule, and ActiveFlashController plays
 * it on an overlay view, the window brightness and the camera torch. The second test steps the
 * clock in 16 ms frames and compares each output to expectedRgbAt for the time elapsed since t0.
 * It then checks the backlight log and that stop restores all three outputs.
 */
package com.veltezo.capturecore

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.SystemClock
import android.view.View
import com.veltezo.stubs.Host
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowChoreographer

@RunWith(RobolectricTestRunner::class)
class ActiveFlashControllerTest {
    /**
     * These are the Rec. 709 luma weights; the torch is expected to be on exactly when a colour's
     * luma reaches 0.9.
     */
    private fun lum(c: FloatArray) = 0.2126f * c[0] + 0.7152f * c[1] + 0.0722f * c[2]

    @Test fun challengeIsSixColourGroupsWithGaps() {
        val cues = ActiveLightCue.makeChallenge(6500.0, ActiveFlashController.MIN_DWELL_MS)
        assertTrue(cues.size >= 9)
        // Every cue starts inside the 6500 ms window and lasts at least 333 ms and less than 453
        // ms.
        assertTrue(cues.all { it.tMs < 6500 && it.durationMs >= 333 && it.durationMs < 453 })
        // The dark gap between one cue's end and the next cue's start is 200 to 260 ms.
        for ((a, b) in cues.zipWithNext()) assertTrue(b.tMs - (a.tMs + a.durationMs) in 200.0..260.0)
        assertEquals(6, cues.take(6).map { it.rgb.toList() }.toSet().size)
        val c = cues[1]
        // Inside a cue, screenRgbAt gives the cue's colour; just past its end it gives black.
        assertArrayEquals(c.rgb, ActiveLightCue.screenRgbAt(cues, c.tMs + 1), 0f)
        assertArrayEquals(floatArrayOf(0f, 0f, 0f), ActiveLightCue.screenRgbAt(cues, c.tMs + c.durationMs + 1), 0f)
        assertTrue(ActiveLightCue.makeChallenge(0.0).isEmpty())
    }

    @Test fun overlayBacklightAndTorchFollowTheSchedule() {
        val ch = ShadowCameraCharacteristics.newCameraCharacteristics()
        // Reporting a flash unit lets the controller use the torch on camera 0, which starts off.
        shadowOf(ch).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val cm = activity.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        shadowOf(cm).addCamera("0", ch)
        cm.setTorchMode("0", false)
        val overlay = View(activity).also { activity.setContentView(it) }
        ShadowChoreographer.setPaused(true)
        val ctrl = ActiveFlashController(activity, overlay, activity.window)
        ctrl.start(2500.0, torch = true)
        // Right after start the window brightness is 0.
        assertEquals(0f, activity.window.attributes.screenBrightness)
        var sawTorch = false
        // 180 steps of 16 ms cover 2880 ms, which runs past the 2500 ms schedule.
        repeat(180) {
            Host.step(16)
            val rgb = ctrl.expectedRgbAt((SystemClock.elapsedRealtime() - ctrl.t0()).toDouble())
            // The overlay shows the expected colour scaled to 0..255 at alpha 140.
            val argb = Color.argb(140, (rgb[0] * 255).toInt(), (rgb[1] * 255).toInt(), (rgb[2] * 255).toInt())
            assertEquals(argb, (overlay.background as ColorDrawable).color)
            assertEquals(lum(rgb) >= 0.9f, shadowOf(cm).getTorchMode("0") == true)
            sawTorch = sawTorch || lum(rgb) >= 0.9f
        }
        val log = ctrl.backlightLog()
        assertTrue(log.size >= 4)
        // Each entry is a time, then a level; the levels alternate 1 and 0 from the first entry,
        // which lands within 20 ms of the first cue.
        log.forEachIndexed { i, e -> assertEquals(if (i % 2 == 0) 1.0 else 0.0, e[1], 0.0) }
        assertEquals(ctrl.schedule()[0].tMs, log[0][0], 20.0)
        ctrl.stop()
        assertEquals(Color.TRANSPARENT, (overlay.background as ColorDrawable).color)
        // Stop clears the overlay, sets brightness to -1 (the platform's no-override value) and
        // turns the torch off.
        assertEquals(-1f, activity.window.attributes.screenBrightness)
        assertFalse(shadowOf(cm).getTorchMode("0") == true)
        // The schedule may hold no cue bright enough inside the window, and in that case seeing no
        // torch is allowed.
        assertTrue(sawTorch || ctrl.schedule().none { lum(it.rgb) >= 0.9f && it.tMs < 2500 })
    }
}
