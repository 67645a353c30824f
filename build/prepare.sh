#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts each AAR's classes on the class path, fetches
# Cordova's Android framework from the npm package cordova-android, makes R with Debian's aapt and
# writes Robolectric's test_config.properties.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
target=$base/target
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools" "$target/cordova"

if [ ! -d "$target/cordova/package/framework/src" ]; then
  (cd "$target/cordova" && npm pack --silent cordova-android@9.1.0 >/dev/null && tar xzf cordova-android-9.1.0.tgz)
fi

while IFS= read -r aar; do
  dir=${aar%.aar}
  [ -d "$dir" ] || unzip -qo "$aar" -d "$dir"
done < <(find "$target/aar" -name '*.aar')

res_args=()
packages=()
while IFS= read -r manifest; do
  dir=$(dirname "$manifest")
  if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d "$target/classes"; fi
  for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes"; done
  # AndroidX parts (brought by play-services-base) repeat the support libraries' resources.
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && [[ $dir != "$target/aar/androidx/"* ]]; then res_args+=(-S "$dir/res"); fi
  if [ -s "$dir/R.txt" ]; then packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -1)"); fi
done < <(find "$target/aar" -name AndroidManifest.xml | sort)

rm -rf "$target/assets" && mkdir -p "$target/assets"
cp -r "$base/src/main/assets/." "$target/assets/"
cp "$target/cordova/package/bin/templates/project/assets/www/cordova.js" "$target/assets/www/"

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" --extra-packages "$extra" \
  -F "$target/app.ap_" -A "$target/assets"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/app.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$target/assets
android_custom_package=com.fpt.radvideovoicecall.v5
PROPS
