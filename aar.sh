#!/usr/bin/env bash
# Build step run by Maven in generate-sources (see pom.xml): Maven puts no AAR on a class path,
# so each AAR is unpacked here. Its classes.jar and libs/*.jar go into target/classes (test-only
# AARs into target/test-classes), first one wins as in Maven's order; aapt then makes R for the
# app and every AAR with resources, and the resource apk that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")"
T=target
read_list() { tr ':' '\n' < "$1" | grep -v '^$' || true; }
compile=$(read_list $T/aar-compile.txt)
testonly=$(read_list $T/aar-test.txt | grep -vxF -f <(echo "$compile") || true)
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
res=(-S src/main/res)
packages=()
unpack() { # aar, destination for its classes
    local dir=$T/aar/$(basename "$1" .aar)
    rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$1" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -n "$jar" -x 'META-INF/*' -d "$2" &> /dev/null
    done
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
}
for aar in $compile; do unpack "$aar" $T/classes; done
for aar in $testonly; do unpack "$aar" $T/test-classes; done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" -M src/main/AndroidManifest.xml \
    "${res[@]}" -I /usr/share/android-framework-res/framework-res.apk \
    -J $T/generated-sources/r -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.fendano.fendano
PROPS
