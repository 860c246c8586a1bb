#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the library AARs onto the classpath, compiles the
# resources of the app and of every AAR with Debian's aapt (R classes and target/resources.ap_),
# and tells Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")"
t=$PWD/target
rm -rf "$t/unpacked" "$t/assets" "$t/generated-sources/r"
mkdir -p "$t/unpacked" "$t/assets" "$t/generated-sources/r" "$t/classes" \
  "$t/test-classes/com/android/tools"
res=()
packages=()
for kind in aars test-aars; do
  out=$t/classes
  [ $kind = test-aars ] && out=$t/test-classes
  for aar in "$t/$kind"/*.aar; do
    [ -f "$aar" ] || continue
    dir=$t/unpacked/$kind/$(basename "$aar" .aar)
    mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
    done
    [ $kind = aars ] || continue
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    [ -d "$dir/assets" ] && cp -r "$dir/assets/." "$t/assets/"
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  done
done

# aapt refuses an enum or flag <attr> defined in two libraries: keep the first, refer to it later.
values=$(ls "$t"/unpacked/aars/*/res/values/*.xml)
perl -0777 -pi -e 's{<attr\b[^>/]*\bname="([^"]+)"[^>/]*>.*?</attr>}{$seen{$1}++ ? qq(<attr name="$1"/>) : $&}gse' \
  $values

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res "${res[@]}" -A "$t/assets" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$t/generated-sources/r" -F "$t/resources.ap_"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_merged_assets=$t/assets
EOF
