#!/usr/bin/env bash
# Android build steps that Maven has no plugin for, run by pom.xml through antrun.
#   main <basedir>: explode the AARs that copy-dependencies put in target/aars, make their res/
#     readable by Debian's aapt 1, link the app's, Capacitor's and the AARs' resources into
#     target/resources.ap_ (with the merged assets), write the libraries' R classes to
#     target/generated-sources/r, and merge the AARs' classes into target/classes.
#   test <basedir>: merge the test AARs' classes (androidx.test:monitor) into target/test-classes.
set -euo pipefail
mode=$1; base=$(cd "$2" && pwd); out=$base/target

explode() { # <aar dir> <exploded dir> <classes dir>
  rm -rf "$2"; mkdir -p "$2" "$3"
  for a in "$1"/*.aar; do
    n=$(basename "$a" .aar); unzip -q -o "$a" -d "$2/$n"
    unzip -q -o "$2/$n/classes.jar" -d "$3" -x 'META-INF/*'
    for j in "$2/$n"/libs/*.jar; do if [ -f "$j" ]; then unzip -q -o "$j" -d "$3" -x 'META-INF/*'; fi; done
  done
}

if [ "$mode" = test ]; then explode "$out/test-aars" "$out/test-aar" "$out/test-classes"; exit 0; fi

cap=$base/node_modules/@capacitor/android/capacitor/src/main
explode "$out/aars" "$out/aar" "$out/classes"
# aapt 1 knows neither <id name=.../> nor attributes newer than its framework-res (API 29).
grep -rlZ '<id name=' "$out"/aar/*/res 2>/dev/null | xargs -0 -r sed -i -E 's#<id name="([^"]*)"[^>]*/>#<item type="id" name="\1"/>#g'
grep -rlZ 'android:lStar' "$out"/aar/*/res 2>/dev/null | xargs -0 -r sed -i -E \
  -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' \
  -e 's#<item name="android:lStar">#<item name="android_lStar">#g' -e 's#android:lStar=#app:android_lStar=#g'

resdirs=(-S "$base/src/main/res" -S "$cap/res"); pkgs=com.getcapacitor.android
for d in "$out"/aar/*/; do
  if [ -d "$d/res" ]; then resdirs+=(-S "$d/res"); fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if [ -n "$p" ]; then pkgs="$pkgs:$p"; fi
done
rm -rf "$out/merged-assets" "$out/generated-sources/r"; mkdir -p "$out/merged-assets" "$out/generated-sources/r"
cp -r "$cap/assets/." "$base/src/main/assets/." "$out/merged-assets/"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" "${resdirs[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -A "$out/merged-assets" \
  -J "$out/generated-sources/r" -F "$out/resources.ap_" --extra-packages "$pkgs"
# The app's own R is src/main/java/net/obrarex/qualitypulse/R.java; public.xml keeps its ids.
rm -f "$out/generated-sources/r/net/obrarex/qualitypulse/R.java"
