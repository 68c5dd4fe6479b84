#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar (classes into target/classes, res for aapt) and
# makes R.java and the resource apk with Debian's aapt, plus Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
rm -rf $T/aar-res $T/generated-sources/r
mkdir -p $T/aar-res $T/classes $T/generated-sources/r $T/test-classes/com/android/tools
args=() packages=()
for aar in $T/aar/*.aar; do
    name=$(basename "$aar" .aar)
    unzip -qo "$aar" classes.jar 'res/*' AndroidManifest.xml -d $T/aar-res/$name 2>/dev/null || true
    [ -f $T/aar-res/$name/classes.jar ] && unzip -qo $T/aar-res/$name/classes.jar -d $T/classes -x "META-INF/*" 2>/dev/null || true
    [ -d $T/aar-res/$name/res ] && args+=(-S $T/aar-res/$name/res)
    packages+=("$(grep -o 'package="[^"]*"' $T/aar-res/$name/AndroidManifest.xml | cut -d'"' -f2)")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$extra" -J $T/generated-sources/r -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.obdetia.skypro
PROPS
