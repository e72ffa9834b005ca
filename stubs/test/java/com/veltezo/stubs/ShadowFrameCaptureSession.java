// Part of the camera stand-in (see FakeCamera): a repeating request on the app's capture session
// starts FakeCamera's frames; closing the session stops them.
package com.veltezo.stubs;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.os.Handler;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;

/**
 * stopRepeating is not shadowed, so frames keep coming until close, unlike a real session, where
 * it stops them.
 */
@Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
public class ShadowFrameCaptureSession extends ShadowCameraCaptureSessionImpl {
  @RealObject private CameraCaptureSessionImpl session;

  @Implementation
  @Override
  protected int setRepeatingRequest(CaptureRequest request,
      CameraCaptureSession.CaptureCallback callback, Handler handler) throws CameraAccessException {
    int sequence = super.setRepeatingRequest(request, callback, handler);
    FakeCamera.repeat(session, request, callback, handler);
    return sequence;
  }

  @Implementation
  @Override
  protected void close() {
    FakeCamera.stop(session);
    super.close();
  }
}
