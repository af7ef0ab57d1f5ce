package com.briratra

import android.app.Notification
import android.app.NotificationManager
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactContext
import com.google.firebase.messaging.RemoteMessage
import keystore.InMemoryAndroidKeyStore
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Does Android's part for each test: the app that Robolectric creates from the manifest,
 * WorkManager's test driver in place of its startup provider, the keystore stand-in, and MainActivity
 * launched as the launcher would. JS's part is played through the modules the React host built.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
  lateinit var app: MainApplication
  lateinit var main: ActivityController<MainActivity>

  val react: ReactContext get() = app.reactHost.currentReactContext!!

  @Suppress("UNCHECKED_CAST")
  fun <T> module(name: String): T = react.getNativeModule(name) as T

  fun events(name: String) = react.emittedEvents.filter { it.key == name }.map { it.value }

  @Before
  fun startApp() {
    InMemoryAndroidKeyStore.install()
    app = RuntimeEnvironment.getApplication() as MainApplication
    WorkManagerTestInitHelper.initializeTestWorkManager(
      app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    main = Robolectric.buildActivity(MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()
  }

  fun idle() = shadowOf(android.os.Looper.getMainLooper()).idle()

  /** Plays the FCM server: hands the manifest's messaging service a real RemoteMessage. */
  fun push(vararg data: Pair<String, String>) =
    Robolectric.buildService(ObsidianFcmService::class.java).create().get()
      .onMessageReceived(RemoteMessage.Builder("sender@fcm.googleapis.com").setData(mapOf(*data)).build())

  fun Notification.text() = extras.getCharSequence(Notification.EXTRA_TEXT).toString()
  fun Notification.labels() = actions.map { it.title.toString() }

  fun posted(id: Int): Notification? = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(id)

  /** Calls a module method as JS does and returns what it resolved. */
  fun js(call: (JsPromise) -> Unit) = JsPromise().also(call).value

  /** JS's side of a promise. */
  class JsPromise : Promise {
    var value: Any? = null
    var code: String? = null
    override fun resolve(value: Any?) { this.value = value }
    override fun reject(code: String?, message: String?) { this.code = code }
    override fun reject(code: String?, message: String?, throwable: Throwable?) { this.code = code }
  }
}
