/*
 * Lets JavaScript block screen capture and keep the screen awake by changing flags on the current
 * activity's window, and reports screenshots through ScreenshotEmitter.INSTANCE.emitScreenshot.
 * Screenshots are detected from two separate sources: a MediaStore observer on the external images
 * collection, and a FileObserver on the first screenshots folder found. startListening registers
 * both, registers the emitter's audio recording callback and starts a main-thread loop that
 * refreshes recording state every 1500 ms. stopListening undoes all of this, and invalidate calls
 * it. The three fields are null while not listening, and each start step checks its field first.
 */
package com.briratra;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.FileObserver;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.view.WindowManager;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

import kotlin.text.StringsKt;

public final class ScreenshotPreventModule extends ReactContextBaseJavaModule {
    /**
     * Null until registered and reset to null by stopListening, so startListening can tell whether
     * to register again.
     */
    private ContentObserver contentObserver;
    private FileObserver fileObserver;
    /**
     * Non-null only while the polling loop runs; pollingRunnable reposts itself only while this is
     * set.
     */
    private Handler pollingHandler;

    public ScreenshotPreventModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "ScreenshotPrevent";
    }

    @ReactMethod
    public final void enabled(boolean enabled) {
        // There is no activity before one attaches or after it goes away, so a call made then is
        // silently dropped and not retried.
        Activity activity = getCurrentActivity();
        if (activity == null) {
            return;
        }
        // Window flags are changed on the UI thread, because React methods are not called on that
        // thread.
        activity.runOnUiThread(() -> {
            try {
                if (enabled) {
                    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
                } else {
                    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
                }
            } catch (Throwable e) {
                Log.w("ScreenshotPrevent", "FLAG_SECURE toggle failed", e);
            }
        });
    }

    @ReactMethod
    public final void setKeepScreenOn(boolean keepOn) {
        Activity activity = getCurrentActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(() -> {
            try {
                if (keepOn) {
                    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            } catch (Throwable e) {
                Log.w("ScreenshotPrevent", "KEEP_SCREEN_ON toggle failed", e);
            }
        });
    }

    @ReactMethod
    public final void setOwnRecordingActive(boolean active) {
        try {
            // Failures are swallowed, so JavaScript gets no signal that the call did nothing.
            ScreenshotEmitter.INSTANCE.setOwnRecordingActive(active, getReactApplicationContext());
        } catch (Throwable ignored) {
        }
    }

    @ReactMethod
    public final void setCallActive(boolean active) {
        try {
            ScreenshotEmitter.INSTANCE.setCallActive(active, getReactApplicationContext());
        } catch (Throwable ignored) {
        }
    }

    @ReactMethod
    public final void getRecordingState(Promise promise) {
        try {
            // The state is refreshed first, so the promise reflects the moment of the call and not
            // the last poll.
            ScreenshotEmitter.INSTANCE.refreshRecordingState(getReactApplicationContext());
            promise.resolve(ScreenshotEmitter.INSTANCE.isRecordingActive());
        } catch (Throwable ignored) {
            // Any failure is reported as not recording, and the promise is never rejected.
            promise.resolve(false);
        }
    }

    @ReactMethod
    public final void requestPermission(Promise promise) {
        promise.resolve(true);
    }

    @ReactMethod
    public final void startListening() {
        // Each observer is tried in its own block, so a failure to register one still lets the
        // other start.
        if (contentObserver == null) {
            try {
                startContentObserver();
            } catch (Throwable ignored) {
                Log.w("ScreenshotPrevent", "ContentObserver register failed", ignored);
            }
        }
        if (fileObserver == null) {
            try {
                startFileObserver();
            } catch (Throwable ignored) {
                Log.w("ScreenshotPrevent", "FileObserver register failed", ignored);
            }
        }
        try {
            ScreenshotEmitter.INSTANCE.registerAudioRecordingCallback(getReactApplicationContext());
        } catch (Throwable ignored) {
        }
        try {
            ScreenshotEmitter.INSTANCE.refreshRecordingState(getReactApplicationContext());
        } catch (Throwable ignored) {
        }
        // The first refresh runs 1500 ms after the call, and pollingRunnable then repeats it every
        // 1500 ms.
        if (pollingHandler == null) {
            pollingHandler = new Handler(Looper.getMainLooper());
            pollingHandler.postDelayed(pollingRunnable, 1500);
        }
    }

    @ReactMethod
    public final void stopListening() {
        // Each teardown step has its own try, so one failure doesn't skip the rest, and the fields
        // are cleared regardless so a later startListening builds fresh observers.
        try {
            ContentObserver obs = contentObserver;
            if (obs != null) {
                getReactApplicationContext().getContentResolver().unregisterContentObserver(obs);
            }
        } catch (Throwable ignored) {
        }
        contentObserver = null;

        try {
            FileObserver obs = fileObserver;
            if (obs != null) obs.stopWatching();
        } catch (Throwable ignored) {
        }
        fileObserver = null;

        try {
            Handler h = pollingHandler;
            if (h != null) h.removeCallbacks(pollingRunnable);
        } catch (Throwable ignored) {
        }
        // A polling run that reads the field after this point sees null and does not post itself
        // again.
        pollingHandler = null;

        try {
            ScreenshotEmitter.INSTANCE.unregisterAudioRecordingCallback();
        } catch (Throwable ignored) {
        }
    }

    /**
     * React calls this when the context is torn down, so the observers and the poller stop with it.
     */
    @Override
    public void invalidate() {
        stopListening();
    }

    /**
     * Left empty so the JavaScript event emitter can call it.
     */
    @ReactMethod
    public final void addListener(String eventName) {
    }

    @ReactMethod
    public final void removeListeners(int count) {
    }

    private final void startContentObserver(){
        ContentResolver resolver = getReactApplicationContext().getContentResolver();
        Handler handler = new Handler(Looper.getMainLooper());
        ContentObserver observer = new ContentObserver(handler) {
            // Maps an item URI without its query to the time in ms it last emitted. It is only
            // touched from onChange, which runs on the main looper handler.
            private final HashMap<String, Long> handledUris = new HashMap<>();

            @Override
            public void onChange(boolean selfChange, Uri uri) {
                super.onChange(selfChange, uri);
                if (uri == null) {
                    return;
                }
                String uriString = uri.toString();
                // The query is cut off so that every notification for one item shares a key, e.g.
                // ".../media/42?x=1" becomes ".../media/42".
                String base = StringsKt.substringBefore(uriString, '?', uriString);
                if (base.contains("thumbnail")) {
                    return;
                }
                // A new or changed image emits "screenshot" when its name or path looks like one, as
                // in the file observer.
                if (base.contains("/external/images/") || base.contains("/external/media/")) {
                    long now = System.currentTimeMillis();
                    // Ignore repeated change notifications for the same item within 30 seconds
                    Long last = handledUris.get(base);
                    if (last != null) {
                        // For example, if last is 10_000 and now is 35_000, the gap of 25_000
                        // returns early. At 41_000 the gap is 31_000, so the item is checked
                        // again.
                        if (now - last < 30_000) {
                            return;
                        }
                    }
                    // The check comes before recording a time, so items that aren't screenshots
                    // never enter the map and are queried again on each notification.
                    if (!isScreenshotItem(resolver, Uri.parse(base))) {
                        return;
                    }
                    // Drop entries older than one minute
                    handledUris.entrySet().removeIf(it -> now - it.getValue() > 60_000);
                    handledUris.put(base, now);
                    ScreenshotEmitter.INSTANCE.emitScreenshot(getReactApplicationContext(), "screenshot", false);
                }
            }
        };

        // Passing true for descendants delivers per-item URIs under the collection and not just
        // the collection URI itself.
        resolver.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, observer);
        contentObserver = observer;
    }

    /**
     * Reads the item's name and path from MediaStore. A collection URI, a row that can't be read
     * (still pending, or no permission) and a failed query count as no screenshot.
     */
    private boolean isScreenshotItem(ContentResolver resolver, Uri item) {
        String[] projection = {MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.DATA};
        try {
            // parseId throws when the last segment isn't a number, for example on a collection
            // URI. The catch below turns that into false.
            if (ContentUris.parseId(item) < 0) {
                return false;
            }
            try (Cursor cursor = resolver.query(item, projection, null, null, null)) {
                // String.valueOf turns a null column into "null", so looksLikeScreenshot never
                // gets null. Index 1 is DATA because of the projection order.
                return cursor != null && cursor.moveToFirst()
                        && looksLikeScreenshot(String.valueOf(cursor.getString(0)), String.valueOf(cursor.getString(1)));
            }
        } catch (Throwable e) {
            return false;
        }
    }

    private final void startFileObserver() {
        File targetDir = null;
        // Pictures/Screenshots is checked before DCIM/Screenshots, and only the first existing
        // directory is watched.
        for (File candidate : Arrays.asList(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Screenshots"), new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Screenshots"))) {
            if (candidate.exists() && candidate.isDirectory()) {
                targetDir = candidate;
                break;
            }
        }

        // With neither folder present, fileObserver stays null and each later startListening looks
        // again.
        if (targetDir == null) {
            return;
        }

        String dirPath = targetDir.getAbsolutePath();
        FileObserver observer;
        // The File-based constructor exists only from API level Q, so older versions pass the path
        // string.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // CREATE catches files written in place, and MOVED_TO catches files renamed into the
            // folder. onEvent runs on the observer's own thread, not the main thread.
            observer = new FileObserver(targetDir, FileObserver.CREATE | FileObserver.MOVED_TO) {
                @Override
                public void onEvent(int event, String name) {
                    if (name == null) {
                        return;
                    }
                    // dirPath ends in "Screenshots", so the lowercased path always contains
                    // "/screenshots/". As a result, every named event in this folder emits.
                    if (looksLikeScreenshot(name, dirPath + "/" + name)) {
                        ScreenshotEmitter.INSTANCE.emitScreenshot(getReactApplicationContext(), "screenshot", false);
                    }
                }
            };
        } else {
            observer = new FileObserver(dirPath, FileObserver.CREATE | FileObserver.MOVED_TO) {
                @Override
                public void onEvent(int event, String name) {
                    if (name == null) {
                        return;
                    }
                    if (looksLikeScreenshot(name, dirPath + "/" + name)) {
                        ScreenshotEmitter.INSTANCE.emitScreenshot(getReactApplicationContext(), "screenshot", false);
                    }
                }
            };
        }

        observer.startWatching();
        fileObserver = observer;
    }

    final boolean looksLikeScreenshot(String name, String fullPath) {
        // Name and path are joined and lowercased with Locale.ROOT so that case mapping doesn't
        // depend on the device locale. For example, "Screen_Shot_1.png" matches "screen_shot".
        String target = (name + "/" + fullPath).toLowerCase(Locale.ROOT);
        return target.contains("screenshot") || target.contains("screen_shot") || target.contains("screencapture") || target.contains("screen-capture") || target.contains("screen shot") || target.contains("/screenshots/");
    }

    private final Runnable pollingRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                ScreenshotEmitter.INSTANCE.refreshRecordingState(getReactApplicationContext());
            } catch (Throwable ignored) {
            }
            // The field is read once, so a concurrent stopListening can't null it between the
            // check and the post.
            Handler h = pollingHandler;
            if (h != null) {
                h.postDelayed(this, 1500);
            }
        }
    };
}
