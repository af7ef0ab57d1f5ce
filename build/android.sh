#!/usr/bin/env bash
# The Android Gradle plugin's part of the Maven build: puts the classes of the AARs that Maven copied
# to target/aar into target/classes (so both compilers and the tests see them), adapts the resources
# of the AARs whose code reads its own R for Debian's aapt (API 29), and has aapt write R.java and
# the resource apk that Robolectric loads.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
target=$1
aar=$target/aar
rm -rf "$target/generated-sources/r" && mkdir -p "$target/classes" "$target/generated-sources/r"
for f in "$aar"/*.aar; do
  d=${f%.aar}
  rm -rf "$d" && mkdir -p "$d" && unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$target/classes" -x META-INF/MANIFEST.MF; fi
  done
done
# The AARs whose code reads its own R, with their packages. Their resources are adapted for aapt1:
# android:lStar (API 31) is not in API 29's framework, and aapt1 knows no <id name=".."/> shorthand.
args=() packages=()
for lib in core:androidx.core startup-runtime:androidx.startup work-runtime:androidx.work; do
  find "$aar/${lib%%:*}/res" -path '*/res/values*' -name '*.xml' -exec sed -i \
    -e '/android:lStar/d' -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' {} +
  args+=(-S "$aar/${lib%%:*}/res") packages+=("${lib#*:}")
done
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${args[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -I /usr/share/android-framework-res/framework-res.apk -J "$target/generated-sources/r" -F "$target/app.apk"
