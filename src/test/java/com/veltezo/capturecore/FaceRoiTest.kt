/*
 * Checks on a drawn frame that FaceRoi regions read skin or forehead, and that faceCrop pads a box
 * but refuses a tiny one.
 */
package com.veltezo.capturecore

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FaceRoiTest {
    /** 200x200 frame: face box x 60..140, y 40..160, skin below a blue forehead band (y 40..64). */
    private val frame = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888).also {
        val c = Canvas(it)
        c.drawColor(Color.BLACK)
        c.drawRect(60f, 40f, 140f, 160f, Paint().apply { color = Color.rgb(204, 153, 102) })
        c.drawRect(60f, 40f, 140f, 64f, Paint().apply { color = Color.rgb(0, 0, 255) })
    }
    /**
     * Corners (0.3, 0.2) and (0.7, 0.8) on 200 pixels give x 60..140 and y 40..160, the painted
     * face.
     */
    private val box = listOf(Lm(0.3f, 0.2f, 0f), Lm(0.7f, 0.8f, 0f), Lm(0.5f, 0.5f, 0f))
    /**
     * The skin colour over 255: 204, 153 and 102 become 0.8, 0.6 and 0.4.
     */
    private val skin = floatArrayOf(0.8f, 0.6f, 0.4f)

    /** The forehead region reaches two rows past the band. */
    private fun assertForehead(rgb: FloatArray) = assertTrue(rgb[2] > 0.9f && rgb[0] < 0.1f)

    @Test fun regionsReadTheirPartOfTheFace() {
        // The mean equals pure skin within 1e-3, so this region takes in none of the blue band.
        assertArrayEquals(skin, FaceRoi.roiMeanRgb(frame, box), 1e-3f)
        val multi = FaceRoi.roiMeanRgbMulti(frame, box)
        assertForehead(multi[0])
        assertArrayEquals(skin, multi[1], 1e-3f)
        assertArrayEquals(skin, multi[2], 1e-3f)
        val onset = FaceRoi.roiMeanRgbOnset(frame, box)
        assertEquals(4, onset.size)
        assertArrayEquals(skin, onset[0], 1e-3f)
        assertForehead(onset[3])
    }

    @Test fun faceCropPadsTheBoxAndRefusesATinyOne() {
        val crop = FaceRoi.faceCrop(frame, box)!!
        // The 80 x 120 box grows 1.3 times in each dimension, to 104 x 156.
        assertEquals(104, crop.width)
        assertEquals(156, crop.height)
        // Points 0.01 apart make a 2 x 2 pixel box, which gives null.
        assertNull(FaceRoi.faceCrop(frame, listOf(Lm(0.5f, 0.5f, 0f), Lm(0.51f, 0.51f, 0f))))
    }
}
