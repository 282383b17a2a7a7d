#!/usr/bin/env bash
# What the Android Gradle plugin would do, for the Maven build: unpack the androidx AARs that
# maven-dependency-plugin copied to target/aars onto the class path, then let Debian's aapt build
# the library R classes and the resource APK that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
mkdir -p $t/classes $t/aar $t/generated-sources/r $t/test-classes/com/android/tools
pakete=() ; res=()
for aar in $(find $t/aars -name '*.aar' | sort); do
  n=$(basename "$aar" .aar); d=$t/aar/$n
  if [ ! -e "$d/.fertig" ]; then
    rm -rf "$d"; mkdir -p "$d"
    unzip -q -o "$aar" 'classes.jar' 'libs/*' 'res/*' AndroidManifest.xml -d "$d" 2>/dev/null || true
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d $t/classes 2>/dev/null || true; done
    # aapt v1 rejects <id name="x"/> and the API 31 attribute android:lStar in library values.
    if [ -d "$d/res" ]; then
      find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i \
        -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' -e '/<attr name="android:lStar"\/>/d' {} +
    fi
    touch "$d/.fertig"
  fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res+=(-S "$d/res")
    pakete+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
extra=$(printf '%s\n' "${pakete[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r \
  --extra-packages "$extra" -F $t/resources.ap_
# The app's own R.java is checked in with fixed ids (res/values/public.xml pins the same ones).
mv -f $t/generated-sources/r/de/valvolia/vitacare/R.java $t/R-aapt.java
cat > $t/test-classes/com/android/tools/test_config.properties <<EOT
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=de.valvolia.vitacare
EOT
