/*
 * Sets up React Native for the app. The host lists the autolinked packages plus this app's native
 * packages and runs the index module with developer support off and the New Architecture and
 * Hermes on. onCreate initializes SoLoader first, then MMKV with any failure swallowed, then the
 * New Architecture entry point.
 */
package com.briratra

import android.app.Application

import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactHost.getDefaultReactHost
import com.facebook.react.defaults.DefaultReactNativeHost
import com.facebook.react.soloader.OpenSourceMergedSoMapping
import com.facebook.soloader.SoLoader
import com.tencent.mmkv.MMKV

class MainApplication : Application(), ReactApplication {

  override val reactNativeHost: ReactNativeHost =
      object : DefaultReactNativeHost(this) {
        override fun getPackages(): List<ReactPackage> =
            PackageList(this).packages.apply {
              // The app's own native packages are appended, in this order, to the autolinked list.
              add(ScreenshotPreventPackage())
              add(VoiceProcessingPackage())
              add(CallServicePackage())
              add(PipPackage())
              add(VoicePlayerPackage())
              add(IncomingCallNotificationPackage())
              add(SendQueuePackage())
              add(FileOpenerPackage())
              add(OemBootPackage())
            }

        override fun getJSMainModuleName(): String = "index"

        override fun getUseDeveloperSupport(): Boolean = false

        override val isNewArchEnabled: Boolean = true
        override val isHermesEnabled: Boolean = true
      }

  override val reactHost: ReactHost
    get() = getDefaultReactHost(applicationContext, reactNativeHost)

  override fun onCreate() {
    super.onCreate()
    // SoLoader is initialized before anything loads React's native libraries, which is why it
    // comes first.
    SoLoader.init(this, OpenSourceMergedSoMapping)
    try { MMKV.initialize(this) } catch (_: Throwable) {}
    // Load the native entry point for the New Architecture.
    DefaultNewArchitectureEntryPoint.load()
  }
}
