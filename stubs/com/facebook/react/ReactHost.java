// Stand-in for React Native's ReactHost: the app's one React host.
package com.facebook.react;

import com.facebook.react.bridge.ReactContext;

public interface ReactHost {
  ReactContext getCurrentReactContext();
}
