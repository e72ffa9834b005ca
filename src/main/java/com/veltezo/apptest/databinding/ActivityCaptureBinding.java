/*
 * Gives typed, non-null handles to the nineteen child views of the activity_capture layout and to
 * its FrameLayout root. Both inflate overloads inflate that layout and pass the result to bind.
 * bind finds each child by id in a fixed order and calls the private constructor only once every
 * one is found. Because bind is the only caller of the constructor, any existing binding has every
 * field set; a layout missing an id fails in bind instead.
 */
package com.veltezo.apptest.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.veltezo.apptest.LandmarkOverlayView;
import com.veltezo.apptest.R;

/**
 * All fields are final and assigned once in the constructor, so a binding's view references never
 * change after it is built.
 */
public final class ActivityCaptureBinding implements ViewBinding {
  /**
   * bind gets this by casting the view it was given, so it is the same object the caller passed to
   * bind.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout cameraStage;

  @NonNull
  public final TextView countdownText;

  @NonNull
  public final TextView debugOverlay;

  @NonNull
  public final ImageView faceGuide;

  @NonNull
  public final View flashOverlay;

  @NonNull
  public final TextView hintText;

  @NonNull
  public final LandmarkOverlayView landmarkOverlay;

  @NonNull
  public final TextView leftArrow;

  @NonNull
  public final TextView lightBadge;

  @NonNull
  public final Button optionsButton;

  @NonNull
  public final ImageView previewView;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final TextView progressPercent;

  @NonNull
  public final TextView rightArrow;

  @NonNull
  public final Button startButton;

  @NonNull
  public final TextView statusText;

  @NonNull
  public final ProgressBar uploadBar;

  @NonNull
  public final LinearLayout uploadPanel;

  @NonNull
  public final TextView uploadText;

  /**
   * Private, so a binding can only come from bind, which has already checked that every argument
   * is non-null.
   */
  private ActivityCaptureBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout cameraStage,
      @NonNull TextView countdownText, @NonNull TextView debugOverlay,
      @NonNull ImageView faceGuide, @NonNull View flashOverlay, @NonNull TextView hintText,
      @NonNull LandmarkOverlayView landmarkOverlay, @NonNull TextView leftArrow,
      @NonNull TextView lightBadge, @NonNull Button optionsButton, @NonNull ImageView previewView,
      @NonNull ProgressBar progressBar, @NonNull TextView progressPercent,
      @NonNull TextView rightArrow, @NonNull Button startButton, @NonNull TextView statusText,
      @NonNull ProgressBar uploadBar, @NonNull LinearLayout uploadPanel,
      @NonNull TextView uploadText) {
    this.rootView = rootView;
    this.cameraStage = cameraStage;
    this.countdownText = countdownText;
    this.debugOverlay = debugOverlay;
    this.faceGuide = faceGuide;
    this.flashOverlay = flashOverlay;
    this.hintText = hintText;
    this.landmarkOverlay = landmarkOverlay;
    this.leftArrow = leftArrow;
    this.lightBadge = lightBadge;
    this.optionsButton = optionsButton;
    this.previewView = previewView;
    this.progressBar = progressBar;
    this.progressPercent = progressPercent;
    this.rightArrow = rightArrow;
    this.startButton = startButton;
    this.statusText = statusText;
    this.uploadBar = uploadBar;
    this.uploadPanel = uploadPanel;
    this.uploadText = uploadText;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Passes a null parent and no attachment, so per LayoutInflater the layout_ attributes on the
   * layout's root element are not turned into LayoutParams for it.
   */
  @NonNull
  public static ActivityCaptureBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCaptureBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot false even when attaching, so the call returns the layout's own
    // root and not the parent, which is the view bind must cast to FrameLayout. Passing parent
    // still gives the root LayoutParams that suit that parent.
    View root = inflater.inflate(R.layout.activity_capture, parent, false);
    // Attaching is done here by hand after inflation, so a true flag needs a non-null parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The view must be a FrameLayout whose descendants carry all nineteen ids. A root of another
   * type throws ClassCastException at the cast below, and a missing id throws
   * NullPointerException.
   */
  @NonNull
  public static ActivityCaptureBinding bind(@NonNull View rootView) {
    // Any missing view breaks out with its id, which is reported below.
    int id;
    missingId: {
      // id is set before each lookup so that it always names the view being sought and a break
      // reports exactly that view; moving an assignment after its lookup would blame the previous
      // view.
      id = R.id.cameraStage;
      // findChildViewById searches rootView's descendants. The result goes into a typed local, so
      // a view of another type under this id fails here with ClassCastException.
      FrameLayout cameraStage = ViewBindings.findChildViewById(rootView, id);
      if (cameraStage == null) {
        break missingId;
      }

      id = R.id.countdownText;
      TextView countdownText = ViewBindings.findChildViewById(rootView, id);
      if (countdownText == null) {
        break missingId;
      }

      id = R.id.debugOverlay;
      TextView debugOverlay = ViewBindings.findChildViewById(rootView, id);
      if (debugOverlay == null) {
        break missingId;
      }

      id = R.id.faceGuide;
      ImageView faceGuide = ViewBindings.findChildViewById(rootView, id);
      if (faceGuide == null) {
        break missingId;
      }

      id = R.id.flashOverlay;
      View flashOverlay = ViewBindings.findChildViewById(rootView, id);
      if (flashOverlay == null) {
        break missingId;
      }

      id = R.id.hintText;
      TextView hintText = ViewBindings.findChildViewById(rootView, id);
      if (hintText == null) {
        break missingId;
      }

      id = R.id.landmarkOverlay;
      // The only custom view class in this binding, so the layout must declare this id as
      // LandmarkOverlayView or a subclass.
      LandmarkOverlayView landmarkOverlay = ViewBindings.findChildViewById(rootView, id);
      if (landmarkOverlay == null) {
        break missingId;
      }

      id = R.id.leftArrow;
      TextView leftArrow = ViewBindings.findChildViewById(rootView, id);
      if (leftArrow == null) {
        break missingId;
      }

      id = R.id.lightBadge;
      TextView lightBadge = ViewBindings.findChildViewById(rootView, id);
      if (lightBadge == null) {
        break missingId;
      }

      id = R.id.optionsButton;
      Button optionsButton = ViewBindings.findChildViewById(rootView, id);
      if (optionsButton == null) {
        break missingId;
      }

      id = R.id.previewView;
      ImageView previewView = ViewBindings.findChildViewById(rootView, id);
      if (previewView == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.progressPercent;
      TextView progressPercent = ViewBindings.findChildViewById(rootView, id);
      if (progressPercent == null) {
        break missingId;
      }

      id = R.id.rightArrow;
      TextView rightArrow = ViewBindings.findChildViewById(rootView, id);
      if (rightArrow == null) {
        break missingId;
      }

      id = R.id.startButton;
      Button startButton = ViewBindings.findChildViewById(rootView, id);
      if (startButton == null) {
        break missingId;
      }

      id = R.id.statusText;
      TextView statusText = ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      id = R.id.uploadBar;
      ProgressBar uploadBar = ViewBindings.findChildViewById(rootView, id);
      if (uploadBar == null) {
        break missingId;
      }

      id = R.id.uploadPanel;
      LinearLayout uploadPanel = ViewBindings.findChildViewById(rootView, id);
      if (uploadPanel == null) {
        break missingId;
      }

      id = R.id.uploadText;
      TextView uploadText = ViewBindings.findChildViewById(rootView, id);
      if (uploadText == null) {
        break missingId;
      }

      // Reached only when all nineteen lookups returned non-null views.
      return new ActivityCaptureBinding((FrameLayout) rootView, cameraStage, countdownText,
          debugOverlay, faceGuide, flashOverlay, hintText, landmarkOverlay, leftArrow, lightBadge,
          optionsButton, previewView, progressBar, progressPercent, rightArrow, startButton,
          statusText, uploadBar, uploadPanel, uploadText);
    }
    // Only the first missing id in lookup order is reported, even if others are also absent, and
    // the views already found are dropped. For example, if only previewView were absent, id would
    // hold R.id.previewView, and getResourceName would give a package:type/entry name,
    // com.veltezo.apptest:id/previewView.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing keeps bind's @NonNull promise, since it never returns a partial or null binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
