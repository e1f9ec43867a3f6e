#!/bin/bash
# Build step (maven-antrun-plugin): unpacks the AndroidX AARs, puts their classes into
# target/classes, and runs Debian's aapt over the app's and the AARs' resources into
# target/resources.ap_ (loaded by Robolectric) and the libraries' R classes.
set -euo pipefail
target=$1
base=$(dirname "$target")
gen=$target/generated-sources/r
rm -rf "$target/aar" "$gen"
mkdir -p "$target/aar" "$gen" "$target/classes"
sources=() packages=()
for aar in "$target"/aars/*.aar; do
    dir=$target/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes"
    done
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    if [ -d "$dir/res" ]; then
        # Debian's aapt is older than these resources.
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g' \
            -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="compatLStar" format="float"/>#g' {} +
        sources+=(-S "$dir/res")
    fi
done
rm -f "$target/resources.ap_"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" \
    "${sources[@]}" -A "$base/src/main/assets" -I /usr/share/android-framework-res/framework-res.apk \
    -F "$target/resources.ap_" -J "$gen" --extra-packages "$(IFS=:; echo "${packages[*]}")"
[ -f "$target/resources.ap_" ] || { echo "aapt made no resource package" >&2; exit 1; }
# The app keeps its committed R with fixed ids.
rm -rf "$gen/app"
