#!/usr/bin/env bash
# The build's Android step, run by Maven in generate-sources after copy-dependencies put the AARs
# in target/aar: installs Capacitor (npm ci), puts each AAR's classes on the class paths
# (target/classes), and has Debian's aapt link the app's, Capacitor's and the AARs' resources and
# assets into target/res.apk, with the R classes of Capacitor and of each AAR in target/r.
set -euo pipefail
cd "$(dirname "$0")"
npm ci --no-audit --no-fund --loglevel=error
cap=node_modules/@capacitor/android/capacitor/src/main
t=target
rm -rf $t/aar-x $t/r $t/assets $t/lstar
mkdir -p $t/aar-x $t/r $t/assets $t/classes $t/lstar/res/values $t/test-classes/com/android/tools
res=(-S src/main/res -S $cap/res)
pkgs=
for aar in $t/aar/*.aar; do
  d=$t/aar-x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d $t/classes -x 'META-INF/*'
  done
  [ -d "$d/res" ] || continue
  pkgs+=:$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)
  # aapt1 does not know aapt2's <id name="x"/>
  find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i 's#<id name="\([^"]*\)"\s*/>#<item name="\1" type="id"/>#g' {} +
  res+=(-S "$d/res")
done

# android:lStar (API 31), which the API 29 framework-res lacks, at its real id
echo '<manifest package="android"/>' > $t/lstar/AndroidManifest.xml
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' \
  > $t/lstar/res/values/lstar.xml
aapt package -f -x -M $t/lstar/AndroidManifest.xml -S $t/lstar/res -F $t/lstar.apk

cp -r $cap/assets/. src/main/assets/. $t/assets/
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A $t/assets \
  -I /usr/share/android-framework-res/framework-res.apk -I $t/lstar.apk \
  -J $t/r --custom-package com.getcapacitor.android --extra-packages "${pkgs#:}" -F $t/res.apk

printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.galvilin.pad\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/res.apk" > $t/test-classes/com/android/tools/test_config.properties
