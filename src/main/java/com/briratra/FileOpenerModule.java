/*
 * Exposes a FileOpener module to JavaScript with two promise-based operations on a local path.
 * open turns the file into a content URI through FileProvider and hands it to another app via a
 * chooser. saveToDevice copies the file into shared storage, through MediaStore on Android 10 and
 * later or by a direct file copy before that. Each call resolves true on success and otherwise
 * rejects once with a code: ENOENT, NO_APP, INSERT_FAILED, or a catch-all OPEN_FAILED or
 * SAVE_FAILED that carries the exception.
 */
package com.briratra;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Objects;

import kotlin.io.ByteStreamsKt;
import kotlin.text.StringsKt;

public final class FileOpenerModule extends ReactContextBaseJavaModule {

  private final ReactApplicationContext reactContext;

  public FileOpenerModule(ReactApplicationContext reactContext) {
    super(reactContext);
    this.reactContext = reactContext;
  }

  @Override
  public String getName() {
    return "FileOpener";
  }

  @ReactMethod
  public void open(
      String path,
      String mimeType,
      Promise promise
  ) {
    try {
      String cleanPath = path.replace("file://", "");
      File file = new File(cleanPath);

      if (!file.exists()) {
        promise.reject("ENOENT", "File not found: " + cleanPath);
        return;
      }

      // getUriForFile throws, giving OPEN_FAILED, unless a FileProvider registered under this
      // authority covers the file's directory.
      String authority = reactContext.getPackageName() + ".fileopener";
      Uri uri = FileProvider.getUriForFile(reactContext, authority, file);

      String type = mimeType;
      if (type == null || StringsKt.isBlank(type)) {
        type = "*/*";
      }

      Intent intent = new Intent(Intent.ACTION_VIEW);
      intent.setDataAndType(uri, type);
      // The read grant lets the receiving app open the content URI; NEW_TASK is needed because the
      // start comes from a non-Activity context.
      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

      if (intent.resolveActivity(reactContext.getPackageManager()) != null) {
        Intent chooser = Intent.createChooser(intent, "Открыть файл");
        // The chooser is the intent actually started, so it needs the same flags itself.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        reactContext.startActivity(chooser);
        // Resolves as soon as the chooser is launched, not when a file is opened.
        promise.resolve(true);
      } else {
        promise.reject("NO_APP", "No app can open this file type");
      }
    } catch (Exception e) {
      promise.reject("OPEN_FAILED", e.getMessage(), e);
    }
  }

  /**
   * Copies a file into an OBSIDIAN folder of the public Pictures, Movies or
   * Downloads directory, chosen by MIME type. Uses MediaStore on Android 10+.
   */
  @ReactMethod
  public void saveToDevice(
      String path,
      String fileName,
      String mimeType,
      Promise promise
  ) {
    try {
      String cleanPath = path.replace("file://", "");
      File sourceFile = new File(cleanPath);

      if (!sourceFile.exists()) {
        promise.reject("ENOENT", "File not found: " + cleanPath);
        return;
      }

      String name = fileName;
      if (StringsKt.isBlank(name)) {
        name = sourceFile.getName();
      }

      // Matching is by substring and image is checked first, so "image/png" goes to Pictures,
      // while the default octet-stream type matches neither and goes to Downloads.
      String type = mimeType != null ? mimeType : "application/octet-stream";
      boolean isImage = type.contains("image");
      boolean isVideo = type.contains("video");

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        // Android 10+ MediaStore
        Uri collection;
        String relativePath;

        if (isImage) {
          collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
          relativePath = Environment.DIRECTORY_PICTURES + "/OBSIDIAN";
        } else if (isVideo) {
          collection = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
          relativePath = Environment.DIRECTORY_MOVIES + "/OBSIDIAN";
        } else {
          collection = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
          relativePath = Environment.DIRECTORY_DOWNLOADS + "/OBSIDIAN";
        }

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        // type is non-null here, so this only drops an empty or whitespace-only MIME type from the
        // row.
        if (!StringsKt.isBlank(type)) {
          values.put(MediaStore.MediaColumns.MIME_TYPE, type);
        }
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
        // The entry stays hidden from other apps while pending; the flag is cleared below only
        // after the copy succeeds.
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);

        ContentResolver resolver = reactContext.getContentResolver();
        Uri uri = resolver.insert(collection, values);

        if (uri == null) {
          promise.reject("INSERT_FAILED", "MediaStore insert returned null");
          return;
        }

        try (OutputStream os = resolver.openOutputStream(uri);
            InputStream fis = new FileInputStream(sourceFile)) {
          // openOutputStream may return null; this turns that into an exception, so the catch
          // below deletes the row.
          Objects.requireNonNull(os);
          ByteStreamsKt.copyTo(fis, os, 8192);
        } catch (Exception e) {
          // A failed copy removes the pending entry, so no empty hidden item is left behind.
          resolver.delete(uri, null, null);
          throw e;
        }

        // Clearing first means the update changes only IS_PENDING, not the name or path.
        values.clear();
        values.put(MediaStore.MediaColumns.IS_PENDING, 0);
        resolver.update(uri, values, null, null);

        promise.resolve(true);
      } else {
        // Android 9 and below — use legacy public directory
        File targetDir;
        if (isImage) {
          targetDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        } else if (isVideo) {
          targetDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        } else {
          targetDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        }

        File obsidianDir = new File(targetDir, "OBSIDIAN");
        if (!obsidianDir.exists()) {
          // The mkdirs result is ignored; if the folder can't be made, opening the target throws
          // and the call rejects with SAVE_FAILED.
          obsidianDir.mkdirs();
        }

        File targetFile = new File(obsidianDir, name);
        // FileOutputStream replaces any existing file of the same name in the folder.
        try (InputStream fis = new FileInputStream(sourceFile);
            OutputStream fos = new FileOutputStream(targetFile)) {
          ByteStreamsKt.copyTo(fis, fos, 8192);
        }

        promise.resolve(true);
      }
    } catch (Exception e) {
      promise.reject("SAVE_FAILED", e.getMessage(), e);
    }
  }
}
