#!/bin/sh
# Unpacks every AAR's classes into target/classes, links src/main/res with the AARs' resources through
# aapt into target/app.apk (which Robolectric loads) and compiles the R classes into target/classes.
set -e
cd target
rm -rf aars r && mkdir -p aars r classes
res="" pkgs=""
for f in aar/*.aar; do
  d=aars/$(basename "$f" .aar)
  unzip -qo "$f" -d "$d"
  [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d classes
  pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
  if [ -d "$d/res" ]; then
    # aapt 1 knows neither <id name=…/> nor API 31's android:lStar
    find "$d/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/' \
      -e 's/name="android:lStar"/format="float" name="android_lStar"/' {} +
    res="$res -S $d/res"
  fi
done
aapt package -f -m --auto-add-overlay -J r -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
  --extra-packages "${pkgs#:}" -I /usr/share/android-framework-res/framework-res.apk -F app.apk
javac -nowarn -d classes $(find r -name R.java)
