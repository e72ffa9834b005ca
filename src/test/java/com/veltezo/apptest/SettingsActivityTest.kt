/*
 * SettingsActivity loads every field from AppSettings, relabels each slider as it moves, and on
 * Save writes all fields back and finishes. The test seeds AppSettings before building the
 * activity. It then moves sliders and edits fields through the view binding, and reads the stored
 * values after the click.
 */
package com.veltezo.apptest

import android.view.ViewGroup
import com.veltezo.apptest.databinding.ActivitySettingsBinding
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    private val settings = AppSettings(RuntimeEnvironment.getApplication())

    @Test fun fieldsLoadSlidersRelabelAndSaveStoresAll() {
        settings.serverUrl = "http://127.0.0.1:8099/sessions"
        settings.labelDefault = "print"
        settings.recordVideo = true
        settings.mirror = false
        settings.minFaceSize = 150
        settings.detectMaxEdge = 400
        val a = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // The binding is attached to the first child of the content view, which is the inflated
        // layout root.
        val b = ActivitySettingsBinding.bind(a.findViewById<ViewGroup>(android.R.id.content).getChildAt(0))
        assertEquals("http://127.0.0.1:8099/sessions", b.serverUrl.text.toString())
        assertEquals("print", b.labelDefault.text.toString())
        assertTrue(b.recordVideoEnabled.isChecked)
        assertFalse(b.mirrorEnabled.isChecked)
        // A minimum face size of 150 px sits at progress 140.
        assertEquals(140, b.minFaceSeek.progress)
        assertEquals(a.getString(R.string.min_face_size) + ": 150px", b.minFaceLabel.text.toString())
        // 400 px is not on the 64 px grid from 320: it shows, and saves, as 384.
        assertEquals(a.getString(R.string.detect_max_edge) + ": 384px", b.detEdgeLabel.text.toString())

        // Progress 20 reads as 25 degrees and progress 11 reads as 0.12, and those are the values
        // saved.
        b.poseThrSeek.progress = 20
        assertEquals(a.getString(R.string.pose_threshold) + ": 25°", b.poseThrLabel.text.toString())
        b.blurThrSeek.progress = 11
        assertEquals(a.getString(R.string.blur_threshold) + ": 0.12", b.blurThrLabel.text.toString())
        // A label of only spaces is saved as real.
        b.labelDefault.setText("  ")
        b.uploadEnabled.isChecked = true
        // Interval progress 3 saves an interval of 4.
        b.detIntSeek.progress = 3
        b.saveButton.performClick()

        // Saving finishes the activity and keeps untouched fields, such as the server URL, as they
        // were loaded.
        assertTrue(a.isFinishing)
        assertEquals("real", settings.labelDefault)
        assertEquals("http://127.0.0.1:8099/sessions", settings.serverUrl)
        assertTrue(settings.uploadEnabled)
        assertTrue(settings.recordVideo)
        assertFalse(settings.mirror)
        assertEquals(150, settings.minFaceSize)
        assertEquals(25, settings.poseThreshold)
        assertEquals(0.12f, settings.blurThreshold, 1e-6f)
        assertEquals(384, settings.detectMaxEdge)
        assertEquals(4, settings.detectInterval)
    }
}
