#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that Maven copied to target/aar,
# puts their classes on the class path (target/classes) and links the app's and the libraries'
# resources with Debian's aapt, which writes R for every package and the resource table that
# Robolectric loads (target/classes/com/android/tools/test_config.properties points at it).
set -euo pipefail
root="$(cd "$(dirname "$0")/.." && pwd)"
target="$root/target"
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/aar-res" "$target/generated-sources/r"
# The sources that are built: src/main/java less the files that tools/not-built.txt names
# (open work, see the README).
rm -rf "$target/generated-sources/app"
mkdir -p "$target/generated-sources/app"
(cd "$root/src/main/java" && find . -name '*.kt' | sed 's|^\./||' | grep -v -x -F -f <(grep -v '^#' "$root/tools/not-built.txt" | sed '/^$/d'; echo '-') \
    | while read -r f; do mkdir -p "$target/generated-sources/app/$(dirname "$f")"; cp "$f" "$target/generated-sources/app/$f"; done)
res_args=()
packages=()
for aar in "$target"/aar/*.aar; do
    name="$(basename "$aar" .aar)"
    dir="$target/aar-res/$name"
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -q -o "$aar" 'classes.jar' 'libs/*' 'res/*' 'AndroidManifest.xml' -d "$dir" 2>/dev/null || true
        # aapt (v1) knows ids only as <item type="id">
        find "$dir" -path '*/res/values*' -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e '/android:lStar/d' {} +
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'module-info.class' -d "$target/classes"
        done
    fi
    pkg="$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        [ -n "$pkg" ] && packages+=("$pkg")
    fi
done
extra="$(IFS=:; echo "${packages[*]}")"
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${res_args[@]}" \
    -I "$framework" -J "$target/generated-sources/r" ${extra:+--extra-packages "$extra"} \
    -F "$target/resources.ap_"
mkdir -p "$target/classes/com/android/tools"
cat > "$target/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.vellenix.android
PROPS
