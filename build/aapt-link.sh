#!/usr/bin/env bash
# Links the app's Android resources with those of the AndroidX AARs (copied by Maven to
# target/aars) through Debian's aapt 1, and writes the AARs' R classes and the file by which
# Robolectric finds the resources (com/android/tools/test_config.properties).
# The app keeps its hand-written R.java: res/values/public.xml pins its ids.
# Usage: build/aapt-link.sh FRAMEWORK_RES_APK   (run from the project's root)
set -euo pipefail
framework=$1
t=target
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/generated-sources/r" "$t/test-classes/com/android/tools" "$t/test-manifest"
res=() pkgs=()
for a in "$t"/aars/*.aar; do
  d="$t/aar/$(basename "$a" .aar)"
  unzip -qo "$a" classes.jar 'libs/*' 'res/*' AndroidManifest.xml -d "$d" 2>/dev/null || true
  if [ -d "$d/res" ]; then
    # aapt 1 reads neither <id name=".."/> nor the API 31 attribute android:lStar.
    grep -rlZ '<id name=' "$d/res" | xargs -0r sed -i -E 's#<id name="([^"]*)"[^>]*/>#<item type="id" name="\1"/>#g' || true
    grep -rlZ 'android:lStar' "$d/res" | xargs -0r sed -i '/<attr name="android:lStar"\/>/d' || true
    res+=(-S "$d/res")
  fi
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
# Robolectric is the app's host: it reads the app's manifest with what ui-test-manifest merges in
# (the Compose tests' host activity).
sed 's#</application>#    <activity android:name="androidx.activity.ComponentActivity" android:exported="false" />\n    </application>#' \
  src/main/AndroidManifest.xml > "$t/test-manifest/AndroidManifest.xml"
extra=$(printf '%s\n' "${pkgs[@]}" | grep -v '^com\.landario\.hub$' | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M "$t/test-manifest/AndroidManifest.xml" -I "$framework" \
  -S src/main/res "${res[@]}" --extra-packages "$extra" \
  -J "$t/generated-sources/r" -F "$t/resources.ap_"
rm -f "$t/generated-sources/r/com/landario/hub/R.java"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/$t/test-manifest/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.landario.hub
PROPS
