#!/bin/bash
# Unpacks the androidx AARs (classes.jar onto the class path in classes/), then runs Debian's aapt over the app's res/ and the unpacked androidx res/: writes the R classes
# (the app's, com.zb.live.sdk's and every androidx library's), the resource apk that Robolectric
# loads, and the test_config.properties that points Robolectric at them.
set -e
FRAMEWORK="$1"; TARGET="$2"
cd "$(dirname "$0")/.."
mkdir -p "$TARGET/classes"
for file in "$TARGET"/aar-files/*.aar; do
  dir="$TARGET/aar/$(basename "$file" .aar)"
  rm -rf "$dir" && mkdir -p "$dir"
  (cd "$dir" && jar xf "$file" classes.jar AndroidManifest.xml res)
  # Kotlin finds the ktx extensions through META-INF/*.kotlin_module: keep those, drop the rest.
  [ -f "$dir/classes.jar" ] && (cd "$TARGET/classes" && jar xf "$dir/classes.jar" && { find META-INF -type f ! -name '*.kotlin_module' -delete 2>/dev/null || true; })
  # aapt 29 reads ids declared as <item type="id">, not the newer <id> tag.
  [ -d "$dir/res/values" ] && sed -i 's/<id name=/<item type="id" name=/' "$dir"/res/values/*.xml
done
RES=(-S src/main/res)
PACKAGES=com.zb.live.sdk
for aar in "$TARGET"/aar/*/; do
  [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ] && RES+=(-S "$aar/res")
  pkg=$(grep -o 'package="[^"]*"' "$aar/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -n "$pkg" ] && PACKAGES="$PACKAGES:$pkg"
done
mkdir -p "$TARGET/generated-sources/r" "$TARGET/classes/com/android/tools"
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  "${RES[@]}" -I "$FRAMEWORK" --extra-packages "$PACKAGES" \
  -J "$TARGET/generated-sources/r" -F "$TARGET/resources.ap_"
ABS=$(cd "$TARGET" && pwd)
cat > "$TARGET/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_resource_apk=$ABS/resources.ap_
android_custom_package=com.views.wyaw
PROPS
