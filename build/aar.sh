#!/bin/bash
# Maven puts no .aar on a classpath: unpack each AAR's classes.jar into target/classes
# (the test-only ones into target/test-classes) and let aapt build R and the resource
# package (target/resources.ap_, read by Robolectric) from the app's and the AARs' res.
# $1: the app's AARs, $2: all AARs the tests see (':'-separated paths).
set -e
t=$PWD/target
mkdir -p "$t/aar" "$t/classes" "$t/test-classes" "$t/generated-sources/r"
res=()
pkgs=()
IFS=: read -ra main <<< "$1"
IFS=: read -ra all <<< "$2"
for a in "${all[@]}"; do
    d=$t/aar/$(basename "$a" .aar)
    out=$t/test-classes
    for m in "${main[@]}"; do [ "$m" = "$a" ] && out=$t/classes; done
    rm -rf "$d" && mkdir -p "$d" && unzip -qo "$a" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -x 'META-INF/*' -d "$out"
    [ "$out" = "$t/classes" ] || continue
    [ -d "$d/res" ] && res+=(-S "$d/res")
    pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$extra" -J "$t/generated-sources/r" -F "$t/resources.ap_"
