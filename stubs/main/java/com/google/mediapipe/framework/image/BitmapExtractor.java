// Stand-in for MediaPipe's BitmapExtractor (tasks-vision is not served here).
package com.google.mediapipe.framework.image;

import android.graphics.Bitmap;

public final class BitmapExtractor {
  private BitmapExtractor() {}

  public static Bitmap extract(MPImage image) {
    return image.bitmap;
  }
}
