// Stand-in for React Native's OpenSourceMergedSoMapping: React Native's native libraries are not
// part of this build, so names map to themselves and there is no JNI_OnLoad to call.
package com.facebook.react.soloader

import com.facebook.soloader.ExternalSoMapping

object OpenSourceMergedSoMapping : ExternalSoMapping {
  override fun mapLibName(input: String): String = input

  override fun invokeJniOnload(libraryName: String) {}
}
