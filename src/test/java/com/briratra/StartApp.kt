package com.briratra

import android.content.ContentProvider
import android.content.pm.PackageManager
import keystore.InMemoryAndroidKeyStore
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The start example (README): Android's part under Robolectric and no more. The app is created from
 * the manifest, its providers are started as Android starts them, the launcher opens MainActivity;
 * then it prints the native modules that the React host built from MainApplication's packages.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
  @Test
  fun start() {
    InMemoryAndroidKeyStore.install()
    val app = RuntimeEnvironment.getApplication() as MainApplication
    val flags = PackageManager.GET_PROVIDERS or PackageManager.GET_META_DATA
    for (info in app.packageManager.getPackageInfo(app.packageName, flags).providers!!) {
      @Suppress("UNCHECKED_CAST")
      Robolectric.buildContentProvider(Class.forName(info.name) as Class<ContentProvider>).create(info)
    }
    Robolectric.buildActivity(MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()
    app.reactHost.currentReactContext!!.nativeModules.forEach { println("native module: " + it.name) }
  }
}
