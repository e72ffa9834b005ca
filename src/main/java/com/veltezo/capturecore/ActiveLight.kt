/*
 * Checks whether measured frame colors follow the expected screen colors, using the native library
 * active_light. The library is loaded when the object is first used. analyze flattens each frame's
 * expected and measured RGB into parallel arrays and calls nativeVerify with fixed limits. It then
 * reads back correlation and lag.
 */
package com.veltezo.capturecore

object ActiveLight {

    init {
        System.loadLibrary("active_light")
    }

    fun analyze(frames: List<FrameSample>, fps: Float): ActiveLightResult {
        val n = frames.size
        // With fewer than five frames, analyze returns zero correlation, zero lag and a fail
        // without calling native code.
        if (n < 5)
            return ActiveLightResult(0f, 0f, false)

        // Convert FrameSample list to FloatArray[n*3]
        val exp = FloatArray(n * 3)
        // Frame i takes indices 3i..3i+2 as r, g, b.
        val meas = FloatArray(n * 3)
        for (i in 0 until n) {
            val e = frames[i].expectedRgb
            val m = frames[i].measuredRgb
            exp[i * 3 + 0] = e[0]; exp[i * 3 + 1] = e[1]; exp[i * 3 + 2] = e[2]
            meas[i * 3 + 0] = m[0]; meas[i * 3 + 1] = m[1]; meas[i * 3 + 2] = m[2]
        }

        val out = FloatArray(2)
        val pass = nativeVerify(
            exp, meas, n, fps,
            /* lagMaxMs       */ 80,
            /* nccMin         */ 0.5f,
            /* lagThreshMs    */ 80,
            out
        )
        // Native code writes out[0] as the correlation and out[1] as the lag in ms.
        val ncc = out[0]
        val lag = out[1]
        // Native pass plus |lag| bound
        val finalPass = pass == 1 && kotlin.math.abs(lag) <= 80f
        return ActiveLightResult(ncc, lag, finalPass)
    }

    /** Native verification in libactive_light; 1 means pass, writes [ncc, lagMs] into `out`. */
    external fun nativeVerify(
        expected: FloatArray,
        measured: FloatArray,
        n: Int,
        fps: Float,
        lagMaxMs: Int,
        nccMin: Float,
        lagThreshMs: Int,
        out: FloatArray
    ): Int
}
