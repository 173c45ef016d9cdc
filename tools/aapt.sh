#!/usr/bin/env bash
# Links src/main/res with the AARs' res/ (listed by tools/aar.py) using Debian's aapt v1: writes R for the app
# and for each library package into <target>/generated-sources/r, the resource package <target>/resources.ap_,
# and the test_config.properties that Robolectric reads to load them.
set -euo pipefail
target=$1
root=$(cd "$(dirname "$0")/.." && pwd)
libs=$root/libs/aar-main/target/aar-res.txt
args=() packages=()
while IFS=$'\t' read -r dir package; do
    args+=(-S "$dir"); packages+=("$package")
done < "$libs"
gen=$target/generated-sources/r
rm -rf "$gen" && mkdir -p "$gen" "$target/assets" "$target/test-config/com/android/tools"
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$root/src/main/AndroidManifest.xml" -I /usr/share/android-framework-res/framework-res.apk \
    $([ -d "$root/src/main/res" ] && echo -S "$root/src/main/res") "${args[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -J "$gen" -F "$target/resources.ap_"
cat > "$target/test-config/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$target/assets
android_custom_package=com.solnonia.naviBOAT
PROPS
