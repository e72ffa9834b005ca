package com.veltezo.capturecore

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.tensorflow.lite.Interpreter

/**
 * F3Net student sur crop visage 224 RGB -> prob VIVANT. CPU TFLite.
 *
 * Prétraitement : RGB float [0,1], normalisé ImageNet mean/std, pixels entrelacés R,G,B.
 * Sortie = logit -> sigmoid = liveProb.
 *
 * Modèle : f3net_student.tflite (assets/).
 */
class F3Net(ctx: Context) {

    private val size = 224
    private val mean = floatArrayOf(0.485f, 0.456f, 0.406f)
    private val std = floatArrayOf(0.229f, 0.224f, 0.225f)
    private var interpreter: Interpreter? = null

    init {
        try {
            val bytes = ctx.assets.openFd("f3net_student.tflite").use { afd ->
                afd.createInputStream().use { it.readBytes() }
            }
            // The Interpreter reads the model from a direct, native-order buffer. put leaves the
            // position at the end, so the rewind lets loading start at byte 0.
            val buf = ByteBuffer.allocateDirect(bytes.size).order(ByteOrder.nativeOrder())
            buf.put(bytes); buf.rewind()
            // 4 threads CPU.
            val opts = Interpreter.Options().setNumThreads(4)
            interpreter = Interpreter(buf, opts)
            val itp = interpreter!!
            val input = itp.getInputTensor(0)
            val out = itp.getOutputTensor(0)
            // Logs the real tensor shapes so a mismatch with the 224x224x3 float layout built in
            // preprocess shows up in the log.
            Log.i("EAS_F3", "loaded in=${input.shape().contentToString()} ${input.dataType()} " +
                "out=${out.shape().contentToString()} ${out.dataType()}")
        } catch (e: Exception) {
            // Any load failure leaves interpreter null. available is then false, and every
            // inference returns the neutral 0.5.
            Log.w("EAS_F3", "load fail: ${e.message}", e)
            interpreter = null
        }
    }

    val available: Boolean get() = interpreter != null

    /** Prétraite un Bitmap (crop visage idéalement) -> ByteBuffer float. */
    private fun preprocess(bmp: Bitmap): ByteBuffer {
        val scaled = Bitmap.createScaledBitmap(bmp, size, size, true)
        // 4 bytes per float × 224 × 224 × 3 channels = 602,112 bytes. This must match the model's
        // input tensor.
        val buf = ByteBuffer.allocateDirect(4 * size * size * 3).order(ByteOrder.nativeOrder())
        val px = IntArray(size * size)
        scaled.getPixels(px, 0, size, 0, 0, size, size)
        // Pour chaque pixel : R, G, B à la suite, normalisés ImageNet.
        for (p in px) {
            // The pixel int is packed ARGB and alpha is dropped. For example, red 255 gives (1 −
            // 0.485) / 0.229 ≈ 2.249.
            val r = ((p shr 16) and 0xFF) / 255f
            val g = ((p shr 8) and 0xFF) / 255f
            val b = (p and 0xFF) / 255f
            buf.putFloat((r - mean[0]) / std[0])
            buf.putFloat((g - mean[1]) / std[1])
            buf.putFloat((b - mean[2]) / std[2])
        }
        // The puts advanced the position to the end, so rewind is needed for run to read from the
        // start.
        buf.rewind()
        return buf
    }

    /** Inférence sur UN crop -> logit brut, ou null en cas d'échec. */
    private fun logitOf(faceCrop: Bitmap): Double? {
        val itp = interpreter ?: return null
        return try {
            val input = preprocess(faceCrop)
            val out = FloatArray(1)
            itp.run(input, out)
            out[0].toDouble()
        } catch (e: Exception) {
            Log.w("EAS_F3", "infer fail: ${e.message}"); null
        }
    }

    /**
     * @param faceCrop Bitmap crop visage
     * @return liveProb = sigmoid(logit). Si non dispo -> 0.5 (neutre, ne pénalise pas).
     */
    fun infer(faceCrop: Bitmap?): F3NetResult {
        // available=false tells callers that the 0.5 is a placeholder, not a model score.
        if (interpreter == null || faceCrop == null) return F3NetResult(0.5, false)
        val logit = logitOf(faceCrop) ?: return F3NetResult(0.5, false)
        // Sigmoid of the logit: logit 0 gives 0.5, and logit 2 gives ≈ 0.881.
        return F3NetResult(1.0 / (1.0 + Math.exp(-logit)), true)
    }

    /**
     * Multi-crop : inférence sur CHAQUE crop, LOGITS MOYENNÉS avant sigmoid.
     */
    fun inferMulti(crops: List<Bitmap>): F3NetResult {
        if (interpreter == null || crops.isEmpty()) return F3NetResult(0.5, false)
        if (crops.size == 1) return infer(crops[0])
        var sum = 0.0; var n = 0
        // Crops whose inference fails are skipped. The mean covers only the successful ones.
        for (c in crops) logitOf(c)?.let { sum += it; n++ }
        if (n == 0) return F3NetResult(0.5, false)
        // Averaging logits is not the same as averaging probabilities. Logits 4 and −2 give
        // sigmoid(1) ≈ 0.731, while the mean of the two probabilities is ≈ 0.550.
        val logit = sum / n
        return F3NetResult(1.0 / (1.0 + Math.exp(-logit)), true)
    }

    fun close() { interpreter?.close() }
}
