#!/bin/bash
# Unpacks the AAR dependencies (copied to target/aar by maven-dependency-plugin), puts their
# classes on the class path and links the app's resources with aapt, generating R for the app
# package, every AAR package and the R packages the code imports. Run by Maven (generate-sources).
set -e
T=target; A=$T/aar
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
RES=""; PKGS="com.ixrivik.shared:com.fentaza.leositesbase_lib:com.baselib.core:com.mobility.res:com.transit.base"
for f in $A/*.aar; do
  d=${f%.aar}; rm -rf "$d"; mkdir -p "$d"; unzip -qo "$f" -d "$d"
  case $(basename "$d") in androidx.test*) C=$T/test-classes;; *) C=$T/classes;; esac
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d $C -x 'META-INF/*'; fi
  if [ -d "$d/res" ]; then RES="$RES -S $d/res"; fi
  PKGS="$PKGS:$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $RES \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r -F $T/resources.ap_ --extra-packages "$PKGS"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.pritemex.transmileniositp\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$T/resources.ap_" > $T/test-classes/com/android/tools/test_config.properties
