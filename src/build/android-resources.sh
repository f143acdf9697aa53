#!/usr/bin/env bash
# Unpacks the AARs that Maven copied (classes into the class folders, res/ folders for aapt), then
# makes R.java for the plugin, com.renratia, the downloader stand-in (stubs/res) and every library
# package, and the resource apk that Robolectric reads.
set -euo pipefail
target="$1"
base="$(cd "$(dirname "$0")/../.." && pwd)"
out="$target/aar-unpacked"
rm -rf "$out" "$target/generated-sources/r"
mkdir -p "$out" "$target/classes" "$target/test-classes" "$target/generated-sources/r"
res_args=()
packages=(com.renratia com.google.android.vending.expansion.downloader)
for aar in "$target"/aars/test/*.aar; do
    name="$(basename "$aar" .aar)"
    classes="$target/test-classes"
    [ -f "$target/aars/main/$name.aar" ] && classes="$target/classes"
    unzip -q -o "$aar" -d "$out/$name"
    for jar in "$out/$name/classes.jar" "$out/$name"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes" -x 'META-INF/*'
    done
    if [ "$classes" = "$target/classes" ] && [ -n "$(ls -A "$out/$name/res" 2>/dev/null)" ]; then
        # aapt v1 takes ids only in the long form
        find "$out/$name/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        res_args+=(-S "$out/$name/res")
        packages+=("$(grep -o 'package="[^"]*"' "$out/$name/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" -S "$base/stubs/res" "${res_args[@]}" \
    -A "$base/src/main/assets" -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" ${extra:+--extra-packages "$extra"} \
    -F "$target/resources.ap_"
