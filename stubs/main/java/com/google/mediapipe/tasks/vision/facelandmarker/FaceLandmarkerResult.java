// Stand-in for MediaPipe's FaceLandmarkerResult (tasks-vision is not served here).
package com.google.mediapipe.tasks.vision.facelandmarker;

import com.google.mediapipe.tasks.components.containers.NormalizedLandmark;
import java.util.List;

/**
 * Holds only landmarks, unlike MediaPipe's result, which also has blendshapes, matrices and a
 * timestamp.
 */
public final class FaceLandmarkerResult {
  private final List<List<NormalizedLandmark>> faceLandmarks;

  FaceLandmarkerResult(List<List<NormalizedLandmark>> faceLandmarks) {
    this.faceLandmarks = faceLandmarks;
  }

  public List<List<NormalizedLandmark>> faceLandmarks() {
    return faceLandmarks;
  }
}
