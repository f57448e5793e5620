#!/bin/bash
# Prepares the Android parts of the Maven build (run by maven-antrun-plugin in generate-sources):
#  1. links the sources that compile (src/main/java less skipped-sources.txt) into target/included-sources;
#  2. unpacks each AAR of target/aar-files into target/aar/NAME and its classes onto target/classes;
#  3. runs Debian's aapt to make R for the app and every library, and the resource packages of the
#     app and of its container variant;
#  4. writes Robolectric's test_config.properties for each.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/classes $T/aar $T/generated-sources/r $T/test-classes/com/android/tools

# 1. sources
rm -rf $T/included-sources
mkdir -p $T/included-sources
grep -v '^\s*\(#\|$\)' skipped-sources.txt | sed 's/\s*$//' | sort -u > $T/skip.sorted || true
(cd src/main/java && find . -type f \( -name '*.java' -o -name '*.kt' \) | sed 's|^\./||' | sort) > $T/all.sorted
comm -23 $T/all.sorted <(sed 's|^src/main/java/||' $T/skip.sorted) | while read -r f; do
    mkdir -p "$T/included-sources/$(dirname "$f")"
    ln -s "$PWD/src/main/java/$f" "$T/included-sources/$f"
done

# 2. AARs
packages=()
for aar in $T/aar-files/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    dir=$T/aar/$name
    if [ ! -f "$dir/.done" ] || [ "$aar" -nt "$dir/.done" ]; then
        rm -rf "$dir"; mkdir -p "$dir"
        (cd "$dir" && jar xf "../../../$aar")
        for j in "$dir/classes.jar" "$dir"/libs/*.jar; do
            [ -f "$j" ] && (cd $T/classes && jar xf "../../$j")
        done
        rm -rf $T/classes/META-INF/*.kotlin_module.none 2>/dev/null || true
        touch "$dir/.done"
    fi
    if [ -f "$dir/AndroidManifest.xml" ]; then
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
        [ -n "$pkg" ] && [ -d "$dir/res" ] && packages+=("$pkg")
    fi
done

# android-maps-extensions is built on the old support library: point it at AndroidX
[ -d $T/classes/com/androidmapsextensions ] && java tools/Jetify.java $T/classes/com/androidmapsextensions
# so is the sliding up panel of the networking screens
[ -d $T/classes/com/sothree/slidinguppanel ] && java tools/Jetify.java $T/classes/com/sothree/slidinguppanel

# 3. R and resources
res_args=(-S src/main/res)
for d in $T/aar/*/res; do [ -d "$d" ] && res_args+=(-S "$d"); done
# libraries' assets too (ThreeTenABP's time-zone data)
for d in $T/aar/*/assets; do [ -n "$(ls -A "$d" 2>/dev/null)" ] && res_args+=(-A "$d"); done
extra=$(IFS=:; echo "${packages[*]:-}")
rm -rf $T/generated-sources/r/*
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml "${res_args[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J $T/generated-sources/r ${extra:+--extra-packages "$extra"} \
    -F $T/resources.ap_

# the container build variant: src/container/res overlays src/main/res (the first -S wins); it
# changes values only, so the resource ids, and R, stay those of the main package
aapt package -f --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/container/res "${res_args[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    -F $T/resources-container.ap_

# 4. Robolectric's view of the app, and of the container variant (tests that run on it read
# container/test_config.properties)
mkdir -p $T/test-classes/com/android/tools/container
for variant in "" container; do
cat > $T/test-classes/com/android/tools/${variant:+$variant/}test_config.properties <<PROPS
android_resource_apk=$PWD/$T/resources${variant:+-$variant}.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.melvovio.mkusapp300000470
PROPS
done
