#!/usr/bin/env bash
# Run by Maven: fetches Capacitor Android, puts the AARs' classes in target/classes, and makes the R
# classes, the resource apk that Robolectric loads, and the stand-in's TLS keystore.
set -eu
t=target
[ -d $t/npm/node_modules/@capacitor/android ] || npm install -s --prefix $t/npm @capacitor/android@5.7.8
cap=$t/npm/node_modules/@capacitor/android/capacitor/src/main
rm -rf $t/x $t/r && mkdir -p $t/x $t/r $t/classes/com/android/tools
res=() pkgs=com.getcapacitor.android
for aar in $t/aar/*.aar; do
  d=$t/x/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$jar" ] && unzip -q -o "$jar" -d $t/classes; done
  if [ -d "$d/res" ]; then
    grep -rl '<id name=' "$d/res" | xargs -r sed -i 's/<id name=/<item type="id" name=/g'
    res+=(-S "$d/res")
  fi
  [ -s "$d/R.txt" ] && pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
done
aapt package -f -m --auto-add-overlay -M src/test/AndroidManifest.xml -S src/test/res -S $cap/res "${res[@]}" \
  -A src/test/assets -A $cap/assets -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages $pkgs -J $t/r -F $t/resources.apk
cat > $t/classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/test/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.apk
android_custom_package=com.renranor.capacitor.auth0.example
P
[ -f $t/tls.p12 ] || keytool -genkeypair -keyalg RSA -alias tenant -dname CN=127.0.0.1 -ext SAN=ip:127.0.0.1 -validity 3650 \
  -storetype PKCS12 -keystore $t/tls.p12 -storepass changeit
