#!/usr/bin/env bash
# Called by Maven in generate-sources: unpacks the AARs that Maven resolved (it puts none on a
# class path), puts their classes beside the app's, and has Debian's aapt make R for the app and
# each library package, plus the resource package and test_config.properties Robolectric reads.
set -euo pipefail
base=$1
target=$base/target
gen=$target/generated-sources/r
rm -rf "$target/aars" "$gen"
mkdir -p "$target/aars" "$gen" "$target/classes" "$target/test-classes/com/android/tools"

read -r -a compile <<< "$(tr ':' ' ' < "$target/aars-compile.txt")"
read -r -a all <<< "$(tr ':' ' ' < "$target/aars-test.txt")"
res=(-S "$base/src/main/res")
packages=()

for aar in "${all[@]}"; do
    dir=$target/aars/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    out=$target/test-classes
    if [[ " ${compile[*]} " == *" $aar "* ]]; then
        out=$target/classes
        [ -d "$dir/res" ] && res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -x "META-INF/*" -d "$out" 2>/dev/null || true
    done
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" \
    -J "$gen" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.welrilix.blu_user
PROPS
