// Stand-in for SoLoader's ExternalSoMapping (see SoLoader.java).
package com.facebook.soloader;

public interface ExternalSoMapping {
  String mapLibName(String input);

  void invokeJniOnload(String libraryName);
}
