package com.veltezo.apptest

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint

/** Test frames: a portrait frame with one face-coloured oval on a plain background. */
object Frames {
    private const val BG = 0xFF14283C.toInt()

    /** An oval [widthFrac] of the frame wide; a turned face fills out one half ([side] -1 left, 1 right). */
    fun face(widthFrac: Float = 0.5f, side: Int = 0): Bitmap {
        val w = 360; val h = 640
        val bmp = blank()
        val c = Canvas(bmp)
        val fw = w * widthFrac; val fh = fw * 1.3f
        val p = Paint().apply { color = Color.rgb(224, 172, 140) }
        c.drawOval(w / 2f - fw / 2, h / 2f - fh / 2, w / 2f + fw / 2, h / 2f + fh / 2, p)
        if (side != 0) c.drawRect(w / 2f + minOf(0, side) * fw / 2, h / 2f - fh / 2, w / 2f + maxOf(0, side) * fw / 2, h / 2f + fh / 2, p)
        return bmp
    }

    fun blank(): Bitmap = Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888).apply { eraseColor(BG) }
}
