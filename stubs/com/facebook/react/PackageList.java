// Stand-in for React Native's autolinking output: no autolinked library is part of this repo, so it
// lists none.
package com.facebook.react;

import java.util.ArrayList;

public class PackageList {
  public PackageList(ReactNativeHost reactNativeHost) {}

  public ArrayList<ReactPackage> getPackages() {
    return new ArrayList<>();
  }
}
