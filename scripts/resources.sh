#!/usr/bin/env bash
# Makes OUT_DIR/resources.ap_: the app's resource package (AndroidManifest.xml, src/main/res and
# src/main/assets compiled by Debian's aapt against framework-res API 29). Robolectric loads it as
# the app's resources (android_resource_apk / android_merged_manifest in test_config.properties), so
# tests and the start launcher see the app's own manifest, resources and assets. R.java stays the
# checked-in one: res/values/public.xml pins every id it names.
# Also makes OUT_DIR/android-attrs.apk: framework attributes newer than API 29 (the manifest's
# android:dataExtractionRules, androidx.core's android:lStar) at their real ids; pass it with -I
# next to framework-res.apk. aapt then warns that the two "android" packages' attr counts differ.
# The AndroidX libraries' resources (deps/target/aar-res, unpacked by deps/unpack.py) are compiled in
# as overlays, as Android's build merges them; with R_DIR, aapt also writes the libraries' R classes
# there (their ids are the ones in this package; the app's own R is left out).
# Usage: scripts/resources.sh OUT_DIR [R_DIR]   (from any directory; needs packages aapt, android-framework-res)
set -euo pipefail
[ $# -ge 1 ] || { echo "usage: $0 OUT_DIR [R_DIR]" >&2; exit 2; }
ROOT="$(cd "$(dirname "${BASH_SOURCE[0]}")/.." && pwd)"
mkdir -p "$1"
OUT="$(cd "$1" && pwd)"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

ATTRS="$OUT/android-attrs"
mkdir -p "$ATTRS/res/values"
cat > "$ATTRS/AndroidManifest.xml" <<'XML'
<manifest package="android"/>
XML
cat > "$ATTRS/res/values/attrs.xml" <<'XML'
<resources>
    <attr name="dataExtractionRules" format="reference"/>
    <attr name="lStar" format="float"/>
    <public type="attr" name="dataExtractionRules" id="0x0101063e"/>
    <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
aapt package -f -x -M "$ATTRS/AndroidManifest.xml" -S "$ATTRS/res" -F "$OUT/android-attrs.apk"

ASSETS=()
[ -d "$ROOT/src/main/assets" ] && ASSETS=(-A "$ROOT/src/main/assets")
LIBS=(--auto-add-overlay)
for res in "$ROOT"/deps/target/aar-res/*/res; do LIBS+=(-S "$res"); done
[ $# -eq 2 ] && mkdir -p "$2" && LIBS+=(-m -J "$2" --non-constant-id --extra-packages "$(cat "$ROOT/deps/target/aar-packages")")
aapt package -f -M "$ROOT/src/main/AndroidManifest.xml" -S "$ROOT/src/main/res" "${LIBS[@]}" "${ASSETS[@]}" \
  -I "$FRAMEWORK" -I "$OUT/android-attrs.apk" -F "$OUT/resources.ap_"
[ $# -eq 2 ] && rm -f "$2/com/obrotia/app/R.java"
echo "$OUT/resources.ap_"
