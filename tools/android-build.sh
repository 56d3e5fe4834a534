#!/usr/bin/env bash
# Android part of the Maven build (generate-sources): unpacks the AARs that
# maven-dependency-plugin copied to target/aar/{main,test}, links the app's and
# the libraries' resources with Debian's aapt into target/resources.ap_, writes
# the libraries' R classes and Robolectric's test_config.properties.
set -euo pipefail
T="$1"
BASE="$(cd "$(dirname "$0")/.." && pwd)"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
GEN="$T/generated-sources/aapt"
WORK="$T/android"
rm -rf "$WORK" "$GEN"
mkdir -p "$WORK/res" "$GEN" "$T/classes" "$T/test-classes/com/android/tools"

# Classes (classes.jar and libs/*.jar) of each AAR into the class path folder.
unpack_classes() { # aar dest
    local tmp="$WORK/tmp"
    rm -rf "$tmp"; mkdir -p "$tmp"
    unzip -q -o "$1" 'classes.jar' 'libs/*.jar' -d "$tmp" 2>/dev/null || true
    for jar in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$2"; fi
    done
    rm -rf "$tmp" "$2/module-info.class"
}

packages=()
overlays=()
for aar in "$T"/aar/main/*.aar; do
    name="$(basename "$aar" .aar)"
    unpack_classes "$aar" "$T/classes"
    unzip -q -o "$aar" 'res/*' 'AndroidManifest.xml' -d "$WORK/res/$name" 2>/dev/null || true
    manifest="$WORK/res/$name/AndroidManifest.xml"
    if [ -f "$manifest" ]; then
        pkg="$(grep -o 'package="[^"]*"' "$manifest" | head -1 | cut -d'"' -f2)"
        [ -n "$pkg" ] && packages+=("$pkg")
    fi
    if [ -d "$WORK/res/$name/res" ]; then
        # aapt v1 rejects the <id name="x"/> shorthand.
        grep -rl "<id name=" "$WORK/res/$name/res" | while read -r f; do
            sed -i -E 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g' "$f"
        done || true
        overlays+=(-S "$WORK/res/$name/res")
    fi
done
if compgen -G "$T/aar/test/*.aar" > /dev/null; then
    for aar in "$T"/aar/test/*.aar; do unpack_classes "$aar" "$T/test-classes"; done
fi

# core uses android:lStar (API 31), unknown to the API 29 framework-res: a tiny
# "android" package declares it at its real id.
mkdir -p "$WORK/lstar/res/values"
cat > "$WORK/lstar/AndroidManifest.xml" <<'EOF'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
EOF
cat > "$WORK/lstar/res/values/values.xml" <<'EOF'
<resources>
    <attr name="lStar" format="float"/>
    <public type="attr" name="lStar" id="0x01010647"/>
</resources>
EOF
aapt package -f -x -M "$WORK/lstar/AndroidManifest.xml" -S "$WORK/lstar/res" \
    -I "$FRAMEWORK" -F "$WORK/lstar.apk"

# One table for the app and every library; R classes only for the libraries
# (the app's R.java is hand-written, pinned by values/public.xml).
uniq_pkgs=($(printf '%s\n' "${packages[@]}" | sort -u))
first="${uniq_pkgs[0]}"
extra="$(IFS=:; echo "${uniq_pkgs[*]:1}")"
aapt package -f -m --auto-add-overlay \
    -M "$BASE/src/main/AndroidManifest.xml" \
    -I "$FRAMEWORK" -I "$WORK/lstar.apk" \
    -S "$BASE/src/main/res" "${overlays[@]}" \
    -F "$T/resources.ap_" -J "$GEN" \
    --custom-package "$first" --extra-packages "$extra" \
    2> >(grep -v "entryCount\|entry count" >&2)

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$T/resources.ap_
android_custom_package=com.jalroren.vpn
EOF
