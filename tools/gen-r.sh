#!/usr/bin/env bash
# Unpacks the Android libraries (AARs) that Maven copied: their classes go into the class folder,
# their res/ to Debian's aapt, which makes R.java for the app and each library (linked against
# Debian's framework-res.apk) and the resource package that Robolectric reads.
# Usage: tools/gen-r.sh <folder of the AARs> <build folder> <class folder>
set -e
cd "$(dirname "$0")/.."
aars=$1 out=$2 classes=$3
res=() pkgs=()
mkdir -p "$classes" "$out/generated-sources/r"
for f in "$aars"/*.aar; do
  d=${f%.aar}
  [ "$d/AndroidManifest.xml" -nt "$f" ] || { rm -rf "$d"; unzip -qo "$f" -d "$d"; touch "$d/AndroidManifest.xml"; unzip -qo "$d/classes.jar" -d "$classes" -x 'META-INF/*'; }
  [ -d "$d/res" ] && res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$out/generated-sources/r" -F "$out/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
