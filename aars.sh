#!/usr/bin/env bash
# Run by the build before compiling: unpacks the aars that maven-dependency-plugin copied to target/aar
# (classes of compile ones into target/classes, of test ones into target/test-classes), then has aapt
# make R for the app and each library, and target/resources.ap_ for Robolectric.
set -e
cd "$(dirname "$0")"
res=() packages=()
for aar in target/aar/*/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
    case $aar in target/aar/test/*) out=target/test-classes ;; *) out=target/classes ;; esac
    mkdir -p $out && unzip -qo "$dir/classes.jar" -d $out
    if [ $out = target/classes ] && [ -d "$dir/res" ]; then
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
    fi
done
mkdir -p target/generated-sources/r
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" -M src/main/AndroidManifest.xml \
    -S src/main/res "${res[@]}" -I /usr/share/android-framework-res/framework-res.apk \
    -J target/generated-sources/r -F target/resources.ap_
