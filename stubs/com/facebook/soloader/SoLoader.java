// Stand-in for SoLoader: the served one's init reads the app's native library dir, which Robolectric
// leaves unset, so it can't run here. No native library is part of this build, so init only keeps
// the mapping that later loads would go through.
package com.facebook.soloader;

import android.content.Context;

public class SoLoader {
  private static ExternalSoMapping externalSoMapping;

  public static void init(Context context, ExternalSoMapping mapping) {
    externalSoMapping = mapping;
  }
}
