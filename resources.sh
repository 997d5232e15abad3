#!/usr/bin/env bash
# Build step (run by the pom in target/): Maven puts no AAR on a classpath, so each AAR is unzipped,
# its classes go to the build's classes (Robolectric's test-scope ones to test-aar-classes, which
# surefire adds to the tests' classpath), and aapt makes R for the app and every AAR with
# resources, and the resource APK that Robolectric loads.
set -e
base=$1
mkdir -p classes test-classes/com/android/tools generated-sources/r
res=; pkgs=
for a in aars/*.aar; do
  d=aar/$(basename "$a" .aar)
  mkdir -p "$d"; unzip -qo "$a" -d "$d"
  scope=classes
  case $d in *monitor*|*espresso*) scope=test-aar-classes;; esac
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $scope -x 'META-INF/*'
  [ $scope = classes ] && [ -d "$d/res" ] && [ -n "$(ls "$d/res")" ] || continue
  res="$res -S $d/res"
  pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
done
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" $res \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "${pkgs#:}" \
  -J generated-sources/r -F resources.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.free.mp3.downloader\n' \
  "$base/src/main/AndroidManifest.xml" "$PWD/resources.ap_" > test-classes/com/android/tools/test_config.properties
