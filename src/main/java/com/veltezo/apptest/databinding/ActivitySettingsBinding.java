/*
 * Gives typed, non-null handles to the twenty-five child views of the activity_settings layout and
 * to its ScrollView root. Either inflate overload inflates the layout and passes the root to bind.
 * bind finds each child by id in a fixed alphabetical order, stops at the first one absent, and
 * only builds a binding once all are found. The class holds references only: it reads no values,
 * attaches no listeners and keeps no settings, so all behaviour on these switches, seek bars and
 * text fields lives with whatever uses the binding.
 */
package com.veltezo.apptest.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.materialswitch.MaterialSwitch;
import com.veltezo.apptest.R;

/**
 * Only bind constructs instances, so every public field of a live binding is non-null and never
 * reassigned.
 */
public final class ActivitySettingsBinding implements ViewBinding {
  /**
   * This is the same object passed to bind, narrowed to ScrollView by the cast there.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * The MaterialSwitch fields come from the Material Components library, so the layout must
   * declare these ids with that class or a subclass, or bind fails with ClassCastException.
   */
  @NonNull
  public final MaterialSwitch activeLightEnabled;

  @NonNull
  public final MaterialSwitch blurDetectEnabled;

  /**
   * Each TextView label field and SeekBar field here is a separate reference; nothing in this
   * class ties a label's text to a seek bar's progress, so callers must keep them in step.
   */
  @NonNull
  public final TextView blurThrLabel;

  @NonNull
  public final SeekBar blurThrSeek;

  @NonNull
  public final MaterialSwitch debugOverlayEnabled;

  @NonNull
  public final TextView detEdgeLabel;

  @NonNull
  public final SeekBar detEdgeSeek;

  @NonNull
  public final TextView detIntLabel;

  @NonNull
  public final SeekBar detIntSeek;

  /**
   * labelDefault and serverUrl are EditText fields; this class neither reads nor sets their text.
   */
  @NonNull
  public final EditText labelDefault;

  @NonNull
  public final MaterialSwitch landmarksShowEnabled;

  @NonNull
  public final MaterialSwitch lockExposureEnabled;

  @NonNull
  public final TextView minFaceLabel;

  @NonNull
  public final SeekBar minFaceSeek;

  @NonNull
  public final MaterialSwitch mirrorEnabled;

  @NonNull
  public final MaterialSwitch poseShowEnabled;

  @NonNull
  public final TextView poseThrLabel;

  @NonNull
  public final SeekBar poseThrSeek;

  @NonNull
  public final MaterialSwitch rawDngEnabled;

  @NonNull
  public final MaterialSwitch recordVideoEnabled;

  @NonNull
  public final Button saveButton;

  @NonNull
  public final MaterialSwitch securityShowEnabled;

  @NonNull
  public final EditText serverUrl;

  @NonNull
  public final MaterialSwitch torchAssistEnabled;

  @NonNull
  public final MaterialSwitch uploadEnabled;

  /**
   * Private and called only from bind after all twenty-five lookups have succeeded, so none of
   * these arguments can be null.
   */
  private ActivitySettingsBinding(@NonNull ScrollView rootView,
      @NonNull MaterialSwitch activeLightEnabled, @NonNull MaterialSwitch blurDetectEnabled,
      @NonNull TextView blurThrLabel, @NonNull SeekBar blurThrSeek,
      @NonNull MaterialSwitch debugOverlayEnabled, @NonNull TextView detEdgeLabel,
      @NonNull SeekBar detEdgeSeek, @NonNull TextView detIntLabel, @NonNull SeekBar detIntSeek,
      @NonNull EditText labelDefault, @NonNull MaterialSwitch landmarksShowEnabled,
      @NonNull MaterialSwitch lockExposureEnabled, @NonNull TextView minFaceLabel,
      @NonNull SeekBar minFaceSeek, @NonNull MaterialSwitch mirrorEnabled,
      @NonNull MaterialSwitch poseShowEnabled, @NonNull TextView poseThrLabel,
      @NonNull SeekBar poseThrSeek, @NonNull MaterialSwitch rawDngEnabled,
      @NonNull MaterialSwitch recordVideoEnabled, @NonNull Button saveButton,
      @NonNull MaterialSwitch securityShowEnabled, @NonNull EditText serverUrl,
      @NonNull MaterialSwitch torchAssistEnabled, @NonNull MaterialSwitch uploadEnabled) {
    this.rootView = rootView;
    this.activeLightEnabled = activeLightEnabled;
    this.blurDetectEnabled = blurDetectEnabled;
    this.blurThrLabel = blurThrLabel;
    this.blurThrSeek = blurThrSeek;
    this.debugOverlayEnabled = debugOverlayEnabled;
    this.detEdgeLabel = detEdgeLabel;
    this.detEdgeSeek = detEdgeSeek;
    this.detIntLabel = detIntLabel;
    this.detIntSeek = detIntSeek;
    this.labelDefault = labelDefault;
    this.landmarksShowEnabled = landmarksShowEnabled;
    this.lockExposureEnabled = lockExposureEnabled;
    this.minFaceLabel = minFaceLabel;
    this.minFaceSeek = minFaceSeek;
    this.mirrorEnabled = mirrorEnabled;
    this.poseShowEnabled = poseShowEnabled;
    this.poseThrLabel = poseThrLabel;
    this.poseThrSeek = poseThrSeek;
    this.rawDngEnabled = rawDngEnabled;
    this.recordVideoEnabled = recordVideoEnabled;
    this.saveButton = saveButton;
    this.securityShowEnabled = securityShowEnabled;
    this.serverUrl = serverUrl;
    this.torchAssistEnabled = torchAssistEnabled;
    this.uploadEnabled = uploadEnabled;
  }

  /**
   * Returns the ScrollView type rather than plain View, so callers get the concrete root without
   * casting.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Uses a null parent and no attachment, so per LayoutInflater the layout_ attributes on the XML
   * root produce no LayoutParams for it.
   */
  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false even when attaching, because with true LayoutInflater would return the
    // parent, and bind needs the layout's own ScrollView root. The parent is still passed so the
    // root gets LayoutParams that suit it.
    View root = inflater.inflate(R.layout.activity_settings, parent, false);
    // A true flag needs a non-null parent, since addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    // Both overloads end here, so inflating and binding an existing view are checked the same way.
    return bind(root);
  }

  /**
   * rootView must be a ScrollView containing all twenty-five ids. Another root type fails with
   * ClassCastException at construction, and a missing id fails with NullPointerException.
   */
  @NonNull
  public static ActivitySettingsBinding bind(@NonNull View rootView) {
    // Any missing view breaks out with its id, which is reported below.
    int id;
    // The labeled block lets each failed lookup jump straight past the constructor call to the
    // error report, with id still holding the id that failed.
    missingId: {
      // id must be set before each lookup, so that a break reports this view and not the one
      // looked up before it.
      id = R.id.activeLightEnabled;
      // findChildViewById searches rootView's descendants. The typed assignment means a view of
      // another class under this id fails here with ClassCastException instead of being stored.
      MaterialSwitch activeLightEnabled = ViewBindings.findChildViewById(rootView, id);
      if (activeLightEnabled == null) {
        break missingId;
      }

      id = R.id.blurDetectEnabled;
      MaterialSwitch blurDetectEnabled = ViewBindings.findChildViewById(rootView, id);
      if (blurDetectEnabled == null) {
        break missingId;
      }

      id = R.id.blurThrLabel;
      TextView blurThrLabel = ViewBindings.findChildViewById(rootView, id);
      if (blurThrLabel == null) {
        break missingId;
      }

      id = R.id.blurThrSeek;
      SeekBar blurThrSeek = ViewBindings.findChildViewById(rootView, id);
      if (blurThrSeek == null) {
        break missingId;
      }

      id = R.id.debugOverlayEnabled;
      MaterialSwitch debugOverlayEnabled = ViewBindings.findChildViewById(rootView, id);
      if (debugOverlayEnabled == null) {
        break missingId;
      }

      id = R.id.detEdgeLabel;
      TextView detEdgeLabel = ViewBindings.findChildViewById(rootView, id);
      if (detEdgeLabel == null) {
        break missingId;
      }

      id = R.id.detEdgeSeek;
      SeekBar detEdgeSeek = ViewBindings.findChildViewById(rootView, id);
      if (detEdgeSeek == null) {
        break missingId;
      }

      id = R.id.detIntLabel;
      TextView detIntLabel = ViewBindings.findChildViewById(rootView, id);
      if (detIntLabel == null) {
        break missingId;
      }

      id = R.id.detIntSeek;
      SeekBar detIntSeek = ViewBindings.findChildViewById(rootView, id);
      if (detIntSeek == null) {
        break missingId;
      }

      id = R.id.labelDefault;
      EditText labelDefault = ViewBindings.findChildViewById(rootView, id);
      if (labelDefault == null) {
        break missingId;
      }

      id = R.id.landmarksShowEnabled;
      MaterialSwitch landmarksShowEnabled = ViewBindings.findChildViewById(rootView, id);
      if (landmarksShowEnabled == null) {
        break missingId;
      }

      id = R.id.lockExposureEnabled;
      MaterialSwitch lockExposureEnabled = ViewBindings.findChildViewById(rootView, id);
      if (lockExposureEnabled == null) {
        break missingId;
      }

      id = R.id.minFaceLabel;
      TextView minFaceLabel = ViewBindings.findChildViewById(rootView, id);
      if (minFaceLabel == null) {
        break missingId;
      }

      id = R.id.minFaceSeek;
      SeekBar minFaceSeek = ViewBindings.findChildViewById(rootView, id);
      if (minFaceSeek == null) {
        break missingId;
      }

      id = R.id.mirrorEnabled;
      MaterialSwitch mirrorEnabled = ViewBindings.findChildViewById(rootView, id);
      if (mirrorEnabled == null) {
        break missingId;
      }

      id = R.id.poseShowEnabled;
      MaterialSwitch poseShowEnabled = ViewBindings.findChildViewById(rootView, id);
      if (poseShowEnabled == null) {
        break missingId;
      }

      id = R.id.poseThrLabel;
      TextView poseThrLabel = ViewBindings.findChildViewById(rootView, id);
      if (poseThrLabel == null) {
        break missingId;
      }

      id = R.id.poseThrSeek;
      SeekBar poseThrSeek = ViewBindings.findChildViewById(rootView, id);
      if (poseThrSeek == null) {
        break missingId;
      }

      id = R.id.rawDngEnabled;
      MaterialSwitch rawDngEnabled = ViewBindings.findChildViewById(rootView, id);
      if (rawDngEnabled == null) {
        break missingId;
      }

      id = R.id.recordVideoEnabled;
      MaterialSwitch recordVideoEnabled = ViewBindings.findChildViewById(rootView, id);
      if (recordVideoEnabled == null) {
        break missingId;
      }

      id = R.id.saveButton;
      // Only the reference is bound; no click handling is attached here.
      Button saveButton = ViewBindings.findChildViewById(rootView, id);
      if (saveButton == null) {
        break missingId;
      }

      id = R.id.securityShowEnabled;
      MaterialSwitch securityShowEnabled = ViewBindings.findChildViewById(rootView, id);
      if (securityShowEnabled == null) {
        break missingId;
      }

      id = R.id.serverUrl;
      EditText serverUrl = ViewBindings.findChildViewById(rootView, id);
      if (serverUrl == null) {
        break missingId;
      }

      id = R.id.torchAssistEnabled;
      MaterialSwitch torchAssistEnabled = ViewBindings.findChildViewById(rootView, id);
      if (torchAssistEnabled == null) {
        break missingId;
      }

      id = R.id.uploadEnabled;
      MaterialSwitch uploadEnabled = ViewBindings.findChildViewById(rootView, id);
      if (uploadEnabled == null) {
        break missingId;
      }

      // Reached only when every lookup returned a view, so the binding is built whole or not at
      // all.
      return new ActivitySettingsBinding((ScrollView) rootView, activeLightEnabled,
          blurDetectEnabled, blurThrLabel, blurThrSeek, debugOverlayEnabled, detEdgeLabel,
          detEdgeSeek, detIntLabel, detIntSeek, labelDefault, landmarksShowEnabled,
          lockExposureEnabled, minFaceLabel, minFaceSeek, mirrorEnabled, poseShowEnabled,
          poseThrLabel, poseThrSeek, rawDngEnabled, recordVideoEnabled, saveButton,
          securityShowEnabled, serverUrl, torchAssistEnabled, uploadEnabled);
    }
    // The report names only the first missing id in lookup order; later gaps show up one at a time
    // on later runs. For example, if only serverUrl were absent, id would hold R.id.serverUrl and
    // the name would read com.veltezo.apptest:id/serverUrl, in Resources' package:type/entry form.
    String missingId = rootView.getResources().getResourceName(id);
    // Throws instead of returning null, which keeps bind's @NonNull return type; views already
    // found are discarded.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
