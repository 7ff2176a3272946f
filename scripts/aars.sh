#!/usr/bin/env bash
# Opens the AARs that Maven copied to target/aar: their classes go into target/classes, which lies
# on both class paths, and Debian's aapt makes the R classes of their packages and the app's
# resources apk (target/app.ap_) from their res and the app's manifest.
set -e
cd "$(dirname "$0")/../target"
rm -rf aar-open generated-sources/r && mkdir -p aar-open classes generated-sources/r
packages=() resources=()
for aar in aar/*.aar; do
  dir=aar-open/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d classes
  done
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
  if [ -d "$dir/res" ]; then
    # aapt 1 reads no <id name=".."/> tags and knows no android:lStar (Android 10).
    sed -i -e 's/<id name=/<item type="id" name=/' -e '/<attr name="android:lStar"/d' "$dir"/res/values*/*.xml 2>/dev/null || true
    resources+=(-S "$dir/res")
  fi
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -A ../src/main/assets -J generated-sources/r -F app.ap_ \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" "${resources[@]}"
