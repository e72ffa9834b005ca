/*
 * Draws face landmarks as an overlay: callers push a landmark list through setLandmarks or empty
 * it with clear, and each call schedules a redraw on the next animation frame. onDraw reads the
 * latest list and draws nothing until it holds at least 468 entries. It then joins the index
 * sequences in CONTOURS with lines and marks every second landmark with a dot. The pose flag only
 * recolors both paints, and the mirror flag flips x at draw time.
 */
package com.veltezo.apptest

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import com.veltezo.capturecore.Lm

/**
 * Vẽ 468 facial landmarks (MediaPipe Face Mesh) lên màn hình: 8 cụm đường nét
 * (oval mặt, 2 mắt, 2 chân mày, môi ngoài/trong, mũi) + điểm chấm thưa.
 */
class LandmarkOverlayView(ctx: Context, attrs: AttributeSet?) : View(ctx, attrs) {
    constructor(ctx: Context) : this(ctx, null)

    /**
     * Volatile so that a list set from another thread is seen by onDraw; the list is replaced
     * whole, not edited in place.
     */
    @Volatile private var lms: List<Lm> = emptyList()
    @Volatile private var mirror = true
    @Volatile private var poseOk = true
    private val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#E038BDF8"); style = Paint.Style.FILL
    }
    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#6038BDF8"); style = Paint.Style.STROKE; strokeWidth = 1.5f
    }

    fun setLandmarks(landmarks: List<Lm>, mirrorX: Boolean = true, poseOk: Boolean = true) {
        this.lms = landmarks; this.mirror = mirrorX
        // Colors are parsed only when the flag flips, not on every frame; the E0 and 60 prefixes
        // keep the dots more opaque than the lines in both colors.
        if (poseOk != this.poseOk) {
            this.poseOk = poseOk
            val hex = if (poseOk) "38BDF8" else "FB7185"   // cyan khi pose ok / đỏ khi không
            dotPaint.color = Color.parseColor("#E0$hex")
            linePaint.color = Color.parseColor("#60$hex")
        }
        postInvalidateOnAnimation()
    }

    fun clear() { lms = emptyList(); postInvalidateOnAnimation() }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Read once into a local so that a concurrent setLandmarks cannot swap the list partway
        // through a frame.
        val l = lms
        if (l.size < 468) return
        val w = width.toFloat(); val h = height.toFloat()

        // The code scales x and y by the view size; with mirror on, x = 0.25 in a 1000 px wide
        // view lands at 750 px.
        fun pxX(i: Int) = (if (mirror) 1f - l[i].x else l[i].x) * w
        fun pxY(i: Int) = l[i].y * h

        // cụm đường nét (bỏ qua chỉ số vượt quá số landmark)
        for (cluster in CONTOURS) {
            // A cluster of n indices gives n - 1 segments; the oval, eyes and lips repeat their
            // first index at the end so they close, while the brows and nose stay open.
            for (k in 0 until cluster.size - 1) {
                val a = cluster[k]; val b = cluster[k + 1]
                if (a < l.size && b < l.size)
                    canvas.drawLine(pxX(a), pxY(a), pxX(b), pxY(b), linePaint)
            }
        }
        // điểm chấm các mốc (thưa: mỗi 2 điểm để gọn)
        for (i in 0 until l.size step 2) {
            canvas.drawCircle(pxX(i), pxY(i), 3f, dotPaint)
        }
    }

    companion object {
        // ---- Đường nét MediaPipe FaceMesh (cụm "contour" chuẩn Face Mesh) ----
        private val FACE_OVAL = intArrayOf(10,338,297,332,284,251,389,356,454,323,361,288,397,365,379,378,400,377,152,148,176,149,150,136,172,58,132,93,234,127,162,21,54,103,67,109,10)
        private val LEFT_EYE = intArrayOf(33,7,163,144,145,153,154,155,133,173,157,158,159,160,161,246,33)
        private val RIGHT_EYE = intArrayOf(263,249,390,373,374,380,381,382,362,398,384,385,386,387,388,466,263)
        private val LEFT_BROW = intArrayOf(70,63,105,66,107,55,65,52,53,46)
        private val RIGHT_BROW = intArrayOf(300,293,334,296,336,285,295,282,283,276)
        private val LIPS_OUTER = intArrayOf(61,146,91,181,84,17,314,405,321,375,291,409,270,269,267,0,37,39,40,185,61)
        private val LIPS_INNER = intArrayOf(78,95,88,178,87,14,317,402,318,324,308,415,310,311,312,13,82,81,80,191,78)
        private val NOSE = intArrayOf(168,6,197,195,5,4,1,19,94,2)
        private val CONTOURS = arrayOf(FACE_OVAL, LEFT_EYE, RIGHT_EYE, LEFT_BROW, RIGHT_BROW, LIPS_OUTER, LIPS_INNER, NOSE)
    }
}
