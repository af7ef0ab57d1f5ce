// Stand-in for React Native's JavaScriptModule: a JS object that Java calls.
package com.facebook.react.bridge;

public interface JavaScriptModule {}
