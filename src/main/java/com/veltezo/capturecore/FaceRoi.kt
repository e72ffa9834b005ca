/*
 * Derives pixel regions from face landmarks and either averages their colour or cuts them out.
 * Every function first takes the landmark bounding box in normalized 0..1 coordinates, maps
 * fractions of that box to pixel bounds on the bitmap, and clamps them so that each region keeps
 * at least one column and one row inside the image. The averaging functions return mean R, G, B in
 * 0..1. faceCrop returns a padded sub-bitmap for the F3Net classifier.
 */
package com.veltezo.capturecore

import android.graphics.Bitmap

object FaceRoi {

    /**
     * Holds normalized fractions, not pixels.
     */
    private data class Box(val minX: Float, val minY: Float, val maxX: Float, val maxY: Float)

    private fun bbox(lm: List<Lm>): Box {
        /**
         * The seeds start at opposite ends of 0..1, so an empty list gives an inverted box (minX
         * 1, maxX 0), and the clamps below then shrink each region to a one-pixel strip.
         */
        var minX = 1f; var minY = 1f; var maxX = 0f; var maxY = 0f
        for (p in lm) {
            if (p.x < minX) minX = p.x
            if (p.y < minY) minY = p.y
            if (p.x > maxX) maxX = p.x
            if (p.y > maxY) maxY = p.y
        }
        return Box(minX, minY, maxX, maxY)
    }

    /** Moyenne R,G,B (0..1) dans une sous-zone centrale de la bbox visage, échantillonnée tous les 4 px. */
    fun roiMeanRgb(bmp: Bitmap, lm: List<Lm>): FloatArray {
        val b = bbox(lm)
        val w = bmp.width; val h = bmp.height
        // This takes columns 30% to 70% and rows 20% to 55% of the box. For example, a box with x
        // from 0.2 to 0.6 on a 640-wide frame gives x0 = 0.32*640 = 204 and x1 = 0.48*640 = 307.
        val x0 = ((b.minX + (b.maxX - b.minX) * 0.30f) * w).toInt().coerceIn(0, w - 1)
        // The lower bound x0+1 keeps the range non-empty; since x0 is at most w-1, x1 can reach w.
        val x1 = ((b.minX + (b.maxX - b.minX) * 0.70f) * w).toInt().coerceIn(x0 + 1, w)
        val y0 = ((b.minY + (b.maxY - b.minY) * 0.20f) * h).toInt().coerceIn(0, h - 1)
        val y1 = ((b.minY + (b.maxY - b.minY) * 0.55f) * h).toInt().coerceIn(y0 + 1, h)
        var r = 0.0; var g = 0.0; var bl = 0.0; var n = 0
        var y = y0
        // A stride of 4 on both axes reads about one pixel in 16, and n counts only the pixels
        // visited.
        while (y < y1) {
            var x = x0
            while (x < x1) {
                val px = bmp.getPixel(x, y)
                r += (px shr 16) and 0xFF; g += (px shr 8) and 0xFF; bl += px and 0xFF; n++
                x += 4
            }
            y += 4
        }
        if (n == 0) return floatArrayOf(0f, 0f, 0f)
        return floatArrayOf((r / n / 255.0).toFloat(), (g / n / 255.0).toFloat(), (bl / n / 255.0).toFloat())
    }

    /** Rect quelconque en fraction de bbox -> mean RGB (interne). */
    private fun rectMeanRgb(bmp: Bitmap, lm: List<Lm>, fx0: Float, fx1: Float, fy0: Float, fy1: Float): FloatArray {
        val b = bbox(lm)
        val w = bmp.width; val h = bmp.height
        // bw and bh are zero for a single-point list, so every fraction maps to the same pixel and
        // the clamps force a 1x1 rect.
        val bw = b.maxX - b.minX; val bh = b.maxY - b.minY
        val x0 = ((b.minX + bw * fx0) * w).toInt().coerceIn(0, w - 1)
        val x1 = ((b.minX + bw * fx1) * w).toInt().coerceIn(x0 + 1, w)
        val y0 = ((b.minY + bh * fy0) * h).toInt().coerceIn(0, h - 1)
        val y1 = ((b.minY + bh * fy1) * h).toInt().coerceIn(y0 + 1, h)
        var r = 0.0; var g = 0.0; var bl = 0.0; var n = 0
        // Unlike roiMeanRgb, this reads every pixel of the rect, with one getPixel call each.
        var y = y0; while (y < y1) { var x = x0; while (x < x1) { val px = bmp.getPixel(x, y)
            r += (px shr 16) and 0xFF; g += (px shr 8) and 0xFF; bl += px and 0xFF; n++; x++ }; y++ }
        if (n == 0) return floatArrayOf(0f, 0f, 0f)
        return floatArrayOf((r / n / 255.0).toFloat(), (g / n / 255.0).toFloat(), (bl / n / 255.0).toFloat())
    }

    /** Expected = 3 zones front/joueG/joueD. */
    fun roiMeanRgbMulti(bmp: Bitmap, lm: List<Lm>): List<FloatArray> = listOf(
        rectMeanRgb(bmp, lm, 0.35f, 0.65f, 0.08f, 0.22f), // front
        rectMeanRgb(bmp, lm, 0.18f, 0.38f, 0.40f, 0.62f), // joue gauche (image)
        rectMeanRgb(bmp, lm, 0.62f, 0.82f, 0.40f, 0.62f), // joue droite (image)
    )

    /** Expected ONSET = 4 zones : centre, joues, front. */
    fun roiMeanRgbOnset(bmp: Bitmap, lm: List<Lm>): List<FloatArray> = listOf(
        rectMeanRgb(bmp, lm, 0.42f, 0.58f, 0.46f, 0.62f), // CORE
        rectMeanRgb(bmp, lm, 0.18f, 0.38f, 0.40f, 0.62f), // joue gauche (image)
        rectMeanRgb(bmp, lm, 0.62f, 0.82f, 0.40f, 0.62f), // joue droite (image)
        rectMeanRgb(bmp, lm, 0.35f, 0.65f, 0.08f, 0.22f), // front
    )

    /** Crop visage (bbox + pad) -> Bitmap pour F3-net, ou null si trop petit. */
    fun faceCrop(bmp: Bitmap, lm: List<Lm>, pad: Float = 0.15f): Bitmap? {
        val b = bbox(lm)
        val w = bmp.width; val h = bmp.height
        val bw = b.maxX - b.minX; val bh = b.maxY - b.minY
        // The box grows by pad times its own size on every side. For example, pad 0.15 on a
        // 0.4-wide box adds 0.06 on each side before clamping to the frame.
        val x0 = ((b.minX - bw * pad) * w).toInt().coerceIn(0, w - 1)
        val y0 = ((b.minY - bh * pad) * h).toInt().coerceIn(0, h - 1)
        val x1 = ((b.maxX + bw * pad) * w).toInt().coerceIn(x0 + 1, w)
        val y1 = ((b.maxY + bh * pad) * h).toInt().coerceIn(y0 + 1, h)
        val cw = x1 - x0; val ch = y1 - y0
        // Crops under 8 pixels on either side return null, which F3Net.infer treats as unavailable
        // with liveProb 0.5.
        if (cw < 8 || ch < 8) return null
        return Bitmap.createBitmap(bmp, x0, y0, cw, ch)
    }
}
