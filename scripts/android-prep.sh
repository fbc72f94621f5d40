#!/usr/bin/env bash
# Run by exec-maven-plugin in generate-sources:  android-prep.sh <basedir> <build dir>
#  1. unpacks every AAR that maven-dependency-plugin copied to <build>/aar/<scope>/;
#  2. extracts each AAR's classes.jar (and libs/*.jar) into target/classes (support libraries)
#     or target/test-classes (test AARs that Robolectric brings);
#  3. runs aapt over the app's res and every library's res, writing R.java (the app's, plus one
#     per library package, same ids) and the resource apk that Robolectric loads.
set -euo pipefail
base=$1
target=$2
aars=$target/aar
unpacked=$target/aar-unpacked
gen=$target/generated-sources/r
apk=$target/resources.ap_
framework=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}

rm -rf "$unpacked" "$gen"
mkdir -p "$unpacked" "$gen" "$target/classes" "$target/test-classes"

res_args=()
asset_args=()
packages=()
if [ -d "$base/src/main/assets" ]; then asset_args+=(-A "$base/src/main/assets"); fi

shopt -s nullglob
for scope_dir in "$aars"/*/; do
  scope=$(basename "$scope_dir")
  if [ "$scope" = test ]; then classes=$target/test-classes; else classes=$target/classes; fi
  for aar in "$scope_dir"*.aar; do
    dir=$unpacked/$(basename "$aar" .aar)
    unzip -qq -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      unzip -qq -o "$jar" -d "$classes"
    done
    [ "$scope" = test ] && continue
    if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then res_args+=(-S "$dir/res"); fi
    if [ -n "$(ls -A "$dir/assets" 2>/dev/null)" ]; then asset_args+=(-A "$dir/assets"); fi
    if [ -s "$dir/R.txt" ]; then
      packages+=("$(grep -o -m1 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
    fi
  done
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)

# app res first: with several -S the first match wins; --auto-add-overlay lets the libraries add theirs
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${res_args[@]}" \
  "${asset_args[@]}" \
  -I "$framework" \
  --extra-packages "$extra" \
  -J "$gen" \
  -F "$apk"
