package com.veltezo.apptest

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Looper
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.time.Duration

/** Test frames and clock: a portrait frame with one face-coloured oval, and stepping every looper. */
object Frames {
    /** An oval [widthFrac] of the frame wide; [lean] moves a darker nose blob off the face's centre line. */
    fun face(widthFrac: Float = 0.5f, lean: Float = 0f, bg: Int = Color.rgb(20, 40, 60)): Bitmap {
        val w = 360; val h = 640
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        c.drawColor(bg)
        val fw = w * widthFrac; val fh = fw * 1.3f
        val p = Paint().apply { color = Color.rgb(224, 172, 140) }
        c.drawOval(w / 2f - fw / 2, h / 2f - fh / 2, w / 2f + fw / 2, h / 2f + fh / 2, p)
        p.color = Color.rgb(150, 100, 80)
        val nx = w / 2f + lean * fw / 2
        c.drawOval(nx - fw * 0.2f, h / 2f - fh * 0.2f, nx + fw * 0.2f, h / 2f + fh * 0.2f, p)
        return bmp
    }

    fun blank(): Bitmap = Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(20, 40, 60)) }

    /** Advances the clock in display frames, letting the camera thread finish each step's work. */
    fun step(ms: Long) {
        var left = ms
        while (left > 0) {
            val d = minOf(16L, left)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(d))
            for (l in ShadowLooper.getAllLoopers()) if (l != Looper.getMainLooper()) shadowOf(l).idle()
            left -= d
        }
        shadowOf(Looper.getMainLooper()).idle()
    }
}
