#!/usr/bin/env bash
# Unpacks the AAR dependencies that Maven copied, puts their classes on the class path (test AARs:
# target/test-aar-classes, which surefire adds) and,
# for "main", runs Debian's aapt over the app's and the libraries' resources: it writes R for
# com.dortaro.tritech and each library package, and the resource apk Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
if [ "$1" = test ]; then
    for a in "$T"/test-aars/*.aar; do
        [ -f "$a" ] || continue
        d="$T/test-aar/$(basename "$a" .aar)"
        mkdir -p "$d" && unzip -qo "$a" -d "$d"
        [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$T/test-aar-classes"
    done
    exit 0
fi
mkdir -p "$T/classes" "$T/generated-sources/r" "$T/merged-assets"
res=() pkgs=()
for a in "$T"/aars/*.aar; do
    d="$T/aar/$(basename "$a" .aar)"
    if [ ! -f "$d/.unpacked" ] || [ "$a" -nt "$d/.unpacked" ]; then
        rm -rf "$d" && mkdir -p "$d" && unzip -qo "$a" -d "$d"
        [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$T/classes" -x 'META-INF/*'
        for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$T/classes" -x 'META-INF/*'; done
        [ -d "$d/assets" ] && cp -r "$d/assets/." "$T/merged-assets/"
        touch "$d/.unpacked"
    fi
    [ -d "$d/res" ] && res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
if [ ! -f "$T/resources.ap_" ] || [ -n "$(find src/main/res src/main/AndroidManifest.xml "$T/aars" -newer "$T/resources.ap_" | head -1)" ]; then
    rm -rf "$T/generated-sources/r" && mkdir -p "$T/generated-sources/r"
    aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
        -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
        -A "$T/merged-assets" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
        -J "$T/generated-sources/r" -F "$T/resources.ap_"
fi
