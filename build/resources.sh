#!/usr/bin/env bash
# Unpacks the served AARs (classes onto the class path, res/ for aapt) and runs Debian's aapt:
# R for the app and each AAR package, plus the resource packages Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/aar $T/classes $T/generated-sources/r $T/test-classes/com/android/tools
packages=
resdirs=()
for aar in $T/aars/*.aar; do
  dir=$T/aar/$(basename "$aar" .aar)
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -q -o "$jar" -d $T/classes -x 'META-INF/*' 2>/dev/null || [ $? -eq 11 ]; fi
    done
    # Debian's aapt reads neither <id name=".."/> nor the API 31 attribute android:lStar.
    find "$dir" -path '*/res/values*/*.xml' | while read -r xml; do
      sed -i -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
             -e 's#<attr name="android:lStar"\s*/>##g' "$xml"
    done
  fi
  packages+=${packages:+:}$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  if [ -d "$dir/res" ]; then resdirs+=(-S "$dir/res"); fi
done
aapt_package() {
  aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I $FRAMEWORK \
    "$@" "${resdirs[@]}" -A src/main/assets --extra-packages "$packages"
}
aapt_package -S src/main/res -J $T/generated-sources/r -F $T/resources.ap_
# Tests and the start read src/test/res over src/main/res (aapt takes the first -S that has a
# resource; ids stay those of R, as the overlay only changes values).
aapt_package -S src/test/res -S src/main/res -F $T/test-resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/test-resources.ap_
android_custom_package=com.tellenix.yunimemo
PROPS
