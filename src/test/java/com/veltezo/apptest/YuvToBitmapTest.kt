/*
 * Checks YuvToBitmap.convert on tiny hand-built YUV_420_888 images, with separate chroma planes
 * and with an interleaved layout. It covers colour conversion, rotation, and null on unusable
 * input.
 */
package com.veltezo.apptest

import android.graphics.Color
import android.graphics.ImageFormat
import android.media.Image
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.nio.ByteBuffer

@RunWith(RobolectricTestRunner::class)
class YuvToBitmapTest {
    /**
     * Each plane wraps a fixed byte array and reports the row and pixel strides it was given.
     */
    private class Plane(private val bytes: ByteArray, private val row: Int, private val pixel: Int) : Image.Plane() {
        override fun getRowStride() = row
        override fun getPixelStride() = pixel
        override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(bytes)
    }

    /**
     * Implements only what the converter can ask of an Image; close does nothing because there is
     * no buffer to free.
     */
    private class Yuv(private val w: Int, private val h: Int, private val planes: Array<Image.Plane>) : Image() {
        override fun getFormat() = ImageFormat.YUV_420_888
        override fun getWidth() = w
        override fun getHeight() = h
        override fun getTimestamp() = 0L
        override fun getTransform() = 0
        override fun getScalingMode() = 0
        override fun getPlanes() = planes
        override fun close() {}
    }

    /** 4x2 frame: Y 100 everywhere; the left chroma column is neutral, the right one red (V 228). */
    private fun image(interleaved: Boolean): Image {
        // A 4x2 image has 2x1 chroma, so each chroma plane holds two samples, one per pair of
        // columns.
        val y = Plane(ByteArray(8) { 100 }, 4, 1)
        if (!interleaved) return Yuv(4, 2, arrayOf(y, Plane(byteArrayOf(128.toByte(), 128.toByte()), 2, 1),
            Plane(byteArrayOf(128.toByte(), 228.toByte()), 2, 1)))
        // Semi-planar V,U,V,U (as NV21): the U plane starts one byte after V, pixel stride 2.
        val vu = byteArrayOf(128.toByte(), 128.toByte(), 228.toByte(), 128.toByte())
        // With pixel stride 2, U reads bytes 0 and 2 of 128, 228, 128, giving 128 and 128. V reads
        // 128, 128, 228 and gives 128 and 228, the same as the planar case.
        return Yuv(4, 2, arrayOf(y, Plane(vu.copyOfRange(1, 4), 4, 2), Plane(vu.copyOfRange(0, 3), 4, 2)))
    }

    @Test fun convertsBt601AndRotates() {
        for (interleaved in listOf(false, true)) {
            val bmp = YuvToBitmap.convert(image(interleaved), 0)!!
            // Neutral chroma leaves a grey equal to the luma, 100.
            assertEquals(Color.rgb(100, 100, 100), bmp.getPixel(0, 0))
            // With V at 228, R = 100 + 1.402 × 100 ≈ 240, G = 100 − 0.714 × 100 ≈ 29, and B stays
            // 100.
            assertEquals(Color.rgb(240, 29, 100), bmp.getPixel(3, 1))
        }
        val turned = YuvToBitmap.convert(image(false), 90)!!
        // A 90 degree turn swaps width and height.
        assertEquals(2, turned.width)
        assertEquals(4, turned.height)
        // A quarter turn clockwise takes the bottom-right pixel to the bottom-left.
        assertEquals(Color.rgb(240, 29, 100), turned.getPixel(0, 3))
    }

    @Test fun emptyOrUnreadableImagesGiveNull() {
        // A zero width and a frame with no planes both give null instead of throwing.
        assertNull(YuvToBitmap.convert(Yuv(0, 2, arrayOf()), 0))
        assertNull(YuvToBitmap.convert(Yuv(4, 2, arrayOf()), 0))
    }
}
