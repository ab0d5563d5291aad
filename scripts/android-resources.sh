#!/usr/bin/env bash
# Unpacks the AAR dependencies onto the class path and makes R (and the resource table Robolectric reads) with aapt.
# Called by Maven in generate-sources with the build directory as its argument.
set -euo pipefail
root="$(cd "$(dirname "$0")/.." && pwd)"
T="$1"
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" "$T/aar"
res_args=() packages=()
for aar in "$T"/aars/*.aar; do
  name="$(basename "$aar" .aar)"
  dir="$T/aar/$name"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
  fi
  dest="$T/classes"
  [ -f "$T/aars-main/$name.aar" ] || dest="$T/test-classes"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$dest" >/dev/null
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
assets=()
[ -d "$root/src/main/assets" ] && assets=(-A "$root/src/main/assets")
main_res=()
[ -d "$root/src/main/res" ] && main_res=(-S "$root/src/main/res")
extra="$(IFS=:; echo "${packages[*]}")"
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" "${main_res[@]}" "${res_args[@]}" \
  --extra-packages "$extra" "${assets[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$T/generated-sources/r" -F "$T/resources.ap_" --custom-package com.galtevex.weyiandroid
# Manifest.java is the project's own file; aapt's copy would be a second one.
rm -f "$T/generated-sources/r/com/galtevex/weyiandroid/Manifest.java"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_custom_package=com.galtevex.weyiandroid
PROPS
# The replacement backend's certificate (stubs/backend), trusted by the runs and tests through javax.net.ssl.trustStore.
[ -f "$T/backend.p12" ] || keytool -genkeypair -alias backend -keyalg RSA -keysize 2048 -validity 3650 \
  -dname CN=localhost -ext SAN=dns:localhost,ip:127.0.0.1 -storetype PKCS12 \
  -keystore "$T/backend.p12" -storepass weyi-local -keypass weyi-local >/dev/null 2>&1
