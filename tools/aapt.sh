#!/usr/bin/env bash
# Build helper called by Maven (pom.xml): unpacks the AARs and runs Debian's aapt.
#   unpack   target/aar/*.aar -> target/aar/<name>/, classes.jar -> target/classes;
#            the test-only AARs' classes (target/aar-test) -> target/test-classes
#   package  R for the app, its library package and every AAR package; target/resources.ap_
set -euo pipefail
AAR=target/aar
case "$1" in
unpack)
    mkdir -p target/classes
    for f in "$AAR"/*.aar; do
        d="${f%.aar}"
        rm -rf "$d"; mkdir -p "$d"
        unzip -q -o "$f" -d "$d"
        if [ -f "$d/classes.jar" ]; then
            unzip -q -o "$d/classes.jar" -x 'META-INF/*' -d target/classes || [ $? -eq 11 ]
        fi
    done
    mkdir -p target/test-classes
    for f in target/aar-test/*.aar; do
        [ -f "$f" ] || continue
        unzip -p "$f" classes.jar > target/aar-test/classes.tmp.jar
        unzip -q -o target/aar-test/classes.tmp.jar -x 'META-INF/*' -d target/test-classes || [ $? -eq 11 ]
    done
    ;;
package)
    res=(-S src/main/res)
    pkgs=com.velrator.fragmentedtriptracklib
    for d in "$AAR"/*/; do
        [ -d "$d/res" ] && res+=(-S "$d/res")
        p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
        [ -n "$p" ] && pkgs="$pkgs:$p"
    done
    assets=()
    [ -d src/main/assets ] && assets=(-A src/main/assets)
    mkdir -p target/generated-sources/r
    aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" "${assets[@]}" \
        -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r \
        --extra-packages "$pkgs" -F target/resources.ap_
    # the app's own permission makes aapt write a Manifest class per package; the app keeps its own in src
    find target/generated-sources/r -name Manifest.java -delete
    ;;
esac
