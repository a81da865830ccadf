#!/bin/sh
# Build step, run by pom.xml (generate-sources): unpacks the AndroidX AARs, puts their classes into
# target/classes, runs Debian's aapt over the app's res and theirs (the resource table
# target/app.ap_ and the libraries' R classes in target/r), and points Robolectric at them.
# Usage: build-resources.sh BASEDIR TARGETDIR AAR...
set -e
base=$1 t=$2
shift 2
res="-S $base/src/main/res" pkgs=
mkdir -p "$t/aar" "$t/classes"
for aar in "$@"; do
  d=$t/aar/$(basename "$aar" .aar)
  rm -rf "$d"
  unzip -qo "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$t/classes"; fi
  done
  pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
  if [ -d "$d/res" ]; then
    # aapt v1 reads neither <id name=.../> in values nor the API 31 attribute android:lStar.
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i \
      -e 's/<id name=/<item type="id" name=/g' \
      -e 's/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/g' {} +
    res="$res -S $d/res"
  fi
done
rm -rf "$t/r"
mkdir -p "$t/r" "$t/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" $res \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "${pkgs#:}" \
  -J "$t/r" -F "$t/app.ap_"
# The app's own R is the hand-written src/main/java/com/example/tradecheck/R.java.
rm "$t/r/com/example/tradecheck/R.java"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' \
  "$base/src/main/AndroidManifest.xml" "$t/app.ap_" > "$t/test-classes/com/android/tools/test_config.properties"
