/*
 * Runs a front-camera liveness capture: a camera HandlerThread converts each YUV frame to a
 * bitmap, detects landmarks on a downscaled copy every detectInterval frames, and hands the frame
 * to the main thread for preview and hints. Start runs a three-second countdown on the main
 * handler, then beginCapture publishes a Recording through the volatile recording field, and the
 * camera thread appends one sample per frame with full landmarks while progress ticks every 100
 * ms. At CAPTURE_MS, finishCapture clears recording, and the camera thread stops the recording
 * session, runs every analysis in analyze and builds one JSON session. The main thread then
 * uploads it when enabled and opens ResultActivity. Camera objects and frame state belong to the
 * camera thread, while busy, integrity and views belong to the main thread.
 */
package com.veltezo.apptest

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.DngCreator
import android.hardware.camera2.TotalCaptureResult
import android.media.Image
import android.media.ImageReader
import android.media.MediaRecorder
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.Surface
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.veltezo.apptest.databinding.ActivityCaptureBinding
import com.veltezo.capturecore.ActiveFlashController
import com.veltezo.capturecore.ActiveLight
import com.veltezo.capturecore.ActiveLightOnset
import com.veltezo.capturecore.AntiInjection
import com.veltezo.capturecore.EarMar
import com.veltezo.capturecore.F3Net
import com.veltezo.capturecore.FaceLandmarkerHelper
import com.veltezo.capturecore.FaceRoi
import com.veltezo.capturecore.FrameSample
import com.veltezo.capturecore.IntegrityResult
import com.veltezo.capturecore.Lm
import com.veltezo.capturecore.ParallaxYaw
import com.veltezo.capturecore.Rppg
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import kotlin.math.abs

/**
 * Capture screen: front camera preview with landmarks and hints; Start runs the countdown, the
 * active-light challenge and the head-turn prompts, then the SDK's analyses build one session
 * that is uploaded (when switched on) and shown by ResultActivity.
 */
class CaptureActivity : AppCompatActivity() {
    private lateinit var binding: ActivityCaptureBinding
    private lateinit var settings: AppSettings
    private lateinit var landmarker: FaceLandmarkerHelper
    private lateinit var f3net: F3Net
    /**
     * Replaced in onResume and again at each capture start; onPause stops whichever collector is
     * current.
     */
    private lateinit var motion: MotionCollector
    /**
     * Countdown steps, progress ticks and camera-thread results are all posted here, which is why
     * abort can cancel them with removeCallbacksAndMessages(null).
     */
    private val ui = Handler(Looper.getMainLooper())

    // Camera objects live on the camera thread.
    private var camThread: HandlerThread? = null
    /**
     * Null while the camera is closed; posts made through cam?. are then skipped.
     */
    private var cam: Handler? = null
    private var device: CameraDevice? = null
    private var session: CameraCaptureSession? = null
    private var reader: ImageReader? = null
    private var chars: CameraCharacteristics? = null
    /**
     * Sensor orientation in degrees, used both to rotate each converted bitmap and as the video's
     * orientation hint.
     */
    private var rotation = 0
    /**
     * A non-null recorder makes repeat() build TEMPLATE_RECORD requests and target the recorder's
     * surface.
     */
    private var recorder: MediaRecorder? = null
    private var rawReader: ImageReader? = null

    // Frame state, camera thread only.
    private var frameNo = 0
    /**
     * Last timestamp handed to the landmarker, kept strictly increasing across detections.
     */
    private var detectMs = 0L
    /**
     * Latest landmark list; frames between detections reuse it, so it may come from an earlier
     * frame.
     */
    private var lms: List<Lm> = emptyList()
    /**
     * NaN when blur detection is off or no face was found; NaN < threshold is false, so such
     * frames never raise the blur hint.
     */
    private var sharpness = Double.NaN
    private var lastTsMs = 0.0

    /** Countdown or capture running (main thread). */
    private var busy = false
    @Volatile private var recording: Recording? = null
    private var integrity: IntegrityResult? = null

    /** What one capture collects, filled on the camera thread. */
    private class Recording(
        val t0: Long,
        val flash: ActiveFlashController?,
        val motion: MotionCollector,
        val baselineFds: LongArray,
    ) {
        /**
         * Only frames with the full 478-landmark mesh add a sample, and multi and onset grow in
         * step with it, so analyze can index all three by the same sample number.
         */
        val samples = ArrayList<FrameSample>()
        val multi = ArrayList<List<FloatArray>>()
        val onset = ArrayList<List<FloatArray>>()
        val crops = ArrayList<Bitmap>()
        /**
         * Gaps between consecutive sensor timestamps in ms, one fewer than frames.
         */
        val dts = ArrayList<Double>()
        /**
         * Filled by the repeating request's completion callback, so its length follows completed
         * requests rather than frames.
         */
        val exposures = ArrayList<Long>()
        /**
         * Counts every frame during the capture, including those without a usable face.
         */
        var frames = 0
        var lastTs = 0.0
        var width = 0
        var height = 0
        /**
         * Set only after prepare() succeeds, and cleared again if the recorder fails to stop.
         */
        var video: File? = null
        var dng: File? = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCaptureBinding.inflate(layoutInflater)
        setContentView(binding.root)
        settings = AppSettings(this)
        landmarker = FaceLandmarkerHelper(this)
        f3net = F3Net(this)
        // Set before any scan runs, so both the camera-open scan and the end-of-capture scan
        // compare against the build's expected signing digest.
        AntiInjection.expectedSigningOverride = setOf(BuildConfig.EXPECTED_SIGNING_SHA256)
        // The same button starts a capture, or aborts one already counting down or running.
        binding.startButton.setOnClickListener { if (busy) abort() else { busy = true; startUi(); countdown(3) } }
        binding.optionsButton.setOnClickListener { startActivity(Intent(this, SettingsActivity::class.java)) }
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            requestPermissions(arrayOf(Manifest.permission.CAMERA), REQ_CAMERA)
    }

    override fun onResume() {
        super.onResume()
        // A new collector on every resume pairs with the stop in onPause.
        motion = MotionCollector(this).also { it.start() }
        // Refreshes the status text, which can change if securityShow was toggled in the settings
        // screen.
        showIntegrity()
        // Without the permission yet, onRequestPermissionsResult opens the camera once it is
        // granted.
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) openCamera()
    }

    override fun onPause() {
        // abort posts stopRecordingSession before closeCamera posts the close, and quitSafely
        // still runs both queued tasks, in that order.
        if (busy) abort()
        closeCamera()
        motion.stop()
        super.onPause()
    }

    override fun onDestroy() {
        landmarker.close()
        f3net.close()
        super.onDestroy()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != REQ_CAMERA) return
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) openCamera()
        else showHint("카메라 권한이 필요합니다")
    }

    // ---- camera ----

    @SuppressLint("MissingPermission")
    private fun openCamera() {
        // A live camera thread means the camera is already open, so repeated resumes do not open
        // it twice.
        if (camThread != null) return
        val cm = getSystemService(CameraManager::class.java)
        // First front-facing camera id; with none, only the hint is shown and camThread stays
        // null.
        val id = cm.cameraIdList.firstOrNull {
            cm.getCameraCharacteristics(it).get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT
        } ?: return showHint("전면 카메라가 없습니다")
        val t = HandlerThread("camera").also { it.start() }
        val h = Handler(t.looper)
        camThread = t; cam = h
        chars = cm.getCameraCharacteristics(id)
        // The screen is held in portrait, so the frame turns by the sensor's orientation alone.
        rotation = chars?.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 0
        // Three YUV buffers at 1280x720; the listener runs on the camera handler, so onFrame
        // always runs on the camera thread.
        reader = ImageReader.newInstance(WIDTH, HEIGHT, ImageFormat.YUV_420_888, 3)
            .apply { setOnImageAvailableListener({ onFrame(it) }, h) }
        cm.openCamera(id, object : CameraDevice.StateCallback() {
            // A freshly opened device starts with the preview reader as the only session surface.
            override fun onOpened(d: CameraDevice) { device = d; startSession(emptyList()) }
            override fun onDisconnected(d: CameraDevice) { d.close(); device = null }
            // These callbacks run on the camera thread, so the hint is posted to the main thread.
            override fun onError(d: CameraDevice, error: Int) { d.close(); device = null; ui.post { showHint("카메라 오류 $error") } }
        }, h)
        // The pre-capture integrity scan runs off the main thread, and its result is handed back
        // for display.
        if (settings.securityShow) h.post {
            val r = AntiInjection.scan(this, AntiInjection.Probe())
            ui.post { integrity = r; showIntegrity() }
        }
    }

    private fun closeCamera() {
        // Fields are copied and cleared first so that work already queued sees null, while the
        // real close is posted to run after that work on the camera thread.
        val s = session; val d = device; val r = reader
        session = null; device = null; reader = null
        cam?.post { s?.close(); d?.close(); r?.close() }
        camThread?.quitSafely()
        camThread = null; cam = null
    }

    /** (Re)creates the capture session: the preview reader plus any recorder or RAW surface. */
    private fun startSession(extra: List<Surface>, onReady: () -> Unit = {}) {
        // Without an open device or the preview reader there is nothing to configure.
        val d = device ?: return
        val r = reader ?: return
        // The previous session is closed before its replacement is created; onConfigured stores
        // the new one, restarts the repeating request and then calls onReady.
        session?.close()
        @Suppress("DEPRECATION")
        d.createCaptureSession(listOf(r.surface) + extra, object : CameraCaptureSession.StateCallback() {
            override fun onConfigured(s: CameraCaptureSession) { session = s; repeat(); onReady() }
            override fun onConfigureFailed(s: CameraCaptureSession) { ui.post { showHint("카메라 세션 실패") } }
        }, cam)
    }

    private fun repeat() {
        val s = session ?: return
        val d = device ?: return
        val b = d.createCaptureRequest(if (recorder != null) CameraDevice.TEMPLATE_RECORD else CameraDevice.TEMPLATE_PREVIEW)
        reader?.let { b.addTarget(it.surface) }
        recorder?.let { b.addTarget(it.surface) }
        // Auto-exposure held still during a capture, so it does not even out the flashes.
        b.set(CaptureRequest.CONTROL_AE_LOCK, recording != null && settings.lockExposure)
        s.setRepeatingRequest(b.build(), object : CameraCaptureSession.CaptureCallback() {
            override fun onCaptureCompleted(s: CameraCaptureSession, req: CaptureRequest, res: TotalCaptureResult) {
                // Exposure times are kept only while a Recording is published.
                res.get(CaptureResult.SENSOR_EXPOSURE_TIME)?.let { recording?.exposures?.add(it) }
            }
        }, cam)
    }

    /** Camera thread: video and RAW need their surfaces in the session, else only the request changes. */
    private fun startRecordingSession(rec: Recording) {
        val extra = ArrayList<Surface>()
        // A recorder that fails to build is only logged; recorder stays null and the capture goes
        // on without video.
        if (settings.recordVideo) runCatching { recorder = newRecorder(rec) }
            .onFailure { Log.w(TAG, "video: ${it.message}") }
        recorder?.let { extra.add(it.surface) }
        // RAW needs both the setting and the camera's RAW capability.
        if (settings.rawDng && hasRaw()) rawReader = newRawReader(rec).also { extra.add(it.surface) }
        // With no extra surfaces only the request changes, which is enough to apply the exposure
        // lock; otherwise the session is rebuilt and the recorder starts and the RAW still fires
        // once it is configured.
        if (extra.isEmpty()) repeat()
        else startSession(extra) { recorder?.start(); rawReader?.let { captureRaw(it, rec) } }
    }

    private fun stopRecordingSession(rec: Recording) {
        // Read before the fields are cleared, to decide whether the session must be rebuilt
        // without the extra surfaces.
        val hadExtra = recorder != null || rawReader != null
        // A stop that throws leaves no usable file, so the video path is dropped; release runs
        // either way.
        recorder?.let { runCatching { it.stop() }.onFailure { rec.video = null }; it.release() }
        recorder = null
        rawReader?.close()
        rawReader = null
        // recording is already null here, so the reissued request also lifts the exposure lock.
        if (hadExtra) startSession(emptyList()) else repeat()
    }

    private fun newRecorder(rec: Recording): MediaRecorder {
        // The name carries the current time in milliseconds, so each capture gets its own file in
        // app-private storage.
        val f = File(filesDir, "capture_${System.currentTimeMillis()}.mp4")
        return MediaRecorder(this).apply {
            setVideoSource(MediaRecorder.VideoSource.SURFACE)
            setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            setOutputFile(f.absolutePath)
            setVideoEncoder(MediaRecorder.VideoEncoder.H264)
            setVideoSize(WIDTH, HEIGHT)
            setVideoFrameRate(30)
            setVideoEncodingBitRate(8_000_000)
            // Players rotate the stored frames by the sensor orientation, matching the rotated
            // preview.
            setOrientationHint(rotation)
            prepare()
            rec.video = f
        }
    }

    /**
     * False when the characteristics are missing or do not list the RAW capability.
     */
    private fun hasRaw() = chars?.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES)
        ?.contains(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_RAW) == true

    /** One RAW still; written as DNG once both the image and its capture result are in. */
    private var rawResult: TotalCaptureResult? = null
    private var rawImage: Image? = null

    private fun newRawReader(rec: Recording): ImageReader {
        // Largest RAW output size by pixel area; the !! throws if no stream configuration map is
        // reported.
        val size = chars!!.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)!!
            .getOutputSizes(ImageFormat.RAW_SENSOR).maxBy { it.width * it.height }
        // Cleared so that halves left from an earlier capture cannot pair with this one.
        rawResult = null; rawImage = null
        return ImageReader.newInstance(size.width, size.height, ImageFormat.RAW_SENSOR, 1).apply {
            setOnImageAvailableListener({ rawImage = it.acquireNextImage(); writeDng(rec) }, cam)
        }
    }

    private fun captureRaw(rr: ImageReader, rec: Recording) {
        // One still-capture request aimed at the RAW reader alone.
        val b = device?.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE) ?: return
        b.addTarget(rr.surface)
        session?.capture(b.build(), object : CameraCaptureSession.CaptureCallback() {
            override fun onCaptureCompleted(s: CameraCaptureSession, req: CaptureRequest, res: TotalCaptureResult) {
                rawResult = res; writeDng(rec)
            }
        }, cam)
    }

    private fun writeDng(rec: Recording) {
        // Returns quietly until both halves are present.
        val res = rawResult ?: return
        val img = rawImage ?: return
        val f = File(filesDir, "capture_${System.currentTimeMillis()}.dng")
        // dng is set only when the whole file writes without an exception; failures are logged.
        runCatching { FileOutputStream(f).use { out -> DngCreator(chars!!, res).use { it.writeImage(out, img) } }; rec.dng = f }
            .onFailure { Log.w(TAG, "dng: ${it.message}") }
        // The RAW image is closed even after a failed write, freeing the reader's single buffer.
        img.close()
        rawImage = null
    }

    // ---- frames (camera thread) ----

    private fun onFrame(r: ImageReader) {
        // acquireLatestImage drops older queued frames, so a slow frame never builds a backlog.
        val img = r.acquireLatestImage() ?: return
        // Sensor timestamps are in nanoseconds; dividing by 1e6 gives milliseconds.
        val w = img.width; val h = img.height; val tsMs = img.timestamp / 1e6
        // The image is closed even if conversion throws; a null bitmap skips the frame.
        val bmp = try { YuvToBitmap.convert(img, rotation) } finally { img.close() } ?: return
        val now = SystemClock.elapsedRealtime()
        // coerceAtLeast(1) keeps an interval of 0 from dividing by zero; with interval 2,
        // detection runs on frames 0, 2, 4 and so on.
        if (frameNo++ % settings.detectInterval.coerceAtLeast(1) == 0) {
            // Only downscales: a 720x1280 bitmap with detectMaxEdge 512 gives scale 0.4 and a
            // 288x512 copy, while a scale of 1 or more keeps the original.
            val scale = settings.detectMaxEdge.toFloat() / maxOf(bmp.width, bmp.height)
            val small = if (scale < 1f)
                Bitmap.createScaledBitmap(bmp, (bmp.width * scale).toInt(), (bmp.height * scale).toInt(), true) else bmp
            // VIDEO mode wants strictly increasing timestamps.
            detectMs = maxOf(now, detectMs + 1)
            lms = landmarker.detect(small, detectMs)
            sharpness = if (settings.blurDetect && lms.isNotEmpty()) sharpness(small, lms) else Double.NaN
        }
        // The full-size bitmap is used for recording, while the landmarks come from the smaller
        // copy.
        recording?.let { record(it, bmp, now, tsMs, w, h) }
        // Two frames 33.3 ms apart give 30.0 fps; the first frame and non-increasing timestamps
        // give 0.
        val fps = if (lastTsMs > 0 && tsMs > lastTsMs) 1000.0 / (tsMs - lastTsMs) else 0.0
        lastTsMs = tsMs
        // Copied into locals so the posted UI task shows this frame's values even if the fields
        // change before it runs.
        val faceLms = lms; val sharp = sharpness
        runOnUiThread { showFrame(bmp, faceLms, sharp, fps, w, h) }
    }

    private fun record(rec: Recording, bmp: Bitmap, now: Long, tsMs: Double, w: Int, h: Int) {
        // Frame intervals from the sensor's timestamps.
        if (rec.lastTs > 0) rec.dts.add(tsMs - rec.lastTs)
        rec.lastTs = tsMs; rec.frames++; rec.width = w; rec.height = h
        val lm = lms
        // Frames without the full 478-point mesh still count toward frames and dts, but add no
        // sample.
        if (lm.size < 478) return
        // The flash schedule's clock when the challenge runs, else the capture's own.
        val t = (now - (rec.flash?.t0() ?: rec.t0)).toDouble()
        // Without the flash challenge, every sample expects black.
        val expected = rec.flash?.expectedRgbAt(t) ?: floatArrayOf(0f, 0f, 0f)
        rec.samples.add(FrameSample(t, lm, expected, FaceRoi.roiMeanRgb(bmp, lm)))
        rec.multi.add(FaceRoi.roiMeanRgbMulti(bmp, lm))
        rec.onset.add(FaceRoi.roiMeanRgbOnset(bmp, lm))
        // A crop is taken at samples 1, 31, 61, 91 and 121, and stops after MAX_CROPS.
        if (rec.samples.size % CROP_EVERY == 1 && rec.crops.size < MAX_CROPS) FaceRoi.faceCrop(bmp, lm)?.let { rec.crops.add(it) }
    }

    /** Mean absolute luma step to the right and downward inside the face box, 0..1. */
    private fun sharpness(bmp: Bitmap, lm: List<Lm>): Double {
        // The face box comes from the landmark extremes and is coerced to stay inside the bitmap
        // and span at least 2 pixels each way.
        val x0 = (lm.minOf { it.x } * bmp.width).toInt().coerceIn(0, bmp.width - 2)
        val x1 = (lm.maxOf { it.x } * bmp.width).toInt().coerceIn(x0 + 2, bmp.width)
        val y0 = (lm.minOf { it.y } * bmp.height).toInt().coerceIn(0, bmp.height - 2)
        val y1 = (lm.maxOf { it.y } * bmp.height).toInt().coerceIn(y0 + 2, bmp.height)
        val w = x1 - x0; val h = y1 - y0
        val px = IntArray(w * h).also { bmp.getPixels(it, 0, w, x0, y0, w, h) }
        // Integer luma with the 299/587/114 weights, giving 0 to 255.
        fun luma(i: Int) = (((px[i] shr 16) and 0xFF) * 299 + ((px[i] shr 8) and 0xFF) * 587 + (px[i] and 0xFF) * 114) / 1000
        var sum = 0L
        // The last row and column are skipped so that i + 1 and i + w stay inside the box.
        for (y in 0 until h - 1) for (x in 0 until w - 1) {
            val i = y * w + x
            sum += abs(luma(i + 1) - luma(i)) + abs(luma(i + w) - luma(i))
        }
        // The summed steps are divided by 255 times the number of pixels that contribute.
        return sum / (255.0 * (w - 1) * (h - 1))
    }

    // ---- screen ----

    private fun showFrame(bmp: Bitmap, lm: List<Lm>, sharp: Double, fps: Double, w: Int, h: Int) {
        val s = settings
        binding.previewView.setImageBitmap(bmp)
        // Mirroring flips the whole preview view horizontally rather than the bitmap.
        binding.previewView.scaleX = if (s.mirror) -1f else 1f
        val yaw = ParallaxYaw.yawDeg(lm)
        // With poseShow off, every pose counts as fine; otherwise, yaw 20 against a threshold of
        // 15 fails.
        val poseOk = !s.poseShow || abs(yaw) <= s.poseThreshold
        if (s.landmarksShow && lm.isNotEmpty()) binding.landmarkOverlay.setLandmarks(lm, s.mirror, poseOk)
        else binding.landmarkOverlay.clear()
        // Face width in bitmap pixels; a landmark span of 0.2 on a 720-pixel-wide frame gives 144,
        // enough for the default minimum of 120.
        val facePx = if (lm.isEmpty()) 0 else ((lm.maxOf { it.x } - lm.minOf { it.x }) * bmp.width).toInt()
        val blurred = s.blurDetect && sharp < s.blurThreshold
        // The first matching case wins: no face, then too small, then blurred, then off-pose.
        showHint(when {
            lm.isEmpty() -> "얼굴이 보이지 않습니다"
            facePx < s.minFaceSize -> "더 가까이 와 주세요"
            blurred -> "화면이 흐립니다"
            !poseOk -> "정면을 바라봐 주세요"
            else -> null
        })
        // During a capture, progress() drives the arrows instead.
        if (!busy) {
            // Outside a capture the arrows point the way back to a frontal pose.
            val turnRight = (yaw > 0) != s.mirror
            binding.leftArrow.visibility = vis(!poseOk && !turnRight)
            binding.rightArrow.visibility = vis(!poseOk && turnRight)
        }
        binding.lightBadge.visibility = vis(motion.lightSupported)
        binding.lightBadge.text = motion.ambientLux()?.let { "%.0f lx".format(it) } ?: "— lx"
        binding.debugOverlay.visibility = vis(s.debugOverlay)
        if (s.debugOverlay) binding.debugOverlay.text =
            "%.1f fps  %dx%d\nface %dpx  yaw %.1f°  sharp %.3f\ndetect %dpx every %d\nAI %s".format(
                fps, w, h, facePx, yaw, sharp, s.detectMaxEdge, s.detectInterval, AntiInjection.version())
    }

    private fun showHint(text: String?) {
        binding.hintText.text = text
        binding.hintText.visibility = vis(text != null)
    }

    private fun showIntegrity() {
        val r = integrity
        binding.statusText.visibility = vis(settings.securityShow && r != null)
        // Only flags whose keys start with chk_ are listed, one per line, with that prefix
        // removed.
        if (r != null) binding.statusText.text =
            r.flags.filterKeys { it.startsWith("chk_") }.entries.joinToString("\n") { "${it.key.removePrefix("chk_")}: ${it.value}" }
    }

    private fun vis(show: Boolean) = if (show) View.VISIBLE else View.GONE

    // ---- capture ----

    private fun startUi() {
        binding.startButton.text = "Stop"
        binding.startButton.setBackgroundResource(R.drawable.pill_stop_red)
        binding.uploadPanel.visibility = View.GONE
    }

    private fun resetUi() {
        // Clearing busy lets the button start a new capture again.
        busy = false
        binding.startButton.text = "Start"
        binding.startButton.setBackgroundResource(R.drawable.pill_start_blue)
        binding.countdownText.visibility = View.GONE
        binding.leftArrow.visibility = View.GONE
        binding.rightArrow.visibility = View.GONE
        binding.progressBar.progress = 0
        binding.progressPercent.text = "0%"
    }

    /**
     * Calls itself every second through the main handler, showing 3, 2 and 1, then hides the text
     * and begins; abort cancels the pending step.
     */
    private fun countdown(n: Int) {
        binding.countdownText.visibility = vis(n > 0)
        if (n == 0) return beginCapture()
        binding.countdownText.text = n.toString()
        ui.postDelayed({ countdown(n - 1) }, 1000)
    }

    private fun beginCapture() {
        // A fresh collector makes the motion data cover only this capture.
        motion.stop()
        motion = MotionCollector(this).also { it.start() }
        val flash = if (settings.activeLightEnabled)
            ActiveFlashController(this, binding.flashOverlay, window).also { it.start(CAPTURE_MS.toDouble(), torch = settings.torchAssist) }
        else null
        // A file-descriptor snapshot taken at the start lets the later scan compare against it.
        val rec = Recording(SystemClock.elapsedRealtime(), flash, motion, AntiInjection.snapshotFds())
        // Published before the session change is posted, so frames start collecting at once, even
        // before the recording surfaces are ready.
        recording = rec
        cam?.post { startRecordingSession(rec) }
        progress(rec)
    }

    private fun progress(rec: Recording) {
        val t = SystemClock.elapsedRealtime() - rec.t0
        // At t = 3250 ms the bar shows 50%, capped at 100.
        val p = (t * 100 / CAPTURE_MS).toInt().coerceAtMost(100)
        binding.progressBar.progress = p
        binding.progressPercent.text = "$p%"
        // Head-turn prompt: straight, then left, then right.
        binding.leftArrow.visibility = vis(t >= CAPTURE_MS / 3 && t < CAPTURE_MS * 2 / 3)
        binding.rightArrow.visibility = vis(t >= CAPTURE_MS * 2 / 3)
        // Reschedules itself every 100 ms until CAPTURE_MS has passed.
        if (t >= CAPTURE_MS) finishCapture(rec) else ui.postDelayed({ progress(rec) }, 100)
    }

    private fun abort() {
        // Cancels the countdown, progress ticks and every other pending post on the main handler.
        ui.removeCallbacksAndMessages(null)
        val rec = recording
        // Cleared first so the camera thread stops adding to the Recording.
        recording = null
        rec?.flash?.stop()
        // The partial video is deleted after the recorder has stopped, on the camera thread.
        if (rec != null) cam?.post { stopRecordingSession(rec); rec.video?.delete() }
        resetUi()
    }

    private fun finishCapture(rec: Recording) {
        // With recording null, no frames are appended while analyze later reads the lists on the
        // same camera thread.
        recording = null
        rec.flash?.stop()
        binding.leftArrow.visibility = View.GONE
        binding.rightArrow.visibility = View.GONE
        cam?.post {
            stopRecordingSession(rec)
            val json = analyze(rec)
            // Without upload, the result opens at once; with it, the result opens after the upload
            // reports success or failure.
            ui.post { if (settings.uploadEnabled) upload(json) { openResult(json) } else openResult(json) }
        }
    }

    /** Camera thread: every analysis of the SDK over what the capture collected, as one session. */
    private fun analyze(rec: Recording): String {
        val n = rec.samples.size
        val tMs = DoubleArray(n) { rec.samples[it].tMs }
        // 181 samples spanning 6.0 s give 30 fps; fewer than two samples fall back to 30.
        val durS = if (n > 1) (tMs[n - 1] - tMs[0]) / 1000.0 else 0.0
        val fps = if (durS > 0) ((n - 1) / durS).toFloat() else 30f
        // ON onsets: every cue starts after a black gap.
        val onsets = rec.flash?.schedule()?.map { it.tMs }?.toDoubleArray() ?: DoubleArray(0)
        // Flattened sample-major: entry 3s + c holds channel c of sample s.
        val expected = DoubleArray(n * 3) { rec.samples[it / 3].expectedRgb[it % 3].toDouble() }
        // Region-major layout, i = r·3n + 3s + c; with n = 100, index 305 is region 1, sample 1,
        // channel 2. Each onset entry must hold ONSET_REGIONS regions.
        val regions = DoubleArray(ONSET_REGIONS * n * 3) { i -> rec.onset[i % (n * 3) / 3][i / (n * 3)][i % 3].toDouble() }
        val onset = ActiveLightOnset.analyze(expected, regions, tMs, n, ONSET_REGIONS, onsets, SETTLE_MS)
        // The onset fields replace those in ActiveLight's own result, so the JSON reports one
        // merged active-light verdict.
        val light = ActiveLight.analyze(rec.samples, fps).copy(
            onsetResponse = onset.onsetResponse, spatial3D = onset.spatial3D,
            noseDominant = onset.noseDominant, onsetValid = onset.valid)
        // Three ROI series, one per region in multi, each split into R, G and B arrays of length
        // n.
        val rois = (0 until 3).map { k ->
            Rppg.RoiRgbSeries(DoubleArray(n) { rec.multi[it][k][0].toDouble() },
                DoubleArray(n) { rec.multi[it][k][1].toDouble() }, DoubleArray(n) { rec.multi[it][k][2].toDouble() })
        }
        val rppg = Rppg.analyze(rois, tMs)
        val earMar = EarMar.analyze(rec.samples)
        val parallax = ParallaxYaw.analyze(rec.samples)
        val f3 = f3net.inferMulti(rec.crops)
        // A second scan, now fed the capture's timing, exposure and descriptor data, with 30 fps
        // as the expected rate.
        val scan = AntiInjection.scan(this, AntiInjection.Probe(rec.baselineFds, rec.width, rec.height,
            rec.dts.toDoubleArray(), rec.exposures.toList(), 30f))
        // The status text shows this later scan.
        ui.post { integrity = scan; showIntegrity() }
        return json(
            "sessionId" to UUID.randomUUID().toString(),
            "label" to settings.labelDefault,
            "appVersion" to BuildConfig.VERSION_NAME,
            "createdAt" to System.currentTimeMillis(),
            "frameCount" to rec.frames,
            "sampleCount" to n,
            "durationMs" to durS * 1000,
            "fps" to fps.toDouble(),
            "activeLight" to json("enabled" to (rec.flash != null), "ncc" to light.ncc.toDouble(),
                "lagMs" to light.lagMs.toDouble(), "pass" to light.pass, "onsetResponse" to light.onsetResponse,
                "spatial3D" to light.spatial3D, "noseDominant" to light.noseDominant,
                "onsetValid" to light.onsetValid, "onsetsUsed" to onset.nOnsetsUsed),
            "rppg" to json("pulsePresent" to rppg.pulsePresent, "bpm" to rppg.bpm, "snr" to rppg.snr,
                "phaseCoherence" to rppg.phaseCoherence, "pulseConf" to rppg.pulseConf,
                "replayHint" to rppg.replayHint, "analyzed" to rppg.analyzed),
            "parallax" to json("yawSpanDeg" to parallax.yawSpanDeg, "depthSpread" to parallax.depthSpread,
                "fitR2" to parallax.fitR2, "canonicalCorr" to parallax.canonicalCorr,
                "depthConfidence" to parallax.depthConfidence, "isPlane" to parallax.isPlane,
                "insufficientData" to parallax.insufficientData, "iedCosCorr" to parallax.iedCosCorr,
                "homographyInlier" to parallax.homographyInlier),
            "earMar" to json("blinkCount" to earMar.blinkCount, "marVariance" to earMar.marVariance,
                "dynamics" to earMar.dynamics),
            "f3net" to json("liveProb" to f3.liveProb, "available" to f3.available, "crops" to rec.crops.size),
            "integrity" to json("hard" to scan.hard, "flags" to JSONObject(scan.flags)),
            "motion" to rec.motion.toJson(),
            "video" to rec.video?.absolutePath,
            "rawDng" to rec.dng?.absolutePath,
        ).toString()
    }

    /**
     * Null values become JSONObject.NULL, so keys such as video and rawDng are still present when
     * empty.
     */
    private fun json(vararg kv: Pair<String, Any?>) = JSONObject().apply { for ((k, v) in kv) put(k, v ?: JSONObject.NULL) }

    /** POSTs the session to serverUrl off the main thread; the outcome shows in uploadPanel, then [done] runs. */
    private fun upload(json: String, done: () -> Unit) {
        binding.uploadPanel.visibility = View.VISIBLE
        binding.uploadBar.progress = 0
        binding.uploadText.text = "업로드 중…"
        // Read on the main thread before the worker thread starts.
        val url = settings.serverUrl
        Thread {
            val outcome = try {
                val body = json.toByteArray()
                val c = URL(url).openConnection() as HttpURLConnection
                c.requestMethod = "POST"
                c.doOutput = true
                c.connectTimeout = 10_000
                c.readTimeout = 15_000
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                // A fixed length sets Content-Length and streams the body instead of buffering it
                // all.
                c.setFixedLengthStreamingMode(body.size)
                c.outputStream.use { out ->
                    for (off in body.indices step UPLOAD_CHUNK) {
                        val len = minOf(UPLOAD_CHUNK, body.size - off)
                        out.write(body, off, len)
                        // A 20000-byte body reports 40%, 81% and 100%.
                        val p = (off + len) * 100 / body.size
                        ui.post { binding.uploadBar.progress = p }
                    }
                }
                val code = c.responseCode
                // Status 400 and above is read from the error stream; a missing stream becomes an
                // empty string.
                val answer = (if (code < 400) c.inputStream else c.errorStream)?.bufferedReader()?.use { it.readText() }.orEmpty()
                if (code !in 200..299) "업로드 실패: HTTP $code $answer"
                else "업로드 완료: " + (runCatching { "id=" + JSONObject(answer).getString("id") }.getOrNull() ?: answer)
            } catch (e: Exception) {
                "업로드 실패: ${e.message ?: e.javaClass.simpleName}"
            }
            // done runs on the main thread after both success and failure.
            ui.post { binding.uploadText.text = outcome; done() }
        }.start()
    }

    private fun openResult(json: String) {
        // The UI resets before leaving, so returning to this screen shows Start again.
        resetUi()
        startActivity(Intent(this, ResultActivity::class.java).putExtra(ResultActivity.EXTRA_SESSION_JSON, json))
    }

    companion object {
        private const val TAG = "AppTest"
        private const val REQ_CAMERA = 1
        private const val WIDTH = 1280
        private const val HEIGHT = 720
        /**
         * Sets both the flash schedule's length and the progress timeline.
         */
        const val CAPTURE_MS = 6500L
        private const val SETTLE_MS = 120.0
        private const val ONSET_REGIONS = 4
        /**
         * With MAX_CROPS, this sets the crop spacing: one crop every 30 samples, at most 5.
         */
        private const val CROP_EVERY = 30
        private const val MAX_CROPS = 5
        private const val UPLOAD_CHUNK = 8192
    }
}
