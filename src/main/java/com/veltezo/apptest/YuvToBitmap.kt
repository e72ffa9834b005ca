/*
 * Converts a camera Image in YUV 4:2:0 layout into an ARGB_8888 Bitmap on the CPU and can rotate
 * the result. convert checks the size and fills a w*h int array through yuv420ToArgb. It then
 * wraps that array in a bitmap and, when the rotation is not a multiple of 360, swaps in a rotated
 * copy. Any exception is logged and turned into null.
 */
package com.veltezo.apptest

import android.graphics.Bitmap
import android.graphics.Matrix
import android.media.Image
import android.util.Log

/**
 * Preview stream Image (YUV_420_888) → ARGB Bitmap conversion on the CPU.
 */
object YuvToBitmap {

    /**
     * Convert an ImageAnalysis frame to a Bitmap and rotate it by the given rotation value.
     * Returns null if the image is empty or the conversion fails.
     */
    fun convert(image: Image, rotationDegrees: Int): Bitmap? {
        return try {
            val w = image.width
            val h = image.height
            // Zero or negative dimensions return null before any array is allocated.
            if (w <= 0 || h <= 0) return null

            val argb = IntArray(w * h)
            yuv420ToArgb(image, w, h, argb)

            var bmp = Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888)
            // For example, 450 gives 450 % 360 = 90, so the bitmap turns 90° and its width and
            // height swap; 0 and 360 skip rotation.
            if (rotationDegrees % 360 != 0) {
                val m = Matrix().apply { postRotate(rotationDegrees.toFloat() % 360f) }
                val rotated = Bitmap.createBitmap(bmp, 0, 0, w, h, m, true)
                // createBitmap can hand back the source itself when no new bitmap is needed, so
                // the source is recycled only when a different bitmap came back.
                if (rotated !== bmp) bmp.recycle()
                bmp = rotated
            }
            bmp
        } catch (e: Exception) {
            Log.w("AppTest", "yuv->bmp fail: ${e.message}")
            null
        }
    }

    // Fixed-point (16-bit) BT.601 YUV->RGB conversion; plane indices are clamped to the buffer end.
    private fun yuv420ToArgb(image: Image, w: Int, h: Int, out: IntArray) {
        val yPlane = image.planes[0]; val uPlane = image.planes[1]; val vPlane = image.planes[2]
        // Reads each plane's remaining bytes into a heap array, which advances that plane buffer's
        // position.
        val yBuf = ByteArray(yPlane.buffer.remaining()).also { yPlane.buffer.get(it) }
        val uBuf = ByteArray(uPlane.buffer.remaining()).also { uPlane.buffer.get(it) }
        val vBuf = ByteArray(vPlane.buffer.remaining()).also { vPlane.buffer.get(it) }
        val yRowStride = yPlane.rowStride
        val uRowStride = uPlane.rowStride; val uPix = uPlane.pixelStride
        val vRowStride = vPlane.rowStride; val vPix = vPlane.pixelStride
        // These are the last valid indices; reads are clamped to them when row padding pushes a
        // computed index past the end of a plane.
        val uLast = uBuf.size - 1; val vLast = vBuf.size - 1; val yLast = yBuf.size - 1
        var o = 0
        for (y in 0 until h) {
            val yBase = y * yRowStride
            // Chroma is halved in both directions; for example, pixel (5,3) reads chroma row 1 and
            // column 2.
            val uvRow = (y shr 1)
            val uBase = uvRow * uRowStride
            val vBase = uvRow * vRowStride
            for (x in 0 until w) {
                // Luma is indexed with x directly, so this assumes a luma pixel stride of 1.
                val yi = yBase + x
                val Y = yBuf[if (yi > yLast) yLast else yi].toInt() and 0xFF
                val uvCol = (x shr 1)
                // pixelStride lets one formula serve both planar chroma (stride 1) and interleaved
                // chroma (stride 2).
                val ui = uBase + uvCol * uPix
                val vi = vBase + uvCol * vPix
                val U = (uBuf[if (ui > uLast) uLast else ui].toInt() and 0xFF) - 128
                val V = (vBuf[if (vi > vLast) vLast else vi].toInt() and 0xFF) - 128
                // The BT.601 factors are scaled by 65536 (1.402, 0.344, 0.714, 1.772). For
                // example, Y=100 and V=50 give r = 100 + (4594050 shr 16) = 170.
                val r = Y + ((91881 * V) shr 16)
                val g = Y - ((22554 * U + 46802 * V) shr 16)
                val b = Y + ((116130 * U) shr 16)
                // Clamps each channel to 0..255 before packing.
                val r8 = if (r < 0) 0 else if (r > 255) 255 else r
                val g8 = if (g < 0) 0 else if (g > 255) 255 else g
                val b8 = if (b < 0) 0 else if (b > 255) 255 else b
                out[o++] = (0xFF shl 24) or (r8 shl 16) or (g8 shl 8) or b8
            }
        }
    }
}
