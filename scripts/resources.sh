#!/bin/bash
# Unpacks the AAR dependencies onto the class path and links all resources with aapt.
# Usage: scripts/resources.sh BUILD_DIR   (BUILD_DIR/aar-deps holds the AARs copied by Maven)
set -e
BASE="$(cd "$(dirname "$0")/.." && pwd)"
OUT="${1:-$BASE/target}"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$OUT/aar" "$OUT/classes" "$OUT/generated-sources/r" "$OUT/test-config/com/android/tools"
RES_ARGS=()
PACKAGES=()
for aar in "$OUT"/aar-deps/*.aar; do
    name="$(basename "$aar" .aar)"
    dir="$OUT/aar/$name"
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        if [ -f "$dir/classes.jar" ]; then
            unzip -q -o "$dir/classes.jar" -d "$OUT/classes" -x 'META-INF/*' 2>/dev/null || true
        fi
        for jar in "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -d "$OUT/classes" -x 'META-INF/*' 2>/dev/null || true
        done
    fi
    # androidx.core's attrs clash with support-compat 27's: its classes are used, its resources are not
    case "$name" in androidx.core.*) continue ;; esac
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        RES_ARGS+=(-S "$dir/res")
        PACKAGES+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
# R classes of the libraries that have no resources of their own are still looked up by some of them
EXTRA="$(IFS=:; echo "${PACKAGES[*]}")"
aapt package -f -m --auto-add-overlay \
    -M "$BASE/src/main/AndroidManifest.xml" \
    -S "$BASE/src/main/res" "${RES_ARGS[@]}" \
    -A "$BASE/src/main/assets" \
    -I "$FRAMEWORK" \
    -J "$OUT/generated-sources/r" \
    -F "$OUT/resources.ap_" \
    --extra-packages "$EXTRA"
cat > "$OUT/test-config/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$OUT/resources.ap_
android_merged_assets=$BASE/src/main/assets
android_custom_package=com.pelmebex.badgermap
PROPS
