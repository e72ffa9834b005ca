// Stand-in for MediaPipe's FaceLandmarker: tasks-vision is not served here and its face model can't
// be had. It finds the one "face" as the pixels that differ from the frame's border colour and lays
// a fixed 478-point face template over their bounding box; the nose and the other raised points
// shift towards the side the face's mass leans to, so an off-centre blob reads as a turned head.
// A frame with nothing but the border colour has no face.
package com.google.mediapipe.tasks.vision.facelandmarker;

import android.content.Context;
import android.graphics.Bitmap;
import com.google.mediapipe.framework.image.BitmapExtractor;
import com.google.mediapipe.framework.image.MPImage;
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark;
import com.google.mediapipe.tasks.core.BaseOptions;
import com.google.mediapipe.tasks.vision.core.RunningMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class FaceLandmarker {
  private static final int POINTS = 478;
  /** Sum of channel differences from the border colour that counts as face. */
  private static final int TOLERANCE = 48;
  /** Template (u, v, depth): u, v in [-1, 1] across the face box, depth 0 at the outline, 1 at the nose. */
  private static final float[][] TEMPLATE = template();

  private final FaceLandmarkerOptions options;
  private long lastTimestampMs = Long.MIN_VALUE;

  private FaceLandmarker(FaceLandmarkerOptions options) {
    this.options = options;
  }

  public static FaceLandmarker createFromOptions(Context context, FaceLandmarkerOptions options) {
    return new FaceLandmarker(options);
  }

  public FaceLandmarkerResult detectForVideo(MPImage image, long timestampMs) {
    if (options.runningMode != RunningMode.VIDEO) {
      throw new IllegalStateException("not created in VIDEO mode");
    }
    if (timestampMs <= lastTimestampMs) {
      throw new IllegalArgumentException("timestamps must increase");
    }
    lastTimestampMs = timestampMs;
    Bitmap bmp = BitmapExtractor.extract(image);
    int w = bmp.getWidth();
    int h = bmp.getHeight();
    int[] px = new int[w * h];
    bmp.getPixels(px, 0, w, 0, 0, w, h);
    int border = px[0];
    int minX = w, minY = h, maxX = -1, maxY = -1;
    long count = 0, sumX = 0;
    for (int y = 0; y < h; y++) {
      for (int x = 0; x < w; x++) {
        int p = px[y * w + x];
        int d = Math.abs(((p >> 16) & 0xFF) - ((border >> 16) & 0xFF))
            + Math.abs(((p >> 8) & 0xFF) - ((border >> 8) & 0xFF))
            + Math.abs((p & 0xFF) - (border & 0xFF));
        if (d <= TOLERANCE) continue;
        if (x < minX) minX = x;
        if (x > maxX) maxX = x;
        if (y < minY) minY = y;
        if (y > maxY) maxY = y;
        count++;
        sumX += x;
      }
    }
    if (count == 0 || options.numFaces < 1) {
      return new FaceLandmarkerResult(Collections.emptyList());
    }
    float cx = (minX + maxX + 1) / 2f;
    float cy = (minY + maxY + 1) / 2f;
    float hw = (maxX - minX + 1) / 2f;
    float hh = (maxY - minY + 1) / 2f;
    // Lean of the face's mass from the box centre, doubled and held to -1 (left) .. 1 (right).
    float lean = Math.max(-1f, Math.min(1f, 2 * ((sumX + count / 2f) / count - cx) / hw));
    List<NormalizedLandmark> face = new ArrayList<>(POINTS);
    for (float[] t : TEMPLATE) {
      float x = cx + (t[0] + lean * t[2]) * hw;
      float y = cy + t[1] * hh;
      face.add(new NormalizedLandmark(x / w, y / h, -t[2] * hw / w));
    }
    return new FaceLandmarkerResult(Collections.singletonList(face));
  }

  public void close() {}

  private static float[][] template() {
    float[][] t = new float[POINTS][];
    for (int i = 0; i < POINTS; i++) {
      // Golden-angle spiral over the face disc, raised like a dome.
      double r = 0.9 * Math.sqrt((i + 0.5) / POINTS);
      double a = i * 2.399963;
      t[i] = new float[] {(float) (r * Math.cos(a)), (float) (r * Math.sin(a)), (float) Math.sqrt(1 - r * r) * 0.5f};
    }
    // Points the face mesh gives fixed meaning: outline, nose bridge and tip, eyes, mouth.
    int[][] at = {
      {10, 0, -100, 0}, {152, 0, 100, 0}, {234, -100, 0, 0}, {454, 100, 0, 0},
      {1, 0, 10, 100}, {168, 0, -40, 60}, {6, 0, -25, 70}, {197, 0, -10, 80}, {5, 0, 5, 90},
      {33, -60, -25, 50}, {160, -47, -32, 50}, {158, -33, -32, 50}, {133, -20, -25, 50}, {153, -33, -18, 50}, {144, -47, -18, 50},
      {362, 20, -25, 50}, {385, 33, -32, 50}, {387, 47, -32, 50}, {263, 60, -25, 50}, {373, 47, -18, 50}, {380, 33, -18, 50},
      {13, 0, 50, 60}, {14, 0, 56, 60}, {78, -25, 53, 55}, {308, 25, 53, 55},
    };
    for (int[] p : at) {
      t[p[0]] = new float[] {p[1] / 100f, p[2] / 100f, p[3] / 100f};
    }
    return t;
  }

  public static final class FaceLandmarkerOptions {
    final RunningMode runningMode;
    final int numFaces;

    private FaceLandmarkerOptions(Builder b) {
      runningMode = b.runningMode;
      numFaces = b.numFaces;
    }

    public static Builder builder() {
      return new Builder();
    }

    public static final class Builder {
      private RunningMode runningMode = RunningMode.IMAGE;
      private int numFaces = 1;

      public Builder setBaseOptions(BaseOptions baseOptions) {
        return this;
      }

      public Builder setRunningMode(RunningMode runningMode) {
        this.runningMode = runningMode;
        return this;
      }

      public Builder setNumFaces(int numFaces) {
        this.numFaces = numFaces;
        return this;
      }

      public Builder setMinFaceDetectionConfidence(float confidence) {
        return this;
      }

      public Builder setMinTrackingConfidence(float confidence) {
        return this;
      }

      public FaceLandmarkerOptions build() {
        return new FaceLandmarkerOptions(this);
      }
    }
  }
}
