#!/usr/bin/env bash
# Explodes the AAR dependencies listed by maven-dependency-plugin:build-classpath and
# compiles the app's resources with Debian's aapt (v1).
#   $1 project.basedir   $2 project.build.directory   $3 framework-res.apk
# Produces:
#   target/classes/          <- classes.jar (+ libs/*.jar) of every main-scope AAR
#   target/test-classes/     <- classes.jar of every test-only AAR (androidx.test:monitor, ...)
#   target/generated-sources/aapt/**/R.java  for the app package and every AAR package with resources
#   target/resources.ap_     compiled resources + binary manifest (Robolectric's android_resource_apk)
set -euo pipefail
base=$1; target=$2; framework=$3
aars=$target/aars
gen=$target/generated-sources/aapt

aapt1_compat() { # rewrite the few aapt2-only constructs found in AAR values into aapt v1 syntax
  [ -d "$1/res" ] || return 0
  # resources qualified for API >= 30 may name framework resources that the API-29 framework-res.apk
  # lacks (e.g. @android:color/system_neutral1_1000 in material 1.6.0 values-v31): drop them
  find "$1/res" -mindepth 1 -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)$' -exec rm -rf {} +
  find "$1/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e 's#<id name="([^"]*)">[[:space:]]*</id>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
    -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' \
    -e 's#<dimen name="([^"]*)">([0-9.]+%p?)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g' {} +
  # aapt v1 rejects forward @id/ references (aapt2 accepts them): pre-declare every id listed in R.txt
  if [ -s "$1/R.txt" ]; then
    { echo '<?xml version="1.0" encoding="utf-8"?><resources>'
      awk '$1 == "int" && $2 == "id" { print "<item type=\"id\" name=\"" $3 "\"/>" }' "$1/R.txt"
      echo '</resources>'; } > "$1/res/values/aapt1-ids.xml"
  fi
}

explode() { # $1 = ':'-separated list of .aar files, $2 = where their classes go; prints exploded dirs
  mkdir -p "$2"
  { tr ":" "\n" < "$1"; echo; } | while IFS= read -r aar; do
    [ -n "$aar" ] || continue
    d=$aars/$(basename "$aar" .aar)
    rm -rf "$d"; mkdir -p "$d"
    unzip -q -o "$aar" -d "$d"
    aapt1_compat "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$2"; fi
    done
    echo "$d"
  done
}

explode "$aars/test.txt" "$target/test-classes" > "$aars/test.dirs"
explode "$aars/main.txt" "$target/classes" > "$aars/main.dirs"

res_args=(-S "$base/src/main/res")
packages=()
while IFS= read -r d; do
  [ -d "$d/res" ] || continue
  res_args+=(-S "$d/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)")
done < "$aars/main.dirs"
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)

rm -rf "$gen"; mkdir -p "$gen"
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" "${res_args[@]}" \
  -I "$framework" -J "$gen" --extra-packages "$extra" \
  -F "$target/resources.ap_"
