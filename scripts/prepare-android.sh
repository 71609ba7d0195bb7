#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars, puts their classes on the class paths, links
# the app's and the AARs' resources with aapt into R classes and a resource apk, and writes the
# Robolectric test config that points at that apk.
set -euo pipefail
ANDROID_JAR="$1"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
T=target
rm -rf $T/aar $T/gen-r
mkdir -p $T/aar $T/gen-r $T/classes $T/test-classes/com/android/tools
res_args=() ; pkgs=com.obtelin.ticket.shared
for f in $T/aars/all/*.aar; do
  n=$(basename "$f" .aar); d=$T/aar/$n
  mkdir -p "$d"; unzip -qo "$f" -d "$d"
  dest=$T/test-classes
  [ -e "$T/aars/main/$n.aar" ] && dest=$T/classes
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$dest"
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$dest"; done
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && pkgs="$pkgs:$pkg"
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt v1 reads neither <id name=".."/> nor framework attributes newer than its framework-res.
    find "$d/res" -name '*.xml' -exec sed -i -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' -e '/<attr name="android:lStar"\s*\/>/d' {} +
    res_args+=(-S "$d/res")
  fi
done
aapt package -f -m --auto-add-overlay --no-version-vectors --extra-packages "$pkgs" -I "$FRAMEWORK" \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A src/main/assets \
  -F $T/resources.ap_ -J $T/gen-r
javac -nowarn -source 17 -target 17 -cp "$ANDROID_JAR" -d $T/classes $(find $T/gen-r -name R.java) 2>&1 | grep -v '^Note:' || true
cat > $T/test-classes/com/android/tools/test_config.properties <<CFG
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.obtelin.ticket
CFG
