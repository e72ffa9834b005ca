/*
 * Drives CaptureActivity end to end under Robolectric with a fake camera feed. It checks the
 * session JSON handed to ResultActivity, the on-screen hints and badges, stopping a capture, and
 * uploading. Each test writes AppSettings first and then builds the activity through open(), so
 * the activity sees those values from its first frame. Time moves only through Host.step and
 * Host.stepUntilStarted, and FakeCamera.show swaps frames between steps. Every check therefore
 * follows a step long enough for the new frames to reach the screen.
 */
package com.veltezo.apptest

import android.Manifest
import android.hardware.Sensor
import android.hardware.SensorManager
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.veltezo.stubs.FakeCamera
import com.veltezo.stubs.Host
import com.veltezo.stubs.UploadServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowSensor
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class CaptureActivityTest {
    @get:Rule val tmp = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication()
    private val settings = AppSettings(app)

    @Before fun setUp() {
        // While paused, the shadow choreographer keeps frame callbacks from firing on their own,
        // so the time each test steps through decides how much runs.
        ShadowChoreographer.setPaused(true)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // Every test starts from a single centred face frame; tests that need other frames replace
        // it with FakeCamera.show.
        FakeCamera.install(app, listOf(Frames.face()))
    }

    /**
     * setup() takes the activity through create, start and resume, and the 300 ms step then lets
     * the first frames reach the views before any assertion.
     */
    private fun open(): CaptureActivity =
        Robolectric.buildActivity(CaptureActivity::class.java).setup().get().also { Host.step(300) }

    private fun text(a: CaptureActivity, id: Int) = a.findViewById<TextView>(id)
    /**
     * Gives null when the hint view is not visible, so assertNull(hint(a)) means the hint is
     * hidden, not merely empty.
     */
    private fun hint(a: CaptureActivity) = text(a, R.id.hintText).takeIf { it.visibility == View.VISIBLE }?.text?.toString()

    /** Start, then the whole capture: the result screen gets one session with every analysis. */
    private fun capture(a: CaptureActivity): JSONObject? {
        a.findViewById<Button>(R.id.startButton).performClick()
        // The budget is 3000 ms plus the capture length plus 5000 ms of slack; the 3000 ms is also
        // the lead time stopAbortsTheCapture steps past. Null means no activity started in time,
        // and callers then fail on !!.
        val started = Host.stepUntilStarted(a, 3000 + CaptureActivity.CAPTURE_MS + 5000) ?: return null
        assertEquals(ResultActivity::class.java.name, started.component!!.className)
        // The session travels as a JSON string extra, so parsing it here also checks that it is
        // well formed.
        return JSONObject(started.getStringExtra(ResultActivity.EXTRA_SESSION_JSON)!!)
    }

    @Test fun captureBuildsTheSessionAndOpensTheResult() {
        // Both values are written before open(), and the label and video checks below show they
        // reached the session.
        settings.labelDefault = "spoof"
        settings.recordVideo = true
        val session = capture(open())!!
        for (key in listOf("activeLight", "rppg", "parallax", "earMar", "f3net", "integrity", "motion"))
            assertTrue(key, session.has(key))
        assertEquals("spoof", session.getString("label"))
        assertEquals(BuildConfig.VERSION_NAME, session.getString("appVersion"))
        // More than 150 frames were counted, and there is one sample for every frame.
        assertTrue(session.getInt("frameCount") > 150)
        assertEquals(session.getInt("frameCount"), session.getInt("sampleCount"))
        assertTrue(session.getJSONObject("activeLight").getBoolean("onsetValid"))
        assertFalse(session.getJSONObject("f3net").getBoolean("available"))
        assertTrue(session.getString("video").endsWith(".mp4"))
        val flags = session.getJSONObject("integrity").getJSONObject("flags")
        // The fake camera's 1280x720 frames and steady 30 fps appear in the integrity flags as
        // strings.
        assertEquals("1280x720", flags.getString("frame_resolution"))
        assertEquals("30.0", flags.getString("measured_fps"))
    }

    @Test fun screenStatesFollowTheFrames() {
        val sm = app.getSystemService(SensorManager::class.java)
        // The light sensor is added before open(), and its 250 lx event below shows on the light
        // badge after a 100 ms step.
        val light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT).also { shadowOf(sm).addSensor(it) }
        settings.debugOverlay = true
        val a = open()
        assertNull(hint(a))
        assertEquals(View.VISIBLE, text(a, R.id.statusText).visibility)
        assertTrue(text(a, R.id.statusText).text.contains("native_core: 활성"))
        assertTrue(text(a, R.id.debugOverlay).text.contains(" fps  1280x720\n"))
        assertTrue(text(a, R.id.debugOverlay).text.contains("detect 512px every 2"))
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(light, floatArrayOf(250f)).build())
        Host.step(100)
        assertEquals("250 lx", text(a, R.id.lightBadge).text.toString())
        // Each frame swap is followed by a 200 ms step before the hint is read: first a blank
        // frame, then a face a tenth of the 360 px width (36 px), then a face filled out on one
        // side.
        FakeCamera.show(listOf(Frames.blank()))
        Host.step(200)
        assertEquals("얼굴이 보이지 않습니다", hint(a))
        FakeCamera.show(listOf(Frames.face(widthFrac = 0.1f)))
        Host.step(200)
        assertEquals("더 가까이 와 주세요", hint(a))
        // A threshold of 5 lets the lopsided oval from Frames.face(side = 1) trip the pose hint,
        // and the test accepts either arrow.
        settings.poseThreshold = 5
        FakeCamera.show(listOf(Frames.face(side = 1)))
        Host.step(200)
        assertEquals("정면을 바라봐 주세요", hint(a))
        assertTrue(text(a, R.id.leftArrow).visibility == View.VISIBLE || text(a, R.id.rightArrow).visibility == View.VISIBLE)
        // Turning poseShow off while the turned frame is still showing clears the hint after one
        // step, so the setting is read while the activity runs.
        settings.poseShow = false
        Host.step(200)
        assertNull(hint(a))
    }

    @Test fun stopAbortsTheCapture() {
        val a = open()
        val button = a.findViewById<Button>(R.id.startButton)
        button.performClick()
        assertEquals("Stop", button.text.toString())
        // Stepping through the 3000 ms lead plus half the capture puts the run midway, where the
        // left arrow is showing.
        Host.step(3000 + CaptureActivity.CAPTURE_MS / 2)
        assertEquals(View.VISIBLE, text(a, R.id.leftArrow).visibility)
        button.performClick()
        assertEquals("Start", button.text.toString())
        // Stopping resets the button and the progress. A full capture length later no activity has
        // started, so the stopped run never completes.
        assertEquals("0%", text(a, R.id.progressPercent).text.toString())
        Host.step(CaptureActivity.CAPTURE_MS)
        assertNull(shadowOf(a).nextStartedActivity)
    }

    @Test fun uploadStoresTheSessionOnTheServer() {
        val folder = tmp.newFolder()
        // Port 0 lets the server take a free port, and use closes the server even when an
        // assertion fails.
        UploadServer(0, folder.toPath()).use { server ->
            settings.uploadEnabled = true
            settings.serverUrl = "http://127.0.0.1:${server.port()}/sessions"
            val a = open()
            val session = capture(a)!!
            // Exactly one file is stored, its JSON equals the session the result screen got, and
            // its name without extension is the id shown on screen.
            val stored = folder.listFiles()!!.single()
            assertEquals(session.toString(), JSONObject(stored.readText()).toString())
            // No label was set in this test, so the session carries the default label.
            assertEquals("real", session.getString("label"))
            assertEquals("업로드 완료: id=" + stored.nameWithoutExtension, text(a, R.id.uploadText).text.toString())
        }
    }

    @Test fun uploadFailureIsShownAndTheResultStillOpens() {
        // Binding port 0 and closing the socket at once yields a port nothing listens on, so the
        // upload cannot connect.
        val port = ServerSocket(0).use { it.localPort }
        settings.uploadEnabled = true
        settings.serverUrl = "http://127.0.0.1:$port/sessions"
        val a = open()
        // The capture still reaches ResultActivity even though the upload failed.
        assertNotNull(capture(a))
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.uploadPanel).visibility)
        assertTrue(text(a, R.id.uploadText).text.startsWith("업로드 실패"))
    }
}
