#!/usr/bin/env bash
# generate-sources: AAR classes.jar -> target/classes; aapt v1 -> R.java + resources.ap_; Robolectric test_config.properties
set -euo pipefail
B="$(cd "$(dirname "$0")" && pwd)"; T="$B/target"; FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$FW" ] || { echo "need: apt-get install -y aapt android-framework-res unzip" >&2; exit 1; }
rm -rf "$T/aar-x" "$T/generated-sources/aapt"
mkdir -p "$T/aar-x" "$T/classes" "$T/generated-sources/aapt" "$T/test-classes/com/android/tools"
RES=(-S "$B/src/main/res"); PKGS=()
for aar in "$T"/aars/*.aar; do
  d="$T/aar-x/$(basename "$aar" .aar)"; unzip -qo "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do if [ -f "$j" ]; then unzip -qo "$j" -d "$T/classes"; fi; done
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] || continue
  # aapt v1 lacks aapt2's <id name=".."/>; API-29 framework lacks android:lStar -> app attr "android_lStar"
  # (keeps the R field ColorStateListItem_android_lStar that core's bytecode reads)
  { grep -rlE 'android:lStar|<id name=' "$d/res" || true; } | xargs -r sed -i \
    -e 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#g' -e 's#android:lStar="[^"]*"##g'
  RES+=(-S "$d/res")
  pkg="$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  if [ -n "$pkg" ] && [ -s "$d/R.txt" ]; then PKGS+=("$pkg"); fi   # R class only where code reads R
done
aapt package -f -m --auto-add-overlay -M "$B/src/main/AndroidManifest.xml" "${RES[@]}" -A "$B/src/main/assets" \
  -I "$FW" -J "$T/generated-sources/aapt" --extra-packages "$(IFS=:; echo "${PKGS[*]}")" -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_merged_assets=$B/src/main/assets
android_resource_apk=$T/resources.ap_
android_custom_package=com.norvalin.smstransfer
P
echo "aapt.sh: $(find "$T/generated-sources/aapt" -name R.java | wc -l) R.java, $(stat -c %s "$T/resources.ap_") bytes resources.ap_"
