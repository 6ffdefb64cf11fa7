#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AAR dependencies (classes into <build dir>/classes,
# res folders into <build dir>/aar-res) and compiles the resources with Debian's aapt into R.java files
# (<build dir>/generated-sources/r) and the resource APK Robolectric loads (<build dir>/resources.ap_).
set -euo pipefail
cd "$(dirname "$0")/.."
T=${1:-target}
rm -rf "$T/aar-res" "$T/generated-sources/r"
mkdir -p "$T/aar-res" "$T/generated-sources/r" "$T/classes"
pkgs=()
for aar in "$T"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$T/aar-res/$name"
  mkdir -p "$dir"
  unzip -qo "$aar" 'classes.jar' 'libs/*' 'res/*' AndroidManifest.xml -d "$dir" 2>/dev/null || true
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -x 'META-INF/*' -d "$T/classes" 2>/dev/null || [ $? -eq 11 ]; fi
  done
  rm -rf "$dir/classes.jar" "$dir/libs"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  else
    rm -rf "$dir"
  fi
done
res_args=()
for r in "$T"/aar-res/*/res; do res_args+=(-S "$r"); done
extra=$(IFS=:; echo "${pkgs[*]}")
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  "${assets[@]}" -I /usr/share/android-framework-res/framework-res.apk -J "$T/generated-sources/r" \
  --extra-packages "$extra" -F "$T/resources.ap_"
