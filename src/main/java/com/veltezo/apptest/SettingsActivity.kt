/*
 * Loads the AppSettings values into a settings screen, lets the user edit them, and writes them
 * back only when save is pressed. Each numeric setting sits on a zero-based seek bar with a fixed
 * offset and step. The same formula is repeated in the load, label and save code, so a change to
 * one must be made in all three.
 */
package com.veltezo.apptest

import android.os.Bundle
import android.widget.SeekBar
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.veltezo.apptest.databinding.ActivitySettingsBinding

class SettingsActivity : AppCompatActivity() {
    private lateinit var binding: ActivitySettingsBinding
    private lateinit var settings: AppSettings

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        settings = AppSettings(this)

        binding.serverUrl.setText(settings.serverUrl)
        binding.labelDefault.setText(settings.labelDefault)
        binding.uploadEnabled.isChecked = settings.uploadEnabled
        binding.activeLightEnabled.isChecked = settings.activeLightEnabled
        binding.recordVideoEnabled.isChecked = settings.recordVideo
        binding.lockExposureEnabled.isChecked = settings.lockExposure
        binding.landmarksShowEnabled.isChecked = settings.landmarksShow
        binding.poseShowEnabled.isChecked = settings.poseShow
        binding.mirrorEnabled.isChecked = settings.mirror
        binding.securityShowEnabled.isChecked = settings.securityShow
        binding.blurDetectEnabled.isChecked = settings.blurDetect
        binding.rawDngEnabled.isChecked = settings.rawDng
        binding.torchAssistEnabled.isChecked = settings.torchAssist
        binding.debugOverlayEnabled.isChecked = settings.debugOverlay
        // Progress is the stored value minus its offset, clamped to the bar range: face size
        // 10..300 px maps to 0..290, and pose threshold 5..45 degrees maps to 0..40.
        binding.minFaceSeek.progress = (settings.minFaceSize - 10).coerceIn(0, 290)
        binding.poseThrSeek.progress = (settings.poseThreshold - 5).coerceIn(0, 40)
        // The fraction is scaled to hundredths, so 0.15 becomes progress 14. toInt truncates
        // rather than rounds.
        binding.blurThrSeek.progress = ((settings.blurThreshold * 100).toInt() - 1).coerceIn(0, 49)
        // Edge length moves in steps of 64 from 320, so 448 gives progress 2. A stored 500 also
        // gives 2 because the division drops the remainder, and saving then writes 448.
        binding.detEdgeSeek.progress = ((settings.detectMaxEdge - 320) / 64).coerceIn(0, 6)
        binding.detIntSeek.progress = (settings.detectInterval - 1).coerceIn(0, 7)
        updateLabels()

        // Dragging only refreshes the captions. Nothing reaches settings until save.
        val listener = object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(s: SeekBar?, p: Int, u: Boolean) { updateLabels() }
            override fun onStartTrackingTouch(s: SeekBar?) {}
            override fun onStopTrackingTouch(s: SeekBar?) {}
        }
        binding.minFaceSeek.setOnSeekBarChangeListener(listener)
        binding.poseThrSeek.setOnSeekBarChangeListener(listener)
        binding.blurThrSeek.setOnSeekBarChangeListener(listener)
        binding.detEdgeSeek.setOnSeekBarChangeListener(listener)
        binding.detIntSeek.setOnSeekBarChangeListener(listener)

        binding.saveButton.setOnClickListener {
            settings.serverUrl = binding.serverUrl.text.toString().trim()
            // A blank label falls back to "real", while a blank server URL is stored as empty.
            settings.labelDefault = binding.labelDefault.text.toString().trim().ifEmpty { "real" }
            settings.uploadEnabled = binding.uploadEnabled.isChecked
            settings.activeLightEnabled = binding.activeLightEnabled.isChecked
            settings.recordVideo = binding.recordVideoEnabled.isChecked
            settings.lockExposure = binding.lockExposureEnabled.isChecked
            settings.landmarksShow = binding.landmarksShowEnabled.isChecked
            settings.poseShow = binding.poseShowEnabled.isChecked
            settings.mirror = binding.mirrorEnabled.isChecked
            settings.securityShow = binding.securityShowEnabled.isChecked
            settings.blurDetect = binding.blurDetectEnabled.isChecked
            settings.rawDng = binding.rawDngEnabled.isChecked
            settings.torchAssist = binding.torchAssistEnabled.isChecked
            settings.debugOverlay = binding.debugOverlayEnabled.isChecked
            // Each numeric setting is saved as its offset plus progress times its step, so blur
            // progress 14 saves 0.15.
            settings.minFaceSize = 10 + binding.minFaceSeek.progress
            settings.poseThreshold = 5 + binding.poseThrSeek.progress
            settings.blurThreshold = (1 + binding.blurThrSeek.progress) / 100f
            settings.detectMaxEdge = 320 + binding.detEdgeSeek.progress * 64
            settings.detectInterval = 1 + binding.detIntSeek.progress
            Toast.makeText(this, "저장됨", Toast.LENGTH_SHORT).show()
            // Leaving by Back instead of save discards the edits, since settings are written only
            // here.
            finish()
        }
    }

    /**
     * Shared with updateLabels so the caption uses the same formula as save.
     */
    private fun edgeVal() = 320 + binding.detEdgeSeek.progress * 64

    private fun updateLabels() {
        binding.minFaceLabel.text = getString(R.string.min_face_size) + ": " + (10 + binding.minFaceSeek.progress) + "px"
        binding.poseThrLabel.text = getString(R.string.pose_threshold) + ": " + (5 + binding.poseThrSeek.progress) + "°"
        // %.2f shows the fraction to two decimals, so progress 49 reads 0.50.
        binding.blurThrLabel.text = (getString(R.string.blur_threshold) + ": %.2f").format((1 + binding.blurThrSeek.progress) / 100f)
        binding.detEdgeLabel.text = getString(R.string.detect_max_edge) + ": " + edgeVal() + "px"
        binding.detIntLabel.text = getString(R.string.detect_interval) + ": " + (1 + binding.detIntSeek.progress)
    }
}
