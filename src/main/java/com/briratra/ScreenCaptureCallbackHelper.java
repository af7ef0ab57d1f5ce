package com.briratra;

import android.app.Activity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Helper for Android 14+ screen capture detection.
 */
final class ScreenCaptureCallbackHelper {
  public static final ScreenCaptureCallbackHelper INSTANCE = new ScreenCaptureCallbackHelper();

  private ScreenCaptureCallbackHelper() {}

  /**
   * Register screen capture callback on Activity (API 34+ / Android 14+).
   * Returns a callback object that must be passed to unregister().
   */
  public final Object register(Activity activity, Function0<Unit> onCapture) {
    // registerScreenCaptureCallback exists only on API 34+, so callers must check the SDK level
    // before calling register.
    Activity.ScreenCaptureCallback screenCaptureCallback = new Activity.ScreenCaptureCallback() {
      @Override
      public final void onScreenCaptured() {
        onCapture.invoke();
      }
    };
    // Runs on the activity's main executor, so onCapture is invoked on the main thread.
    activity.registerScreenCaptureCallback(activity.getMainExecutor(), screenCaptureCallback);
    return screenCaptureCallback;
  }

  /**
   * Unregister the screen capture callback from Activity.
   */
  public final void unregister(Activity activity, Object cb) {
    // Anything other than an object from register, including null, is ignored.
    if (cb instanceof Activity.ScreenCaptureCallback) {
      activity.unregisterScreenCaptureCallback((Activity.ScreenCaptureCallback) cb);
    }
  }
}
