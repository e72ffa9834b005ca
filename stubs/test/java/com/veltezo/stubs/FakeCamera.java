// Stand-in for the phone's front camera under Robolectric, which has no camera device: adds one
// front camera to CameraManager and, while the app's capture session repeats a request, delivers a
// YUV_420_888 frame made from the next input image to each ImageReader the request targets, with a
// capture result (exposure time, timestamp), at 30 fps of the looper clock. Registered through
// ShadowFrameImageReader and ShadowFrameCaptureSession in robolectric.properties.
package com.veltezo.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.impl.CameraMetadataNative;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.shadows.ShadowCameraCharacteristics;

public final class FakeCamera {
  public static final String ID = "1";
  public static final int SENSOR_ORIENTATION = 270;

  private static List<Bitmap> frames = new ArrayList<>();
  private static Pump pump;

  private FakeCamera() {}

  /** Adds the front camera; its frames cycle through the given upright images. */
  public static void install(Context ctx, List<Bitmap> images) {
    CameraCharacteristics ch = ShadowCameraCharacteristics.newCameraCharacteristics();
    shadowOf(ch).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT);
    shadowOf(ch).set(CameraCharacteristics.SENSOR_ORIENTATION, SENSOR_ORIENTATION);
    shadowOf(ch).set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL,
        CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
    shadowOf(ch).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
    shadowOf(ch).set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
        new int[] {CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE});
    shadowOf((CameraManager) ctx.getSystemService(Context.CAMERA_SERVICE)).addCamera(ID, ch);
    frames = new ArrayList<>(images);
  }

  /** Changes the images the running camera shows from the next frame on. */
  public static void show(List<Bitmap> images) {
    frames = new ArrayList<>(images);
  }

  static void repeat(CameraCaptureSession session, CaptureRequest request,
      CameraCaptureSession.CaptureCallback callback, Handler handler) {
    stop();
    // With no handler, the callbacks go to the main looper, whereas a real session uses the
    // calling thread's looper.
    pump = new Pump(session, request, callback, handler == null ? new Handler(Looper.getMainLooper()) : handler);
    pump.schedule();
  }

  static void stop(CameraCaptureSession session) {
    if (pump != null && pump.session == session) stop();
  }

  static void stop() {
    if (pump != null) pump.stopped = true;
    pump = null;
  }

  private static final class Pump implements Runnable {
    final CameraCaptureSession session;
    final CaptureRequest request;
    final CameraCaptureSession.CaptureCallback callback;
    final Handler handler;
    final Handler clock = new Handler(Looper.getMainLooper());
    final long startMs = SystemClock.uptimeMillis();
    long frame;
    boolean stopped;

    Pump(CameraCaptureSession session, CaptureRequest request,
        CameraCaptureSession.CaptureCallback callback, Handler handler) {
      this.session = session;
      this.request = request;
      this.callback = callback;
      this.handler = handler;
    }

    void schedule() {
      // Frame k at k * 1000 / 30 ms: 33 or 34 ms apart, as a real 30 fps sensor's whole ms are.
      clock.postAtTime(this, startMs + Math.round(++frame * 1000.0 / 30));
    }

    @Override
    public void run() {
      if (stopped) return;
      long tsNs = SystemClock.elapsedRealtimeNanos();
      Bitmap upright = frames.isEmpty() ? null : frames.get((int) (frame % frames.size()));
      for (Surface s : request.getTargets()) {
        ImageReader reader = ShadowFrameImageReader.readerOf(s);
        // Only YUV_420_888 ImageReaders get frames, whereas a real camera fills every target,
        // including preview surfaces.
        if (reader != null && upright != null && reader.getImageFormat() == ImageFormat.YUV_420_888) {
          ShadowFrameImageReader.deliver(reader, yuv(upright, reader.getWidth(), reader.getHeight(), tsNs));
        }
      }
      if (callback != null) {
        CameraMetadataNative meta = new CameraMetadataNative();
        // Exposure wanders a little around 10 ms, as auto-exposure does on a live scene.
        meta.set(CaptureResult.SENSOR_EXPOSURE_TIME, 10_000_000L + (frame * 7919 % 13) * 100_000L);
        meta.set(CaptureResult.SENSOR_TIMESTAMP, tsNs);
        TotalCaptureResult result = new TotalCaptureResult(meta, (int) frame);
        // Only onCaptureCompleted is called, whereas a real session also calls onCaptureStarted
        // for each frame.
        handler.post(() -> callback.onCaptureCompleted(session, request, result));
      }
      schedule();
    }
  }

  /** The upright image as the sensor sees it (rotated back by its orientation), scaled to w x h, in BT.601 YUV. */
  static Image yuv(Bitmap upright, int w, int h, long tsNs) {
    Matrix m = new Matrix();
    m.postRotate(-SENSOR_ORIENTATION);
    Bitmap sensor = Bitmap.createBitmap(upright, 0, 0, upright.getWidth(), upright.getHeight(), m, true);
    Bitmap scaled = Bitmap.createScaledBitmap(sensor, w, h, true);
    int[] px = new int[w * h];
    scaled.getPixels(px, 0, w, 0, 0, w, h);
    int cw = (w + 1) / 2, chh = (h + 1) / 2;
    ByteBuffer y = ByteBuffer.allocateDirect(w * h);
    ByteBuffer u = ByteBuffer.allocateDirect(cw * chh);
    ByteBuffer v = ByteBuffer.allocateDirect(cw * chh);
    for (int row = 0; row < h; row++) {
      for (int col = 0; col < w; col++) {
        int p = px[row * w + col];
        int r = (p >> 16) & 0xFF, g = (p >> 8) & 0xFF, b = p & 0xFF;
        double luma = 0.299 * r + 0.587 * g + 0.114 * b;
        y.put(row * w + col, (byte) clamp(luma));
        if (row % 2 == 0 && col % 2 == 0) {
          u.put(row / 2 * cw + col / 2, (byte) clamp((b - luma) * 0.564 + 128));
          v.put(row / 2 * cw + col / 2, (byte) clamp((r - luma) * 0.713 + 128));
        }
      }
    }
    return new YuvImage(w, h, tsNs, new Image.Plane[] {new YuvPlane(y, w, 1), new YuvPlane(u, cw, 1), new YuvPlane(v, cw, 1)});
  }

  private static int clamp(double x) {
    return (int) Math.max(0, Math.min(255, Math.round(x)));
  }

  static final class YuvPlane extends Image.Plane {
    private final ByteBuffer buffer;
    private final int rowStride;
    private final int pixelStride;

    YuvPlane(ByteBuffer buffer, int rowStride, int pixelStride) {
      this.buffer = buffer;
      this.rowStride = rowStride;
      this.pixelStride = pixelStride;
    }

    @Override
    public int getRowStride() {
      return rowStride;
    }

    @Override
    public int getPixelStride() {
      return pixelStride;
    }

    @Override
    public ByteBuffer getBuffer() {
      return buffer;
    }
  }

  static final class YuvImage extends Image {
    private final int width;
    private final int height;
    private final long timestamp;
    private final Plane[] planes;

    YuvImage(int width, int height, long timestamp, Plane[] planes) {
      this.width = width;
      this.height = height;
      this.timestamp = timestamp;
      this.planes = planes;
    }

    @Override
    public int getFormat() {
      return ImageFormat.YUV_420_888;
    }

    @Override
    public int getWidth() {
      return width;
    }

    @Override
    public int getHeight() {
      return height;
    }

    @Override
    public long getTimestamp() {
      return timestamp;
    }

    @Override
    public int getTransform() {
      return 0;
    }

    @Override
    public int getScalingMode() {
      return 0;
    }

    @Override
    public Plane[] getPlanes() {
      return planes;
    }

    /**
     * This does nothing, unlike a real Image, where any call after close throws
     * IllegalStateException.
     */
    @Override
    public void close() {}
  }
}
