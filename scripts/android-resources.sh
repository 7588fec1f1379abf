#!/usr/bin/env bash
# Build step run by Maven (antrun, generate-sources): puts the AAR libraries' classes on the class
# paths and builds the Android resources with Debian's aapt 1 (the R classes of every library
# package, and the resource APK that Robolectric loads). Argument: the build directory (target).
set -euo pipefail
target="$1"
framework=/usr/share/android-framework-res/framework-res.apk
manifest=src/main/AndroidManifest.xml

unpack() { # $1 folder of .aar files (repository layout), $2 where their classes go
  mkdir -p "$2"
  find "$1" -name '*.aar' | sort | while read -r aar; do
    dir="${aar%.aar}"
    if [ ! -d "$dir" ]; then
      mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
      for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d "$2"; fi
      done
    fi
  done
  rm -f "$2/module-info.class"
}
unpack "$target/aars/main" "$target/classes"
# Test-only AARs: those that are not also in the main set.
if [ -d "$target/aars/test" ]; then
  (cd "$target/aars/test" && find . -name '*.aar') | while read -r rel; do
    if [ -f "$target/aars/main/$rel" ]; then rm -f "$target/aars/test/$rel"; fi
  done
  unpack "$target/aars/test" "$target/test-classes"
fi

# Library resources: aapt 1 needs <id name=".."/> as <item type="id"> and does not know android:lStar.
resargs=(); packages=()
rm -rf "$target/aar-res"
for dir in $(find "$target/aars/main" -mindepth 1 -type d -name res -prune | sort); do
  lib="$(dirname "$dir")"
  copy="$target/aar-res/$(echo "${lib#$target/aars/main/}" | tr '/' '_')"
  mkdir -p "$copy" && cp -r "$dir/." "$copy/"
  find "$copy" -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g' \
    -e '/<attr name="android:lStar"[[:space:]]*\/>/d' {} +
  resargs+=(-S "$copy")
done
for m in $(find "$target/aars/main" -name AndroidManifest.xml | sort); do
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$m" | head -1)
  [ -n "$p" ] && [ "$p" != com.example ] && packages+=("$p")
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)

gen="$target/generated-sources/r"
rm -rf "$gen" && mkdir -p "$gen" "$target/android"
aapt package -f -m --auto-add-overlay --non-constant-id -M "$manifest" -I "$framework" \
  -S src/main/res "${resargs[@]}" --extra-packages "$extra" \
  -F "$target/android/resources.ap_" -J "$gen"
# The committed R classes stand for these two packages.
rm -f "$gen/com/example/R.java" "$gen/androidx/compose/material3/R.java"

# Robolectric finds the resources through this file on the test class path.
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$(realpath "$target/android/resources.ap_")
android_merged_manifest=$(realpath "$manifest")
android_custom_package=com.example
PROPS
