#!/bin/bash
# Compiles Android resources with Debian's aapt (v1) for a Maven + Robolectric build.
# Input : src/main/{AndroidManifest.xml,res,assets}, $T/aar-files/*.aar (maven-dependency-plugin copy-dependencies)
# Output: $T/classes       <- classes.jar (+ libs/*.jar) of every AAR
#         $T/generated-sources/r   <- R.java for the app and every library package
#         $T/android/resources.ap_ <- binary resources for Robolectric
#         $T/test-classes/com/android/tools/test_config.properties
set -euo pipefail
cd "$(dirname "$0")/.."
T=$(cd "${1:-target}" && pwd)
FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$FW" ] || { echo "need: apt-get install -y aapt android-framework-res" >&2; exit 1; }
MAIN=$(pwd)/src/main
GEN=$T/generated-sources/r; RES=$T/aar-res; OUT=$T/android; CFG=$T/test-classes/com/android/tools
rm -rf "$T/aars" "$GEN" "$RES" "$OUT"; mkdir -p "$GEN" "$RES" "$OUT" "$CFG" "$T/classes"
mkdir -p "$T/aars"
for a in "$T"/aar-files/*.aar; do unzip -qo "$a" -d "$T/aars/$(basename "$a" .aar)"; done
S=(); PKGS=()
for d in "$T"/aars/*/; do
  n=$(basename "$d")
  for j in "$d"classes.jar "$d"libs/*.jar; do
    [ -f "$j" ] && unzip -qqo "$j" -x 'META-INF/*' -d "$T/classes"
  done
  if [ -d "$d"res ] && [ -n "$(ls -A "$d"res)" ]; then cp -r "$d"res "$RES/$n"; S+=(-S "$RES/$n"); fi
  # an R class is needed for every library that has symbols
  if [ -s "$d"R.txt ]; then
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d"AndroidManifest.xml | head -1)")
  fi
done
# aapt v1 compatibility rewrites of AAR resources (aapt2-only syntax):
#  <id name="x"/>                    -> <item type="id" name="x"/>
#  <attr format=".." name="android:x"/> in styleables -> no format (aapt1: "already defined")
#  forward "@id/x" refs in layouts   -> "@+id/x"
find "$RES" -path '*/values*' -name '*.xml' -print0 | xargs -0 -r sed -i -E \
  -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
  -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g'
find "$RES" -path '*/layout*' -name '*.xml' -print0 | xargs -0 -r sed -i -e 's#"@id/#"@+id/#g'
ASSETS=(); [ -d "$MAIN/assets" ] && ASSETS=(-A "$MAIN/assets")
EXTRA=$(IFS=:; echo "${PKGS[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$MAIN/AndroidManifest.xml" -S "$MAIN/res" "${S[@]}" "${ASSETS[@]}" \
  --extra-packages "$EXTRA" -I "$FW" -J "$GEN" -F "$OUT/resources.ap_"
APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MAIN/AndroidManifest.xml" | head -1)
AS=$MAIN/assets; [ -d "$AS" ] || { AS=$OUT/assets; mkdir -p "$AS"; }
cat > "$CFG/test_config.properties" <<P
android_resource_apk=$OUT/resources.ap_
android_merged_manifest=$MAIN/AndroidManifest.xml
android_merged_assets=$AS
android_custom_package=$APP_PKG
P
echo "android-res: $((${#S[@]}/2)) AAR res dirs, ${#PKGS[@]} library R packages -> $OUT/resources.ap_"
