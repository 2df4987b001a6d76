#!/bin/sh
# Run by maven-antrun-plugin with every AAR dependency as arguments: unpacks each AAR into target/aar
# and its classes into target/classes, then makes R (compiled into target/classes) and the resource
# apk target/res.apk with aapt. See README.md.
set -e
t=target; l=$t/lstar; res=""; pkgs=""
rm -rf $t/aar $t/gen; mkdir -p $t/aar $t/classes $t/gen $l/res/values
for a in "$@"; do
  d=$t/aar/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d $t/classes
  if [ -d "$d/res" ]; then
    # aapt1 does not take these aapt2 forms
    find "$d/res" -name '*.xml' -exec sed -i -e 's/<id /<item type="id" /g' \
      -e 's/format="[^"]*" name="android:/name="android:/g' -e 's/"@id\//"@+id\//g' {} +
    res="$res -S $d/res"
  fi
  pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
done
# android:lStar (API 31) is missing from the API 29 framework that aapt links against
echo '<manifest package="android"/>' > $l/AndroidManifest.xml
echo '<resources><attr name="lStar"/><public type="attr" name="lStar" id="0x01010647"/></resources>' > $l/res/values/v.xml
aapt p -fx -M $l/AndroidManifest.xml -S $l/res -F $l/lstar.apk
aapt p -fm --auto-add-overlay -M src/main/AndroidManifest.xml -I $l/lstar.apk \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res $res \
  --extra-packages "${pkgs#:}" -J $t/gen -F $t/res.apk
javac -nowarn -d $t/classes $(find $t/gen -name R.java)
