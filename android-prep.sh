#!/bin/sh
# Android bits of the Maven build (run by exec-maven-plugin in generate-sources; needs Debian's aapt and unzip, and a JDK).
#  1. explodes the AARs that maven-dependency-plugin copied to target/aars/{main,test}
#     and merges their classes.jar (+ libs/*.jar) into target/classes resp. target/test-classes;
#  2. runs aapt over src/main/res + every main AAR's res/ (and the assets) -> R.java for the app and every library
#     package (compiled into target/classes) and target/resources.ap_ (the resource APK);
#  3. writes com/android/tools/test_config.properties so Robolectric finds manifest + resource APK;
#  4. copies src/main/java to target/app-src, less the files that README.md lists under
#     "## Left out of the build" (lines "- `path`: why", the path under src/main/java);
#  5. compiles the engines' C stand-ins (stubs/native/*.c) with gcc for this machine into
#     target/native (java.library.path of the tests); the legacy engine's library also goes into
#     the assets, under the names LegacyEngine copies it out by.
set -eu
mkdir -p "${1:-target}"
B=$(cd "$(dirname "$0")" && pwd)
T=${1:-$B/target}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}

# classes are rebuilt from scratch each build, so no class of a file now left out lingers
rm -rf "$T/aar" "$T/generated-sources/r" "$T/app-src" "$T/classes" "$T/test-classes" "$T/native" "$T/assets"
cp -r "$B/src/main/java" "$T/app-src"
sed -n '/^## Left out of the build/,/^## /s/^- `\([^`]*\)`:.*/\1/p' "$B/README.md" | while read -r f; do rm "$T/app-src/$f"; done
mkdir -p "$T/aar" "$T/generated-sources/r" "$T/classes" "$T/test-classes/com/android/tools"

S="" P=""
for scope in main test; do
  out=$T/classes; [ "$scope" = test ] && out=$T/test-classes
  for f in "$T"/aars/$scope/*.aar; do
    [ -f "$f" ] || continue
    d=$T/aar/$scope/$(basename "$f" .aar)
    mkdir -p "$d" && unzip -qo "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -qo "$j" -d "$out"; fi
    done
    if [ "$scope" = main ]; then
      p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
      [ -n "$p" ] && P="$P:$p"
      if [ -d "$d/res" ]; then
        # aapt (v1) does not know aapt2's <id name=".."/> shorthand, nor android:lStar (API 31 > framework-res API 29)
        find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i \
          -e 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
          -e '/<attr name="android:lStar"\/>/d' {} +
        S="$S -S $d/res"
      fi
    fi
  done
done

JH=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
mkdir -p "$T/native" "$T/assets/vocalizer_sos"
cp -r "$B/src/main/assets/." "$T/assets/"
for c in "$B"/stubs/native/*.c; do
  gcc -shared -fPIC -O2 -I"$JH/include" -I"$JH/include/linux" -o "$T/native/lib$(basename "$c" .c).so" "$c" -lm
done
for abi in armeabi-v7a arm64-v8a; do cp "$T/native/libVocalizerLegacy.so" "$T/assets/vocalizer_sos/${abi}_libVocalizerLegacy.so"; done

# shellcheck disable=SC2086  # $S is a list of "-S dir" words
aapt package -f -m --auto-add-overlay \
  -M "$B/src/main/AndroidManifest.xml" -S "$B/src/main/res" $S \
  -A "$T/assets" -I "$FRAMEWORK_RES" --extra-packages "${P#:}" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
# shellcheck disable=SC2046
javac -nowarn -d "$T/classes" $(find "$T/generated-sources/r" -name R.java)

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
EOF
