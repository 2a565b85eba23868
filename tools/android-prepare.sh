#!/usr/bin/env bash
# Build step run by pom.xml (generate-sources): the Android parts Maven can't do by itself.
# - unpacks each AAR copied to target/aars (test-aars) and puts its classes.jar content into
#   target/classes (test-classes)
# - runs Debian's aapt: R of com.pellaTia.apptc20.commons (and of each library that reads its
#   own R) into target/generated-sources/r, and the resource apk target/resources.ap_
# - relocates the served org.json sources into package com.xmltojson
# - writes Robolectric's test_config.properties
set -euo pipefail
base=$1
target=$base/target
framework=/usr/share/android-framework-res/framework-res.apk

# unpack AARS_DIR CLASSES_DIR
unpack() {
  [ -f "$1/.unpacked" ] && return
  for aar in "$1"/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
      unzip -q -o "$dir/classes.jar" -x 'META-INF/*' -d "$2" || [ $? -eq 11 ]  # 11: only META-INF
    fi
  done
  touch "$1/.unpacked"
}
unpack "$target/aars" "$target/classes"
unpack "$target/test-aars" "$target/test-classes"

res_args=()
if [ -d "$base/src/main/res" ]; then res_args+=(-S "$base/src/main/res"); fi
packages=()
for dir in "$target"/aars/*/; do
  if [ -d "$dir/res" ]; then res_args+=(-S "$dir/res"); fi
  pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  if [ -n "$pkg" ]; then packages+=("$pkg"); fi
done
assets=()
if [ -d "$base/src/main/assets" ]; then assets=(-A "$base/src/main/assets"); fi
rm -rf "$target/generated-sources/r" && mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay -J "$target/generated-sources/r" \
  -M "$base/src/main/AndroidManifest.xml" "${res_args[@]}" "${assets[@]}" -I "$framework" \
  --custom-package com.pellaTia.apptc20.commons \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$target/resources.ap_"

out=$target/generated-sources/xmltojson/com/xmltojson
if [ ! -d "$out" ]; then
  tmp=$target/orgjson-src && rm -rf "$tmp" && mkdir -p "$tmp" "$out"
  unzip -q -o "$target"/deps/json-*-sources.jar -d "$tmp"
  for f in "$tmp"/org/json/*.java; do
    sed 's/\borg\.json\b/com.xmltojson/g' "$f" > "$out/$(basename "$f")"
  done
fi

conf=$target/test-classes/com/android/tools
mkdir -p "$conf"
cat > "$conf/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$base/src/main/assets
android_custom_package=com.pellaTia.apptc20.commons
PROPS
