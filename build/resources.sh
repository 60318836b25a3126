#!/usr/bin/env bash
# Maven's generate-sources step (see pom.xml): puts the classes of the AARs that
# maven-dependency-plugin copied on the class paths, and links the app's resources
# with those of the androidx AARs through Debian's aapt, writing the libraries' R classes;
# target/test-resources.ap_, for Robolectric, holds src/test/assets too.
# Usage: resources.sh <target dir>
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
aars=$target/aars
work=$target/aar-x
rm -rf "$work" "$target/generated-sources/r"
mkdir -p "$work" "$target/classes" "$target/test-classes" "$target/generated-sources/r"

res_args=()
packages=()
unpack() { # <aar> <class output dir>
  local dir=$work/$(basename "$1" .aar)
  unzip -q -o "$1" -d "$dir"
  local jar
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] || continue
    # a jar that holds only META-INF (support-v4) makes unzip exit 11
    unzip -q -o "$jar" -x 'META-INF/*' -d "$2" || [ $? -eq 11 ]
  done
  [ "$2" = "$target/classes" ] || return 0
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
  # the com.android.support resources clash with androidx.core's; their R classes come from the same names
  case $(basename "$1") in com.android.support.*) return 0 ;; esac
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt reads ids declared as <item type="id">, not as <id>
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i 's/<id name=/<item type="id" name=/; s#</id>#</item>#' {} +
    res_args+=(-S "$dir/res")
  fi
}

for aar in "$aars"/main/*.aar; do unpack "$aar" "$target/classes"; done
for aar in "$aars"/test/*.aar; do [ -f "$aar" ] || continue; unpack "$aar" "$target/test-classes"; done

first=${packages[0]}
extra=$(IFS=:; echo "${packages[*]:1}")
link() { # <apk> <aapt options>
  local apk=$1; shift
  aapt package -f --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -F "$apk" "$@"
}
link "$target/resources.ap_" -A "$base/src/main/assets" -m -J "$target/generated-sources/r" \
  --custom-package "$first" ${extra:+--extra-packages "$extra"}
# Robolectric's copy adds the tests' assets
link "$target/test-resources.ap_" -A "$base/src/main/assets" -A "$base/src/test/assets"
