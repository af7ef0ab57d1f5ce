// Stand-in for React Native's ReactActivityDelegate: starts the app's React instance for the
// activity and tells it when the activity is resumed or destroyed.
package com.facebook.react;

import android.app.Activity;

public class ReactActivityDelegate {
  private final Activity activity;

  public ReactActivityDelegate(Activity activity, String mainComponentName) {
    this.activity = activity;
  }

  private ReactInstanceManager getReactInstanceManager() {
    return ((ReactApplication) activity.getApplication()).getReactNativeHost().getReactInstanceManager();
  }

  public void onCreate() {
    getReactInstanceManager().createReactContextInBackground();
  }

  public void onResume() {
    getReactInstanceManager().onHostResume(activity);
  }

  public void onDestroy() {
    getReactInstanceManager().onHostDestroy(activity);
  }
}
