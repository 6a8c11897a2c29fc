#!/usr/bin/env bash
# Android resources for the Maven build (run by exec-maven-plugin in generate-sources):
# unpacks the aar dependencies, compiles their res and the app's with aapt2, links them against
# Debian's framework-res.apk into target/resources.ap_ and generates R (the core lib's ids pinned
# from its checked-in R.java), and writes Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")"
T="${BUILD_DIR:-$PWD/target}"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar-x" "$T/flat" "$T/generated-sources/r"
mkdir -p "$T/aar-x" "$T/flat" "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools" "$T/jdk-patch/sun/misc"

packages=()
libflats=()
for aar in "${AAR_DIR:-$T/aar}"/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$T/aar-x/$name"
  unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$T/classes"
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    aapt2 compile --dir "$dir/res" -o "$T/flat/$name.zip"
    libflats+=(-R "$T/flat/$name.zip")
  fi
done
# Test-only aars (androidx.test, Robolectric's) bring classes only.
for aar in "${AAR_DIR:-$T/aar}"-test/*.aar; do
  [ -e "$aar" ] || continue
  unzip -q -o -d "$T/aar-x/test" "$aar" classes.jar && unzip -q -o "$T/aar-x/test/classes.jar" -d "$T/test-classes"
done
aapt2 compile --dir src/main/res -o "$T/flat/app.zip"

# The core lib's checked-in R.java fixes its ids: they are kept for the same names in the app's R.
sed -n 's/.*class \([a-z]*\) {.*/T \1/p; s/.*int \([A-Za-z0-9_]*\) = \([0-9]*\);.*/I \1 \2/p' \
  src/main/java/com/android/core/lib/R.java |
  awk '$1=="T"{t=$2} $1=="I"{printf "com.ralrito.crm:%s/%s = 0x%08x\n", t, $2, $3}' > "$T/stable-ids.txt"

extra=$(IFS=:; echo "${packages[*]}")
aapt2 link -o "$T/resources.ap_" -I "$FRAMEWORK" --manifest src/main/AndroidManifest.xml \
  --java "$T/generated-sources/r" --auto-add-overlay --extra-packages "$extra" \
  --stable-ids "$T/stable-ids.txt" "${libflats[@]}" -R "$T/flat/app.zip"

mkdir -p src/main/assets
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.ralrito.crm
PROPS
