// The start command's host: runs the app under Robolectric from its launcher, with the camera
// stand-in (FakeCamera) showing the images of a folder, presses Start, advances the looper clock
// until the result screen opens and prints the session JSON handed to it.
// Run through Maven: see README ("Start").
package com.veltezo.stubs

import android.Manifest
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Looper
import com.veltezo.apptest.AppSettings
import com.veltezo.apptest.R
import com.veltezo.apptest.ResultActivity
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.time.Duration
import kotlin.system.exitProcess

object Host {
    /** Advances the clock in display frames, letting every background looper finish each step's work. */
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

    /** Steps until the activity starts another one, for at most [maxMs] of looper time. */
    fun stepUntilStarted(activity: android.app.Activity, maxMs: Long): Intent? {
        var waited = 0L
        while (waited < maxMs) {
            shadowOf(activity).nextStartedActivity?.let { return it }
            step(100)
            waited += 100
        }
        return shadowOf(activity).nextStartedActivity
    }
}

@RunWith(RobolectricTestRunner::class)
class StartRun {
    @Test fun run() {
        val app = RuntimeEnvironment.getApplication()
        val frames = File(System.getProperty("start.frames")).listFiles()!!
            .filter { it.extension.lowercase() in setOf("png", "jpg", "jpeg") }.sorted()
            .map { f -> f.inputStream().use { BitmapFactory.decodeStream(it) } }
        require(frames.isNotEmpty()) { "no images in " + System.getProperty("start.frames") }
        ShadowChoreographer.setPaused(true)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        FakeCamera.install(app, frames)
        System.getProperty("start.server")?.takeIf { it.isNotBlank() }?.let {
            AppSettings(app).apply { serverUrl = it; uploadEnabled = true }
        }
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activity = Robolectric.buildActivity(Class.forName(launcher.component!!.className).asSubclass(android.app.Activity::class.java), launcher).setup().get()
        Host.step(1000)
        activity.findViewById<android.view.View>(R.id.startButton).performClick()
        val result = Host.stepUntilStarted(activity, 60_000) ?: error("the result screen did not open")
        System.err.println(activity.findViewById<android.widget.TextView>(R.id.uploadText).text)
        println(result.getStringExtra(ResultActivity.EXTRA_SESSION_JSON))
    }
}

fun main(args: Array<String>) {
    System.setProperty("start.frames", args[0])
    System.setProperty("start.server", args.getOrElse(1) { "" })
    val result = JUnitCore().run(StartRun::class.java)
    result.failures.forEach { System.err.println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
