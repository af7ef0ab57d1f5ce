// Stand-in for React Native's ReactInstanceManager. In place of the JS engine it builds the React
// context with every native module of the app's packages, and tracks the current activity.
package com.facebook.react;

import android.app.Activity;
import android.app.Application;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;

import java.util.ArrayList;
import java.util.List;

public class ReactInstanceManager implements ReactHost {
  private final Application application;
  private final List<ReactPackage> packages;
  private volatile ReactApplicationContext currentReactContext;

  ReactInstanceManager(Application application, List<ReactPackage> packages) {
    this.application = application;
    this.packages = packages;
  }

  /** Builds the context once; later calls keep it. */
  public synchronized void createReactContextInBackground() {
    if (currentReactContext != null) return;
    ReactApplicationContext context = new ReactApplicationContext(application);
    List<NativeModule> modules = new ArrayList<>();
    for (ReactPackage reactPackage : packages) {
      modules.addAll(reactPackage.createNativeModules(context));
    }
    context.initializeWithInstance(modules);
    currentReactContext = context;
  }

  public void onHostResume(Activity activity) {
    if (currentReactContext != null) currentReactContext.setCurrentActivity(activity);
  }

  public void onHostDestroy(Activity activity) {
    if (currentReactContext != null && currentReactContext.getCurrentActivity() == activity) {
      currentReactContext.setCurrentActivity(null);
    }
  }

  @Override
  public ReactContext getCurrentReactContext() {
    return currentReactContext;
  }
}
