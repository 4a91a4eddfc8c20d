#!/usr/bin/env bash
# Resource step of the Maven build (run by maven-antrun-plugin in generate-sources):
# unpacks each AAR (classes into target/classes, res for aapt), packages the app's and the
# libraries' resources with Debian's aapt, writes R for the library packages, and tells
# Robolectric where the packaged resources are.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/classes $T/test-classes/com/android/tools src/main/res
# The AARs are unpacked again only when their set changes.
if [ ! -f $T/aar/.done ] || [ -n "$(find $T/aars -newer $T/aar/.done)" ]; then
  rm -rf $T/aar && mkdir -p $T/aar
  for a in $T/aars/*.aar; do
    d=$T/aar/$(basename "$a" .aar)
    unzip -qo "$a" -d "$d"
    # Kotlin finds top-level functions (e.g. coil.load) through META-INF/*.kotlin_module.
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $T/classes -x 'META-INF/*' \
      && { unzip -qo "$j" 'META-INF/*.kotlin_module' -d $T/classes 2>/dev/null || true; }; done
    [ -d "$d/res" ] && find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr name="android:lStar"\s*/>#<attr format="float" name="android_lStar"/>#g' {} +
  done
  touch $T/aar/.done
fi
res=() pkgs=()
for d in $T/aar/*/; do
  d=${d%/}
  [ -d "$d/res" ] && res+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    case "$p" in androidx.recyclerview|coil.base|"") ;; *) pkgs+=("$p") ;; esac
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
# aapt runs again only when the app's resources, its manifest or the libraries change.
if [ ! -f $T/app.ap_ ] || [ -n "$(find src/main/res src/main/AndroidManifest.xml $T/aar/.done -newer $T/app.ap_)" ]; then
  rm -rf $T/generated-sources/r && mkdir -p $T/generated-sources/r
  aapt package -f --auto-add-overlay --non-constant-id -m -J $T/generated-sources/r \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    ${extra:+--extra-packages "$extra"} -F $T/app.ap_
fi
# The first commit's R.java files are the app's, recyclerview's and coil's R.
rm -f $T/generated-sources/r/io/garvotor/player/R.java
cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_resource_apk=$PWD/$T/app.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=io.garvotor.player
EOF
