#!/bin/bash
# Build step for an Android app under Maven: the AARs that maven-dependency-plugin copied to target/aar
# become classes in target/classes, and Debian's aapt (packages aapt, android-framework-res) makes R for
# the app and for every library package, plus target/app.ap_, the compiled resources Robolectric reads.
set -e
cd "$(dirname "$0")"
T=target
mkdir -p $T/classes/com/android/tools $T/libres $T/generated-sources/r $T/aapt
pkgs=""; res=""
for a in $(find $T/aar -name '*.aar' | sort); do
  d=${a%.aar}
  [ -d $d ] || unzip -q -o $a -d $d
  [ -f $d/classes.jar ] && unzip -q -o $d/classes.jar -d $T/classes
  if [ -d $d/res ]; then
    n=$T/libres/$(echo ${d#$T/aar/} | tr / .)
    rm -rf $n; mkdir -p $n; cp -r $d/res $n/
    # aapt 10 knows neither <id name=.../> nor the API 31 attribute android:lStar
    grep -rl '<id name=' $n | xargs -r sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g'
    grep -rl 'android:lStar' $n | xargs -r sed -i '/android:lStar/d'
    res="$res -S $n/res"
  fi
  pkgs="$pkgs${pkgs:+:}$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)"
done
# Debian's framework-res (Android 10) knows no foregroundServiceType="remoteMessaging" (API 34): aapt gets the
# manifest without it; Robolectric reads the real one.
sed 's/ android:foregroundServiceType="[^"]*"//' src/main/AndroidManifest.xml > $T/aapt/AndroidManifest.xml
aapt package -f -m --auto-add-overlay -M $T/aapt/AndroidManifest.xml -S src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r -F $T/app.ap_ \
  --extra-packages $pkgs > $T/aapt.log 2>&1 || { grep -v 'has no default translation' $T/aapt.log; exit 1; }
# Robolectric finds the app's manifest and compiled resources through this file on the class path.
cat > $T/classes/com/android/tools/test_config.properties <<EOP
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/app.ap_
android_custom_package=com.galrano.forwarder
EOP
