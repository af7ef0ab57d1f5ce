// Stand-in for React Native's ReactApplication: how the host finds the app's React hosts.
package com.facebook.react

interface ReactApplication {
  val reactNativeHost: ReactNativeHost

  val reactHost: ReactHost?
    get() = null
}
