/*
 * Wraps a MediaPipe face landmarker in video mode that tracks at most one face and turns each
 * bitmap and timestamp into the landmark list of the first face found. The landmarker is built
 * once at construction, and detect calls must pass increasing timestamps, as video mode requires.
 * close releases the native resources.
 */
package com.veltezo.capturecore

import android.content.Context
import android.graphics.Bitmap
import com.google.mediapipe.framework.image.BitmapImageBuilder
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.vision.core.RunningMode
import com.google.mediapipe.tasks.vision.facelandmarker.FaceLandmarker
import com.google.mediapipe.tasks.vision.facelandmarker.FaceLandmarkerResult

/** Détecteur landmarks MediaPipe (mode VIDEO, 1 visage). */
class FaceLandmarkerHelper(ctx: Context) {
    private var landmarker: FaceLandmarker? = null

    init {
        // The model is loaded from the app assets by this name, so the constructor fails if the
        // file is absent.
        val base = BaseOptions.builder().setModelAssetPath("face_landmarker.task").build()
        val opts = FaceLandmarker.FaceLandmarkerOptions.builder()
            .setBaseOptions(base)
            .setRunningMode(RunningMode.VIDEO)
            .setNumFaces(1)
            .setMinFaceDetectionConfidence(0.5f)
            .setMinTrackingConfidence(0.5f)
            .build()
        landmarker = FaceLandmarker.createFromOptions(ctx, opts)
    }

    /** Retourne les landmarks du premier visage (coords normalisées 0..1), ou vide si pas de visage. */
    fun detect(bitmap: Bitmap, tMs: Long): List<Lm> {
        val mp = BitmapImageBuilder(bitmap).build()
        // A null landmarker yields an empty list instead of throwing.
        val res: FaceLandmarkerResult = landmarker?.detectForVideo(mp, tMs) ?: return emptyList()
        if (res.faceLandmarks().isEmpty()) return emptyList()
        // Only the first face is kept; x and y are fractions of the image size, z is relative
        // depth.
        return res.faceLandmarks()[0].map { Lm(it.x(), it.y(), it.z()) }
    }

    fun close() { landmarker?.close() }
}
