#!/usr/bin/env bash
# Android side of the Maven build (generate-sources):
#  - unpacks the classes of the support-library AARs onto the class path (target/classes; the
#    androidx.test AARs that Robolectric brings go to target/test-libs, on the test class path),
#  - takes CirclePageIndicator and PageIndicator from the ViewPagerIndicator apklib,
#  - runs Debian's aapt over the app's res, the libraries' res and the assets: R classes and the
#    resource package that Robolectric reads through com/android/tools/test_config.properties.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
target=$base/target
libs=$target/android-libs
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$libs/res" "$libs/tmp" "$target/test-libs" "$target/generated-sources/r" "$target/generated-sources/viewpagerindicator"
mkdir -p "$libs/res" "$target/classes" "$target/test-libs" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

res_args=()
packages=()
for aar in "$libs"/*.aar; do
  name=$(basename "$aar" .aar)
  dest=$target/classes
  case "$name" in androidx.test.*) dest=$target/test-libs;; esac
  rm -rf "$libs/tmp" && mkdir -p "$libs/tmp" && unzip -qo "$aar" -d "$libs/tmp"
  for jar in "$libs/tmp"/classes.jar "$libs"/tmp/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$dest"; fi
  done
  if [ -d "$libs/tmp/res" ] && [ -n "$(ls -A "$libs/tmp/res")" ]; then
    mv "$libs/tmp/res" "$libs/res/$name"
    res_args+=(-S "$libs/res/$name")
    packages+=("$(grep -o 'package="[^"]*"' "$libs/tmp/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done

for apklib in "$libs"/*.apklib; do
  rm -rf "$libs/tmp" && mkdir -p "$libs/tmp" && unzip -qo "$apklib" -d "$libs/tmp"
  mkdir -p "$target/generated-sources/viewpagerindicator/com/viewpagerindicator"
  cp "$libs"/tmp/src/com/viewpagerindicator/{CirclePageIndicator,PageIndicator}.java \
     "$target/generated-sources/viewpagerindicator/com/viewpagerindicator/"
  mv "$libs/tmp/res" "$libs/res/viewpagerindicator"
  res_args+=(-S "$libs/res/viewpagerindicator")
  packages+=(com.viewpagerindicator)
done
rm -rf "$libs/tmp"

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
  -A "$base/src/main/assets" -I "$framework" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_" --extra-packages "$extra"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.calbelix.ioslocker15
EOF
