package com.veltezo.capturecore

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.SystemClock
import android.view.Choreographer
import android.view.View
import android.view.Window

/**
 * Controller that paints the screen with a random sequence of white and color frames
 * for the Active Light check.
 *
 * ## How it works
 * - Each frame, `screenRgbAt(t)` is queried from the ALCue schedule; the result is
 *   written to the overlay `View`'s `backgroundColor`.
 * - `expectedRgbAt(t)` gives the screen color expected at any moment of the schedule.
 *
 * ## Optional torch modulation
 * If `torch = true` is passed, the torch is also ON/OFF modulated according to the cue.
 *
 * ## Optional backlight modulation (screen backlight)
 *   When `window` is given, the screen backlight is switched OFF/ON at each pulse
 *   transition via screenBrightness. These transitions are kept in `backlightLog`.
 *
 * Usage:
 * ```
 * val ctrl = ActiveFlashController(ctx, overlay, window)
 * ctrl.start(totalMs = 6500.0, torch = true)
 * // ... analyze expectedRgbAt(t) per frame ...
 *   // (optionally backlightLog)
 * ctrl.stop()   // overlay transparent, brightness restored
 * ```
 */
class ActiveFlashController(
    private val context: Context,
    private val overlayView: View,
    private val window: Window? = null,
) {

    companion object {
        /**
         * Minimum dwell of 333 ms is one third of a second, matching MAX_FLASH_HZ of 3.
         */
        const val MIN_DWELL_MS: Double = 333.0
        const val MAX_FLASH_HZ: Double = 3.0

        /** Overlay alpha */
        const val OVERLAY_ALPHA: Float = 0.55f
    }

    /**
     * getInstance binds to the calling thread's Looper, so construct this on a Looper thread;
     * frame callbacks run there.
     */
    private val choreographer: Choreographer = Choreographer.getInstance()
    private val cameraManager: CameraManager? =
        context.getSystemService(Context.CAMERA_SERVICE) as? CameraManager

    @Volatile private var running = false
    @Volatile private var t0Ms: Long = 0L
    private var cues: List<ALCue> = emptyList()

    private var torchEnabled = false
    private var torchCameraId: String? = null
    private var torchOn = false

    @Volatile private var blOn = false
    private var savedBrightness: Float = -1.0f
    private val backlightLog = mutableListOf<DoubleArray>()   // [tMs, stateAsDouble(0/1)]

    // Choreographer frame callback — overlay update at display refresh rate.
    private val frameCallback = object : Choreographer.FrameCallback {
        override fun doFrame(frameTimeNanos: Long) {
            // A callback already dispatched after stop() returns without repainting or reposting.
            if (!running) return
            // Monotonic ms since start, on the same time base as the cue tMs values.
            val tNow = (SystemClock.elapsedRealtime() - t0Ms).toDouble()
            val rgb = ActiveLightCue.screenRgbAt(cues, tNow)
            applyRgb(rgb)
            modulateBacklight(rgb, tNow)
            // Choreographer callbacks fire once, so the callback re-posts itself each frame.
            choreographer.postFrameCallback(this)
        }
    }

    fun t0(): Long = t0Ms

    /**
     * Start the challenge.
     */
    fun start(totalMs: Double, torch: Boolean = false) {
        cues = ActiveLightCue.makeChallenge(totalMs = totalMs, minDwellMs = MIN_DWELL_MS)
        t0Ms = SystemClock.elapsedRealtime()
        running = true
        torchEnabled = torch

        window?.let { win ->
            savedBrightness = win.attributes.screenBrightness
            // Matches the brightness of 0 set below, so the first lit cue logs an ON transition.
            blOn = false
            backlightLog.clear()
            // Window attributes take effect only when reassigned to the window.
            val lp = win.attributes
            lp.screenBrightness = 0f              // backlight OFF
            win.attributes = lp
        }

        if (torch) setupTorch()
        choreographer.postFrameCallback(frameCallback)
    }

    /** Stop the challenge, clear the overlay, restore brightness if a window is set */
    fun stop() {
        running = false
        choreographer.removeFrameCallback(frameCallback)
        overlayView.setBackgroundColor(android.graphics.Color.TRANSPARENT)
        restoreBrightness()
        // The torch is touched only if modulation was requested in start().
        if (torchEnabled) torchOff()
    }

    /** Screen RGB expected at a given time. */
    fun expectedRgbAt(tMs: Double): FloatArray = ActiveLightCue.screenRgbAt(cues, tMs)

    /** Returns the current color+time schedule. */
    fun schedule(): List<ALCue> = cues

    // ---- torch sync (optional) ----
    private fun applyRgb(rgb: FloatArray) {
        val argb = floatRgbToArgb(rgb, OVERLAY_ALPHA)
        overlayView.setBackgroundColor(argb)

        // If torch modulation is on, turn the torch ON when the cue luminance is ≥ 0.9
        if (torchEnabled) {
            // Rec.709 luma. Green-white (0.8, 1, 0.85) gives about 0.946, so the torch turns on;
            // white at level 0.80 gives about 0.78, so it stays off.
            val lum = 0.2126f * rgb[0] + 0.7152f * rgb[1] + 0.0722f * rgb[2]
            val torchState = lum >= 0.9f
            // setTorchMode is called only on a state change, not every frame.
            if (torchState != torchOn) {
                torchOn = torchState
                torchCameraId?.let {
                    // Failures are ignored and torchOn is already updated, so there is no retry
                    // until the state flips again.
                    runCatching { cameraManager?.setTorchMode(it, torchOn) }
                }
            }
        }
    }

    private fun setupTorch() {
        val mgr = cameraManager ?: return
        torchCameraId = runCatching {
            // Picks the first camera reporting a flash unit; if there is none or a lookup fails,
            // the id stays null and torch calls are skipped.
            mgr.cameraIdList.firstOrNull { id ->
                val chars = mgr.getCameraCharacteristics(id)
                chars.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true
            }
        }.getOrNull()
    }

    private fun torchOff() {
        torchCameraId?.let {
            runCatching { cameraManager?.setTorchMode(it, false) }
        }
        torchOn = false
    }

    // ---- active backlight (active light, backlight profile) ----
    /**
     * Turns `screenBrightness` fully ON when the cue luminance exceeds 0.02 and OFF otherwise,
     * logging each transition.
     */
    private fun modulateBacklight(rgb: FloatArray, tMs: Double) {
        val lum = 0.2126f * rgb[0] + 0.7152f * rgb[1] + 0.0722f * rgb[2]
        // Every cue color exceeds 0.02, so the backlight goes off only in the black gaps between
        // cues.
        val newState = lum > 0.02f
        if (newState == blOn) return
        blOn = newState
        val win = window ?: return
        val lp = win.attributes
        lp.screenBrightness = if (newState) 1.0f else 0.0f
        win.attributes = lp
        backlightLog.add(doubleArrayOf(tMs, if (newState) 1.0 else 0.0))
    }

    /** Backlight ON/OFF transition log: [[tMs, 1.0/0.0], ...] */
    fun backlightLog(): List<DoubleArray> = backlightLog

    private fun restoreBrightness() {
        val win = window ?: return
        val lp = win.attributes
        lp.screenBrightness = savedBrightness   // -1 = system default
        win.attributes = lp
    }

    private fun floatRgbToArgb(rgb: FloatArray, alpha: Float): Int {
        // For example, alpha 0.55 gives 140.
        val a = (alpha * 255).toInt().coerceIn(0, 255)
        val r = (rgb[0] * 255).toInt().coerceIn(0, 255)
        val g = (rgb[1] * 255).toInt().coerceIn(0, 255)
        val b = (rgb[2] * 255).toInt().coerceIn(0, 255)
        return (a shl 24) or (r shl 16) or (g shl 8) or b
    }
}
