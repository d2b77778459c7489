#!/usr/bin/env bash
# Run by Maven (generate-sources). Unpacks the AARs that target/aars holds: their classes go into
# target/classes, their resources are compiled with the app's by Debian's aapt (v1) into the
# resource apk that Robolectric loads, with each library's R class. The app's own R.java is the
# committed one; the generated copy is dropped.
set -euo pipefail
cd "$(dirname "$0")"
t=target
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar/ids/values" "$t/generated-sources/r" "$t/classes/com/android/tools"
res=()
pkgs=()
for f in "$t"/aars/*.aar; do
    d="$t/aar/$(basename "$f" .aar)"
    unzip -qo "$f" -d "$d"
    if [ -f "$d/classes.jar" ]; then
        unzip -qo "$d/classes.jar" -d "$t/classes"
    fi
    if [ -d "$d/res" ]; then
        res+=(-S "$d/res")
    fi
    if [ -s "$d/R.txt" ]; then
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    fi
done

# AAR resources are written for aapt2; aapt v1 needs these rewrites.
values=$(find "$t/aar" -path '*/res/values*' -name '*.xml')
sed -i -E \
    -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
    -e 's#(<attr name="android:[^"]+")\s+format="[^"]*"#\1#g' \
    -e 's#<attr format="[^"]*"\s+(name="android:[^"]+")#<attr \1#g' \
    -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' \
    $values
# Ids used before their @+id in a layout are declared up front.
{
    echo '<resources>'
    grep -rhoE '@\+id/[A-Za-z0-9_]+' "$t"/aar/*/res/layout* | sort -u \
        | sed -E 's#@\+id/(.*)#<item type="id" name="\1"/>#'
    echo '</resources>'
} > "$t/aar/ids/values/ids.xml"

aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml \
    -S src/main/res "${res[@]}" -S "$t/aar/ids" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -J "$t/generated-sources/r" \
    -F "$t/resources.ap_"
rm "$t/generated-sources/r/com/dp4500/wsserver/R.java"

cat > "$t/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.dp4500.wsserver
PROPS
