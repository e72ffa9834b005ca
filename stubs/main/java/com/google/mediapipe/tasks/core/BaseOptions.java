// Stand-in for MediaPipe's BaseOptions (tasks-vision is not served here; its model can't be had,
// so the stand-in FaceLandmarker reads no model file).
package com.google.mediapipe.tasks.core;

public final class BaseOptions {
  private BaseOptions() {}

  public static Builder builder() {
    return new Builder();
  }

  public static final class Builder {
    public Builder setModelAssetPath(String path) {
      return this;
    }

    public BaseOptions build() {
      return new BaseOptions();
    }
  }
}
