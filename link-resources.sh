#!/bin/sh
# Unpacks the AndroidX AARs (classes into target/classes) and links their resources and the
# app's with Debian's aapt2 into target/resources.ap_ and the R classes. Run by Maven.
set -e
cd "$(dirname "$0")/target"
rm -rf aar generated-sources/r && mkdir -p aar classes generated-sources/r
RES="" PKGS=""
for a in aars/*.aar; do
    d=aar/$(basename "$a" .aar)
    mkdir -p "$d" && unzip -qo "$a" -d "$d"
    [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d classes
    if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
        aapt2 compile --dir "$d/res" -o "$d/res.zip"
        RES="$RES -R $d/res.zip"
        PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
    fi
done
aapt2 compile --dir ../src/main/res -o app-res.zip
aapt2 link -o resources.ap_ -I /usr/share/android-framework-res/framework-res.apk \
    --manifest ../src/main/AndroidManifest.xml $RES -R app-res.zip --auto-add-overlay \
    --java generated-sources/r --extra-packages "${PKGS#:}"
