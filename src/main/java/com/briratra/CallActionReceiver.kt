package com.briratra

import com.facebook.react.bridge.ReactApplicationContext

/**
 * Holds the React context through which MainActivity hands call actions and conversation taps
 * straight to JS. IncomingCallNotificationModule sets it when the React host builds the module.
 */
object CallActionReceiver {
  @JvmStatic
  @Volatile
  var reactContext: ReactApplicationContext? = null
}
