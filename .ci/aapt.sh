#!/usr/bin/env bash
# Packages src/main/res, src/main/assets and the manifest into target/resources.ap_ with Debian's
# aapt, tells Robolectric where it is, and puts androidx.test:monitor's classes on the test path.
#   $1 = the build directory (target), $2 = the local Maven repository
set -euo pipefail
cd "$(dirname "$0")/.."
target=$1
repo=$2
mkdir -p "$target/classes/com/android/tools" "$target/androidx-monitor"
aapt package -f -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -F "$target/resources.ap_"
{
  echo "android_resource_apk=$(cd "$target" && pwd)/resources.ap_"
  echo "android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml"
  echo "android_merged_assets=$(pwd)/src/main/assets"
} > "$target/classes/com/android/tools/test_config.properties"
aar=$(ls "$repo"/androidx/test/monitor/*/monitor-*.aar 2>/dev/null | sort -V | tail -n 1 || true)
if [ -n "$aar" ] && [ ! -f "$target/androidx-monitor/classes.jar" ]; then
  unzip -o -q "$aar" classes.jar -d "$target/androidx-monitor"
fi
