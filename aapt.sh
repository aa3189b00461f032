#!/usr/bin/env bash
# Build step (Maven's generate-sources): unpacks the AARs that Maven copied to target/aars, puts
# their classes into target/classes, makes R and the binary resources with Debian's aapt from
# src/main/res and the AARs' res, and compiles R into target/classes.
set -euo pipefail
cd "$(dirname "$0")"
out=target
res=(-S src/main/res)
packages=()
for aar in "$out"/aars/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d "$out/classes"; fi
    done
    if [ -d "$dir/res" ]; then
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
mkdir -p "$out/generated-sources/aapt" "$out/android"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$out/generated-sources/aapt" -F "$out/android/resources.ap_" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
javac -nowarn -d "$out/classes" $(find "$out/generated-sources/aapt" -name R.java)
