#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied (classes into target/classes, test AARs into
# target/test-classes), then runs Debian's aapt over the app's, Capacitor's and the AARs' resources:
# R for cn.alnolio.wave.app and each library package, and target/resources.ap_ for Robolectric.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
t=$root/target
cap=$root/node_modules/@capacitor/android/capacitor/src/main
rm -rf "$t/aar-res" "$t/generated-sources/r" "$t/assets"
mkdir -p "$t/classes" "$t/test-classes" "$t/aar-res" "$t/generated-sources/r" "$t/assets" "$t/test-config/com/android/tools" "$t/operator-config/com/android/tools"

unpack() { # aar, classes folder
  local aar=$1 out=$2 name work
  name=$(basename "$aar" .aar); work=$t/aar-res/$name
  mkdir -p "$work"; unzip -qo "$aar" -d "$work"
  for jar in "$work/classes.jar" "$work"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
  done
  return 0
}
res=(); pkgs=()
for aar in "$t"/aars/*.aar; do
  unpack "$aar" "$t/classes"
  d=$t/aar-res/$(basename "$aar" .aar)
  if [ -d "$d/res" ]; then
    # aapt v1 reads neither <id name=.../> nor android:lStar (API 31).
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]+)" */>#<item name="\1" type="id"/>#g; /<attr name="android:lStar"/d' {} +
    res+=(-S "$d/res")
  fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && pkgs+=("$p")
done
for aar in "$t"/test-aars/*.aar; do
  [ -f "$t/aars/$(basename "$aar")" ] || unpack "$aar" "$t/test-classes"
done

cp -r "$root/src/main/assets/." "$t/assets/"
cp "$cap/assets/native-bridge.js" "$t/assets/"
extra=$(IFS=:; echo "com.getcapacitor.android:${pkgs[*]}")

link() { # manifest, output .ap_, then -m -J <R folder> for the build that writes R
  local manifest=$1 out=$2; shift 2
  aapt package -f --auto-add-overlay --no-version-vectors "$@" -M "$manifest" \
    -S "$root/src/main/res" -S "$cap/res" "${res[@]}" -A "$t/assets" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$extra" -F "$out"
}
# framework-res 29 has no foregroundServiceType specialUse (API 34): aapt gets a copy without it;
# Robolectric reads the manifest itself (android_merged_manifest).
mkdir -p "$t/app" "$t/operator" "$t/operator-aapt"
sed 's/ android:foregroundServiceType="specialUse"//' "$root/src/main/AndroidManifest.xml" > "$t/app/AndroidManifest.xml"
link "$t/app/AndroidManifest.xml" "$t/resources.ap_" -m -J "$t/generated-sources/r"
# The operator build: same sources and resources, package cn.alnolio.wave.operator (R stays).
sed 's/"cn\.alnolio\.wave\.app"/"cn.alnolio.wave.operator"/; s/cn\.alnolio\.wave\.app\.fileprovider/cn.alnolio.wave.operator.fileprovider/' \
  "$root/src/main/AndroidManifest.xml" > "$t/operator/AndroidManifest.xml"
sed 's/ android:foregroundServiceType="specialUse"//' "$t/operator/AndroidManifest.xml" > "$t/operator-aapt/AndroidManifest.xml"
link "$t/operator-aapt/AndroidManifest.xml" "$t/operator.ap_"

# androidx.core's bytecode reads ColorStateListItem_android_lStar, which aapt v1 cannot make.
for r in $(grep -l 'ColorStateListItem_lStar' -r "$t/generated-sources/r"); do
  idx=$(sed -n 's/.*int ColorStateListItem_lStar=\([0-9]*\);.*/\1/p' "$r" | head -1)
  sed -i "s/\(public static final int ColorStateListItem_lStar=$idx;\)/\1 public static final int ColorStateListItem_android_lStar=$idx;/" "$r"
done

mkdir -p "$t/operator-config/com/android/tools"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$t/resources.ap_" "$root/src/main/AndroidManifest.xml" \
  > "$t/test-config/com/android/tools/test_config.properties"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$t/operator.ap_" "$t/operator/AndroidManifest.xml" \
  > "$t/operator-config/com/android/tools/test_config.properties"
