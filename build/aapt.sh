#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AndroidX AARs that maven-dependency-plugin
# copied to target/aars (and target/aars-test), puts their classes into target/classes (and
# target/test-classes), and runs Debian's aapt over the
# app's res and every AAR's res. aapt writes R for the app and each library package, and the
# resource package target/resources.ap_ that Robolectric loads (see test_config.properties below).
set -euo pipefail
cd "$(dirname "$0")/.."
out=target
rm -rf "$out/aar" "$out/generated-sources/r"
mkdir -p "$out/aar" "$out/classes" "$out/generated-sources/r" "$out/test-classes/com/android/tools" "$out/tmp"

res=(-S src/main/res)
packages=()
for aar in "$out"/aars/*.aar; do
  dir="$out/aar/$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$out/classes" -x 'META-INF/*'
  done
  if [ -d "$dir/res" ]; then
    # aapt 1 does not know aapt2's <id name="x"/> form.
    find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$dir/res")
    packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done

for aar in "$out"/aars-test/*.aar; do
  [ -f "$out/aars/$(basename "$aar")" ] && continue
  dir="$out/aar/test-$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out/test-classes" -x 'META-INF/*'
done

aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$out/generated-sources/r" \
  -F "$out/resources.ap_"

top=$(pwd)
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$top/$out/resources.ap_
android_custom_package=com.valbenia.minikeeper
PROPS
