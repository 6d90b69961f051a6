#!/bin/bash
# Merges the app's resources with those of the unpacked support library AARs through aapt, puts the
# AARs' classes on the class path, and writes R.java, target/resources.ap_ and Robolectric's
# test_config.properties.
set -euo pipefail
cd "$(dirname "$0")"
out=target; gen=$out/generated-sources/r
rm -rf "$gen"; mkdir -p "$gen" "$out/classes" "$out/test-classes/com/android/tools"
res=(); pkgs=()
for aar in "$out"/aars/*.aar; do
  d=${aar%.aar}; rm -rf "$d"; unzip -q "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qq -o "$d/classes.jar" -d "$out/classes"
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
for aar in "$out"/test-aars/*.aar; do unzip -qq -o -p "$aar" classes.jar > "$out/t.jar"; unzip -qq -o "$out/t.jar" -d "$out/test-classes"; done
rm -rf "$out/classes/META-INF" "$out/test-classes/META-INF" "$out/t.jar"
aapt package -f -m --auto-add-overlay -J "$gen" -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -I /usr/share/android-framework-res/framework-res.apk -F "$out/resources.ap_"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.mivorio.dev137436.app236640\n' \
  "$PWD/$out/resources.ap_" "$PWD/src/main/AndroidManifest.xml" > "$out/test-classes/com/android/tools/test_config.properties"
