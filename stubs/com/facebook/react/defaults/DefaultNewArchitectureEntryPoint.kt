// Stand-in for React Native's DefaultNewArchitectureEntryPoint. The native entry point can't load
// on the JVM; load only turns the New Architecture switches on.
package com.facebook.react.defaults

object DefaultNewArchitectureEntryPoint {
  @JvmStatic
  var fabricEnabled: Boolean = false
    private set

  @JvmStatic
  fun load() {
    fabricEnabled = true
  }
}
