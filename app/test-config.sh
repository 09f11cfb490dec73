#!/bin/bash
# Builds the app's resource package (scripts/resources.sh) and tells Robolectric where it is.
set -euo pipefail
target=$1; root=$(cd "$(dirname "$0")/.." && pwd)
bash "$root/scripts/resources.sh" "$target/res"
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<END
android_resource_apk=$target/res/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_custom_package=com.obrotia.app
END
