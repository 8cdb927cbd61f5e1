#!/usr/bin/env bash
# Run by Maven (generate-sources): puts each AndroidX AAR's classes on the class path, packages the
# app's and the libraries' resources with Debian's aapt into target/app.apk (one R class for each
# library) and points Robolectric at them.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf $t/aar $t/r && mkdir -p $t/aar $t/r $t/classes/com/android/tools
res=() pkgs=()
for f in $t/aars/*.aar; do
  d=$t/aar/$(basename "$f" .aar)
  unzip -qo "$f" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $t/classes
  [ -d "$d/res" ] || continue
  res+=(-S "$d/res")
  [ -s "$d/R.txt" ] && pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
done
# aapt 1 reads neither <id name="x"/> nor the API 31 attribute android:lStar.
find $t/aar -path '*/res/values*/*.xml' -exec sed -i -e 's/<id name="\([^"]*\)"\/>/<item name="\1" type="id"\/>/g' -e '/name="android:lStar"/d' {} +
# Nor the foreground service type health (API 34): aapt gets the manifest without it.
sed 's/android:foregroundServiceType="health"//' src/main/AndroidManifest.xml > $t/AndroidManifest.xml
aapt package -f -m --auto-add-overlay -M $t/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/r -F $t/app.apk \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
# The app's own R.java is in src/main/java with its ids pinned by res/values/public.xml.
rm $t/r/tr/com/prileria/testalz/R.java
javac -nowarn -d $t/classes $(find $t/r -name R.java)
cat > $t/classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/app.apk
android_custom_package=tr.com.prileria.testalz
PROPS
