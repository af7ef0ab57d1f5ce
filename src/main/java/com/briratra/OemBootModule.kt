/*
 * Exposes a React Native module named OemBoot that declares no methods JS can call.
 */
package com.briratra

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule

/** Native module "OemBoot", registered by OemBootPackage. */
class OemBootModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
  override fun getName() = "OemBoot"
}
