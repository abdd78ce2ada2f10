#!/usr/bin/env bash
# Called by the build with every AAR that Maven resolved: puts their classes into target/classes and
# links the app's and their resources with Debian's aapt into target/resources.ap_ and the R classes.
set -e
rm -rf target/aar target/generated-sources/r
mkdir -p target/classes target/generated-sources/r target/aar
res=() packages=()
for aar in "$@"; do
    dir=target/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d target/classes
    done
    if [ -d "$dir/res" ]; then
        # Debian's aapt refuses <id name=".."/> in values: the same as <item type="id" name=".."/>.
        find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        res+=(-S "$dir/res")
    fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -J target/generated-sources/r -F target/resources.ap_
# src holds the app's own R.java
rm -r target/generated-sources/r/com/valsavan
