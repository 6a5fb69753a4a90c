#!/usr/bin/env bash
# Build helper called by the pom (generate-sources): unpacks the AARs onto the class path,
# runs Debian's aapt on the app's and the libraries' res, writes R for each library package,
# Robolectric's test_config.properties, and the stand-in server's key store.
set -euo pipefail
base=$1
t=$base/target
fw=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r" "$t/rtxt"
rm -rf "$t/aar" "$t/gen-res" && mkdir -p "$t/aar" "$t/gen-res/values"

resargs=()
for aar in "$t"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  d=$t/aar/$name
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$t/classes"; fi
  done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt v1 fixes: <id name=x/> items, format= on android: attrs inside styleables
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#(<attr name="android:[^"]+")\s+format="[^"]*"#\1#g' \
      -e 's#<attr format="[^"]*" (name="android:[^"]+")#<attr \1#g' {} +
    resargs+=(-S "$d/res")
  fi
done
# keep META-INF/*.kotlin_module; drop module-info, versions, manifests and signatures
rm -rf "$t/classes/META-INF/versions" "$t/classes/module-info.class" "$t/classes/META-INF/MANIFEST.MF" \
  "$t"/classes/META-INF/*.SF "$t"/classes/META-INF/*.RSA "$t"/classes/META-INF/*.DSA

# ids used with @id/ before their declaration get declared up front
grep -rhoE '@id/[A-Za-z0-9_]+' "$base/src/main/res" "$t"/aar/*/res 2>/dev/null | sort -u \
  | sed -E 's#@id/(.*)#  <item type="id" name="\1"/>#' \
  | { echo '<resources>'; cat; echo '</resources>'; } > "$t/gen-res/values/ids.xml"

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" -S "$t/gen-res" "${resargs[@]}" \
  -I "$fw" -J "$t/generated-sources/r" --output-text-symbols "$t/rtxt" -F "$t/resources.ap_"

python3 "$base/buildtools/library_r.py" "$t/rtxt/R.txt" "$t/aar" "$t/library-r"
find "$t/library-r" -name '*.java' > "$t/library-r.list"
[ -s "$t/library-r.list" ] && javac -nowarn -d "$t/classes" @"$t/library-r.list"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.melvonex.a15minuterecipes
PROPS

[ -f "$t/standin.p12" ] || keytool -genkeypair -alias proxy -keyalg RSA -dname CN=www.googleapis.com \
  -ext SAN=dns:www.googleapis.com,dns:i.ytimg.com,ip:203.0.113.10 -storetype PKCS12 -keystore "$t/standin.p12" \
  -storepass standin -keypass standin -validity 3650 >/dev/null 2>&1
