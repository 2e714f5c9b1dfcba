#!/usr/bin/env bash
# Run by Maven: puts the classes of the AARs it copied to target/aar into target/classes, and
# makes R and the resource APK that Robolectric reads with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")/../target"
capacitor=../node_modules/@capacitor/android/capacitor/src/main
res_args=(-S ../src/main/res -S "$capacitor/res")
packages=com.getcapacitor.android
mkdir -p classes generated-sources/r test-classes/com/android/tools
for aar in aar/*.aar; do
  dir="${aar%.aar}"
  rm -rf "$dir"
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d classes
  done
  if [ -d "$dir/res" ]; then
    # aapt 1 reads neither the short id form nor android:lStar, which is newer than its framework.
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E \
      's#<id name="([^"]*)"\s*/>#<item name="\1" type="id"/>#g; /<attr name="android:lStar"\/>/d' {} +
    res_args+=(-S "$dir/res")
  fi
  packages+=":$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
done

# The app's res comes first, so its capacitor_bridge_layout_main overrides Capacitor's.
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --custom-package com.meltaro.studentpanel.mobile --extra-packages "$packages" \
  -A ../src/main/assets -A "$capacitor/assets" -J generated-sources/r -F resources.ap_

cat > test-classes/com/android/tools/test_config.properties <<END
android_resource_apk=$PWD/resources.ap_
android_merged_manifest=$PWD/../src/main/AndroidManifest.xml
android_merged_assets=$PWD/../src/main/assets
android_custom_package=com.meltaro.studentpanel.mobile
END
