// Stand-in for MMKV, whose storage engine is native: each id is a store of its own, kept in the
// app's private SharedPreferences named "mmkv.<id>".
package com.tencent.mmkv;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

public class MMKV {
  private static Context appContext;
  private final SharedPreferences prefs;

  private MMKV(SharedPreferences prefs) {
    this.prefs = prefs;
  }

  public static String initialize(Context context) {
    appContext = context.getApplicationContext();
    return new File(appContext.getFilesDir(), "mmkv").getAbsolutePath();
  }

  public static MMKV mmkvWithID(String mmapID) {
    if (appContext == null) throw new IllegalStateException("You should Call MMKV.initialize() first.");
    return new MMKV(appContext.getSharedPreferences("mmkv." + mmapID, Context.MODE_PRIVATE));
  }

  public String decodeString(String key) {
    return prefs.getString(key, null);
  }

  public boolean encode(String key, String value) {
    return prefs.edit().putString(key, value).commit();
  }
}
