#!/usr/bin/env bash
# Maven can't open AARs: unpack each one that copy-dependencies left in target/aars, put its
# classes on the class path (test-scope ones beside the tests), then let Debian's aapt build R.java
# and the resource apk that Robolectric loads from the app's res/ and the libraries' res/.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
res=()
for aar in "$t"/aars/*/*.aar; do
    scope=$(basename "$(dirname "$aar")")
    dir="$t/aar-unpacked/$(basename "$aar" .aar)"
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    out="$t/classes"
    [ "$scope" = test ] && out="$t/test-classes"
    mkdir -p "$out"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$out"
    [ "$scope" != test ] && [ -d "$dir/res" ] && res+=(-S "$dir/res")
done
mkdir -p "$t/generated-sources/r"
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages android.support.v7.appcompat:android.support.coordinatorlayout:android.support.compat:android.support.mediacompat \
    -J "$t/generated-sources/r" -F "$t/resources.ap_"
