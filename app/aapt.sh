#!/bin/sh
# Builds the resource package and the R classes from src/main/res and the AARs' res, for the build and Robolectric.
set -e
cd "$(dirname "$0")"
T=target; AAR=../libs/target/aar; SRC=../src/main
mkdir -p $T/generated-sources/r $T/test-classes/com/android/tools
RES=""; [ -d $SRC/res ] && RES="-S $SRC/res"; PKGS="nielsen.metersdk:nielsen.metersdkservice"
for d in $AAR/*/; do
  [ -d "$d/res" ] && RES="$RES -S $d/res"
  PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
done
aapt package -f -m --auto-add-overlay -M $SRC/AndroidManifest.xml $RES -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r -F $T/resources.ap_ --extra-packages "$PKGS"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$(realpath $SRC/AndroidManifest.xml)" "$PWD/$T/resources.ap_" \
  > $T/test-classes/com/android/tools/test_config.properties
