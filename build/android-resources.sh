#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts the classes of the AARs that Maven fetched on
# the class paths, compiles the app's and the libraries' resources with Debian's aapt (R classes and
# target/resources.ap_), and writes the config from which Robolectric loads them.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
for scope in main test; do
    dest=$t/classes
    [ "$scope" = test ] && dest=$t/test-classes
    mkdir -p "$dest"
    for aar in "$t"/aar/$scope/*.aar; do
        [ -e "$aar" ] || continue
        dir=${aar%.aar}
        rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -e "$jar" ] && unzip -qq -o "$jar" -x 'META-INF/*' -d "$dest" 2>&1 | sed '/excluded filename not matched/d'
        done
    done
done

libres=()
for res in "$t"/aar/main/*/res; do libres+=(-S "$res"); done
rm -rf "$t/generated-sources/r" && mkdir -p "$t/generated-sources/r"
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -S src/main/res "${libres[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" \
    --extra-packages android.support.v7.appcompat:android.support.design:android.support.compat:android.support.coordinatorlayout:android.support.transition:android.support.v7.cardview:android.support.v7.recyclerview:uk.co.chrisjenx.calligraphy \
    -F "$t/resources.ap_"
# The app keeps its own hand-written Manifest.java; aapt writes one into every package.
find "$t/generated-sources/r" -name Manifest.java -delete

mkdir -p "$t/test-classes/com/android/tools"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.talvetec.yompconductor
PROPS
