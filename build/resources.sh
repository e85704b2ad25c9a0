#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars (their classes into target/aar-classes.jar, which the
# profile with-aars puts on the class path, their resources for aapt),
# links the app's resources with Debian's aapt into R classes and target/resources.ap_, builds the native
# libraries, and tells Robolectric where the app's resources, manifest and assets are.
set -euo pipefail
cd "$(dirname "$0")/.."
java_home=$1
t=target
rm -rf $t/aar $t/aar-classes $t/generated-sources/r
mkdir -p $t/aar $t/aar-classes $t/test-classes/com/android/tools $t/generated-sources/r $t/native
res=() packages=()
for f in $t/aars/*.aar; do
  n=$(basename "$f" .aar) d=$t/aar/$(basename "$f" .aar)
  unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $t/aar-classes; done
  if [ -d "$d/res" ]; then
    [ -f "$d/res/values/values.xml" ] && sed -i 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' "$d/res/values/values.xml"
    res+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then packages+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)"); fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -J $t/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" -F $t/resources.ap_
(cd $t/aar-classes && jar cf ../aar-classes.jar .)
jni=(-shared -fPIC -O2 -I"$java_home/include" -I"$java_home/include/linux")
gcc "${jni[@]}" -o $t/native/libtp-bitmap.so src/main/cpp/tp_bitmap.c
gcc "${jni[@]}" -o $t/native/libtensorflow_inference.so stubs/native/tensorflow_inference.c
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.syviza.blur
PROPS
