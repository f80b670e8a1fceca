#!/usr/bin/env bash
# Unpacks each AAR's classes.jar into target/classes (Maven puts no AAR on a class path), then makes R.java for the app, its SDK packages and each AAR with resources, and the resource apk (with the AARs' assets) and
# test_config.properties that Robolectric loads. Called by the pom (generate-sources).
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
target=$root/target
gen=$target/generated-sources/r
mkdir -p "$gen" "$target/classes/com/android/tools"
for file in "$target"/aar-files/*.aar; do
  dir=$target/aar/$(basename "$file" .aar)
  [ -d "$dir" ] && [ "$dir" -nt "$file" ] && continue
  rm -rf "$dir" && mkdir -p "$dir"
  unzip -q -o "$file" 'classes.jar' 'AndroidManifest.xml' 'res/*' 'assets/*' -d "$dir" 2>/dev/null || true
  # aapt (v1) knows <item type="id">, not the newer <id> tag.
  [ -d "$dir/res" ] && find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
  [ -f "$dir/classes.jar" ] && unzip -qq -o "$dir/classes.jar" -x 'META-INF/*' 2>/dev/null -d "$target/classes"
done
res_args=()
asset_args=()
packages=(com.dorvofen.mapping com.dranotia.android_framework)
for dir in "$target"/aar/*/; do
  [ -d "$dir/assets" ] && asset_args+=(-A "$dir/assets")
  [ -f "$dir/AndroidManifest.xml" ] && [ -d "$dir/res" ] || continue
  res_args+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
aapt package -f -m --auto-add-overlay --non-constant-id --no-version-vectors \
  -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${res_args[@]}" "${asset_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$gen" -F "$target/resources.apk"
cat > "$target/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.apk
android_custom_package=com.mirorex.mobileapp
PROPS
