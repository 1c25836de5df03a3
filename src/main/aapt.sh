#!/usr/bin/env bash
# Run by the build in target/: puts each AAR's classes in classes/ (the test AARs' in test-classes/),
# compiles the app's res with the libraries' res into resources.ap_ with Debian's aapt, keeps the
# libraries' R classes in gen/ (the committed R.java stays the app's), and names both for Robolectric.
set -e
base=$1
rm -rf aar-x gen
mkdir -p aar-x gen classes test-classes/com/android/tools
res=()
pkgs=()
for a in aar/*.aar; do
  d=aar-x/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d classes -x 'META-INF/*'; fi
  if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
  fi
done
for a in aar-test/*.aar; do unzip -qo "$a" classes.jar -d aar-x && unzip -qo aar-x/classes.jar -d test-classes -x 'META-INF/*'; done
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J gen \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F resources.ap_
rm gen/app/zalraria/server/R.java
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=app.zalraria.server\n' \
  "$base/src/main/AndroidManifest.xml" "$PWD/resources.ap_" > test-classes/com/android/tools/test_config.properties
