#!/usr/bin/env bash
# Unpacks each AAR that Maven copied (its classes go on the class path, its res/ is linked), then
# runs Debian's aapt over the app's and the AARs' resources: it writes R for the app and the
# support library packages, and the resource package that Robolectric reads.
set -euo pipefail
basedir=$1 target=$2
aars=$target/aar
classes=$target/classes
mkdir -p "$classes" "$target/generated-sources/r"
for aar in "$target"/test-aar/*.aar; do
    [ -d "${aar%.aar}" ] || unzip -q -o "$aar" -d "${aar%.aar}"
done
res_args=()
for aar in "$aars"/*.aar; do
    dir=${aar%.aar}
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$classes" -x 'META-INF/*'
    fi
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
done
aapt package -f -m --auto-add-overlay \
    --extra-packages android.support.v7.appcompat:android.support.v7.recyclerview:android.support.compat:android.support.coordinatorlayout \
    -M "$basedir/src/main/AndroidManifest.xml" -S "$basedir/src/main/res" "${res_args[@]}" \
    -A "$basedir/src/main/assets" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"
