#!/usr/bin/env bash
# Build step run by Maven (generate-sources): gathers the sources that are in the build, unpacks
# the AARs' classes where kotlinc, javac and the tests see them, and packages the manifest and
# resources (and src/main/assets) with aapt, writing R and Robolectric's test_config.properties.
# Arguments: target dir, framework-res.apk, the list of main sources still out (one a line).
set -euo pipefail
target=$1 framework=$2 out=$3
src=$target/src-in
mkdir -p "$src" "$target/classes" "$target/test-classes/com/android/tools" "$target/aar-res"

printf '%s\n' "$out" | sed 's/^[[:space:]]*//;s/[[:space:]]*$//' | grep -v '^$' > "$target/sources-out.txt" || true
rsync -a --delete --delete-excluded --exclude-from="$target/sources-out.txt" src/main/java/ "$src/"
if [ -d stubs ]; then rsync -a stubs/ "$src/" --exclude='*.md'; fi

# AARs: classes into the class dirs (androidx.test into the test ones), res kept for aapt.
packages=()
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$target/aar-res/$name
  if [ ! -f "$dir/.done" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -qo "$aar" 'classes.jar' 'res/*' 'AndroidManifest.xml' 'R.txt' -d "$dir" 2>/dev/null || true
    dest=$target/classes
    case $name in androidx.test.*) dest=$target/test-classes ;; esac
    if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d "$dest" || [ $? = 11 ]; fi
    # Debian's aapt predates the <id/> tag: write those as <item type="id"/>.
    find "$dir" -path '*/res/values*/*.xml' -exec sed -i -E 's|<id name="([^"]*)"[[:space:]]*/>|<item name="\1" type="id"/>|g' {} +
    # framework-res here is API 29: drop the one later attribute a library styleable names.
    find "$dir" -path '*/res/values*/*.xml' -exec sed -i '/<attr name="android:lStar"\/>/d' {} +
    touch "$dir/.done"
  fi
  if [ -s "$dir/R.txt" ] && [ -d "$dir/res" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

resdirs=()
[ -d src/main/res ] && resdirs+=(-S src/main/res)
[ -d src/main/assets ] && resdirs+=(-A src/main/assets)
for dir in "$target"/aar-res/*/; do [ -d "$dir/res" ] && resdirs+=(-S "$dir/res"); done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml "${resdirs[@]}" -I "$framework" \
  --custom-package com.b9x.controller ${extra:+--extra-packages "$extra"} \
  -J "$src" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.b9x.controller
PROPS
