// Stand-in for React Native's DefaultReactHost: the app's one React host, which here is the
// instance manager of its ReactNativeHost.
package com.facebook.react.defaults

import android.content.Context
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost

object DefaultReactHost {
  @JvmStatic
  fun getDefaultReactHost(context: Context, reactNativeHost: ReactNativeHost): ReactHost =
      reactNativeHost.reactInstanceManager
}
