/*
 * Builds random screen color schedules and finds the color shown at a given time. makeChallenge
 * shuffles groups of six colors with a SecureRandom-backed generator. Each group has three white
 * levels and three tints. Cues with random dwell times and dark gaps are added until totalMs.
 * screenRgbAt scans the cues and returns black for times no cue covers.
 */
package com.veltezo.capturecore

import java.security.SecureRandom
import kotlin.random.Random
import kotlin.random.asKotlinRandom

object ActiveLightCue {

    private val random: Random = SecureRandom().asKotlinRandom()

    private val WHITE = floatArrayOf(1.0f, 0.97f, 0.92f)
    private val WHITE_LEVELS = floatArrayOf(0.35f, 0.55f, 0.80f)
    private val RGB_COLORS = arrayOf(
        floatArrayOf(1.0f, 0.75f, 0.75f),   // red-pink
        floatArrayOf(0.8f, 1.0f, 0.85f),    // green-white
        floatArrayOf(0.75f, 0.85f, 1.0f),   // blue-white
    )

    /**
     * Scales the warm white by the level; for example, 0.55 gives (0.55, 0.5335, 0.506).
     */
    private fun whiteAt(level: Float): FloatArray {
        return floatArrayOf(WHITE[0] * level, WHITE[1] * level, WHITE[2] * level)
    }

    fun makeChallenge(totalMs: Double = 1000.0, minDwellMs: Double = 340.0): List<ALCue> {
        val cues = mutableListOf<ALCue>()
        var t = 0.0
        // Only cue start times are kept below totalMs, so the last cue may run past it and the
        // last group may be cut short.
        while (t < totalMs) {
            val groupColors = mutableListOf<FloatArray>()
            for (level in WHITE_LEVELS) groupColors.add(whiteAt(level))
            for (color in RGB_COLORS) groupColors.add(color)
            groupColors.shuffle(random)

            for (color in groupColors) {
                if (t >= totalMs) break
                // For example, with minDwellMs 333 and draws of 50 and 10, the dwell is 383 and
                // the next cue starts 643 ms later.
                val dwell = minDwellMs + random.nextInt(120)
                cues.add(ALCue(t, color, dwell))
                t += dwell + 200.0 + random.nextInt(60)
            }
        }
        return cues
    }

    fun screenRgbAt(cues: List<ALCue>, tMs: Double): FloatArray {
        var cur = floatArrayOf(0f, 0f, 0f)
        // If cues overlap, the later matching cue wins.
        for (c in cues) {
            if (c.tMs <= tMs && tMs < c.tMs + c.durationMs) cur = c.rgb
        }
        return cur
    }
}
