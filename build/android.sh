#!/usr/bin/env bash
# Called by Maven (pom.xml) in generate-sources, after the AARs are copied to target/aars and
# target/test-aars. Does what the Android Gradle plugin would do for this app:
#  1. puts each AAR's classes on the class path (target/classes, or target/test-classes for tests);
#  2. links the app's and the AARs' resources with Debian's aapt into target/resources.ap_ and
#     generates the libraries' R classes (the app keeps its committed R.java and its ids, which
#     src/main/res/values/public.xml pins);
#  3. compiles the stand-in licence library stubs/jglicense.c into target/native.
# Usage: build/android.sh <project dir> <java home>
set -euo pipefail
base="$1"; java_home="$2"
target="$base/target"
framework=/usr/share/android-framework-res/framework-res.apk

mkdir -p "$target/classes" "$target/test-classes" "$target/native"
unpack() { # <aar> <class dir>: unzips the AAR beside itself and its classes into the class dir
  local dir="${1%.aar}"
  rm -rf "$dir"; unzip -qo "$1" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then unzip -qqo "$dir/classes.jar" -x 'META-INF/*' -d "$2"; fi
  aar="$dir"
}

res_args=(); packages=()
for file in "$target"/aars/*.aar; do
  unpack "$file" "$target/classes"
  if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
    # This aapt reads ids only in their older form, <item type="id">.
    sed -i 's/<id name=\("[^"]*"\) *\/>/<item type="id" name=\1\/>/' "$aar"/res/values/*.xml 2>/dev/null || true
    res_args+=(-S "$aar/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
  fi
done
for file in "$target"/test-aars/*.aar; do
  [ -f "$file" ] && unpack "$file" "$target/test-classes"
done

gen="$target/generated-sources/aapt"
rm -rf "$gen"; mkdir -p "$gen"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${res_args[@]}" \
  -A "$base/src/main/assets" \
  -I "$framework" \
  -F "$target/resources.ap_" \
  -J "$gen" --extra-packages "$extra"
# The app's own R is the committed one.
rm -f "$gen/com/solvibex/gestorlocal/R.java"

gcc -shared -fPIC -O2 -I"$java_home/include" -I"$java_home/include/linux" \
  -o "$target/native/libjglicense.so" "$base/stubs/jglicense.c"
