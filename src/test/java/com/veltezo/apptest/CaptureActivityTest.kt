package com.veltezo.apptest

import android.Manifest
import android.view.View
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import com.veltezo.stubs.FakeCamera

@RunWith(RobolectricTestRunner::class)
class CaptureActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before fun setUp() {
        ShadowChoreographer.setPaused(true)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        FakeCamera.install(app, listOf(Frames.face()))
    }

    @Test fun captureEndToEnd() {
        val a = Robolectric.buildActivity(CaptureActivity::class.java).setup().get()
        Frames.step(500)
        val b = a.findViewById<android.widget.TextView>(R.id.hintText)
        println("HINT " + b.text + " vis=" + b.visibility)
        a.findViewById<View>(R.id.startButton).performClick()
        Frames.step(3000 + CaptureActivity.CAPTURE_MS + 1000)
        val next = shadowOf(a).nextStartedActivity
        val json = JSONObject(next.getStringExtra(ResultActivity.EXTRA_SESSION_JSON)!!)
        println("SESSION " + json.toString(1).take(4000))
    }
}
