#!/usr/bin/env bash
# Android build steps that Maven lacks: unpack each AAR's classes into the build,
# compile the app's and the AARs' resources with aapt (an R for each package that
# reads one) and point Robolectric at the result.
set -euo pipefail
target="$1"; framework="$2"; base="$(cd "$(dirname "$0")/.." && pwd)"
classes="$target/classes"; gen="$target/generated-sources/r"; res="$target/aar-res"
rm -rf "$res" "$gen"; mkdir -p "$classes" "$gen" "$res"
sources=(); packages=(com.calranor.webview com.calranor.orion.pushnotifications)
for aar in "$target"/aars/*.aar; do
  name="$(basename "$aar" .aar)"
  if unzip -qo "$aar" classes.jar -d "$res/$name" 2>/dev/null; then
    unzip -qo "$res/$name/classes.jar" -d "$classes" -x 'META-INF/*'
    # Kotlin finds top-level functions (e.g. core-ktx's toUri) through the module file.
    unzip -qo "$res/$name/classes.jar" 'META-INF/*.kotlin_module' -d "$classes" 2>/dev/null || true
  fi
  if unzip -qo "$aar" 'res/*' -d "$res/$name" 2>/dev/null; then sources+=(-S "$res/$name/res"); fi
  packages+=("$(unzip -p "$aar" AndroidManifest.xml | grep -o 'package="[^"]*"' | head -1 | cut -d'"' -f2)")
done
# This aapt knows the API 29 framework: drop the one newer attribute and the <id/> shorthand.
find "$res" -path '*/res/values*/*.xml' -exec sed -i -e '/android:lStar/d' \
  -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} +
main="$base/src/main"
aapt package -f -m --auto-add-overlay -M "$main/AndroidManifest.xml" -S "$main/res" "${sources[@]}" \
  -A "$main/assets" -I "$framework" -J "$gen" -F "$target/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
# The app package keeps the R.java of the source tree (same ids, see res/values/public.xml).
rm -rf "$gen/com/calranor/invincible"
mkdir -p "$classes/com/android/tools"
cat > "$classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$main/AndroidManifest.xml
android_merged_assets=$main/assets
android_resource_apk=$target/resources.ap_
PROPS
# The native stand-ins (stubs/jni/lib*.c), built for this machine; surefire's java.library.path
# points at them.
mkdir -p "$target/native"
for c in "$base"/stubs/jni/lib*.c; do
  gcc -shared -fPIC -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" -o "$target/native/$(basename "$c" .c).so" "$c"
done
