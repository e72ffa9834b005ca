// Part of the camera stand-in (see FakeCamera): Robolectric's ImageReaders can't take YUV frames
// from a producer, so the frames FakeCamera makes are queued on the reader and handed
// out by acquireLatestImage / acquireNextImage, after the reader's own listener is told.
package com.veltezo.stubs;

import android.media.Image;
import android.media.ImageReader;
import android.view.Surface;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.Map;
import java.util.WeakHashMap;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowImageReader;

@Implements(ImageReader.class)
public class ShadowFrameImageReader extends ShadowImageReader {
  private static final Map<Surface, ImageReader> READERS = new WeakHashMap<>();

  @RealObject private ImageReader reader;
  private final ArrayDeque<Image> queue = new ArrayDeque<>();

  @Implementation
  @Override
  protected Surface nativeGetSurface() {
    Surface s = super.nativeGetSurface();
    synchronized (READERS) {
      READERS.put(s, reader);
    }
    return s;
  }

  @Implementation
  protected Image acquireNextImage() {
    synchronized (queue) {
      return queue.poll();
    }
  }

  @Implementation
  protected Image acquireLatestImage() {
    synchronized (queue) {
      Image last = null;
      while (!queue.isEmpty()) last = queue.poll();
      return last;
    }
  }

  static ImageReader readerOf(Surface s) {
    synchronized (READERS) {
      return READERS.get(s);
    }
  }

  static void deliver(ImageReader reader, Image image) {
    ShadowFrameImageReader shadow = Shadow.extract(reader);
    synchronized (shadow.queue) {
      shadow.queue.add(image);
    }
    try {
      // What the native side calls when a buffer arrives: it runs the listener on its handler.
      Method post = ImageReader.class.getDeclaredMethod("postEventFromNative", Object.class);
      post.setAccessible(true);
      post.invoke(null, new WeakReference<>(reader));
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }

  @Resetter
  public static void reset() {
    synchronized (READERS) {
      READERS.clear();
    }
    FakeCamera.stop();
  }
}
