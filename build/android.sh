#!/usr/bin/env bash
# Called by the pom in generate-sources. Maven puts no AAR on a class path, so this unpacks each
# AAR's classes into target/classes (test AARs into target/test-classes), then compiles the app's
# and the libraries' resources with Debian's aapt: the libraries' R classes, which their code reads
# at run time, and resources.ap_ with test_config.properties, where Robolectric finds them.
set -euo pipefail
root="$(cd "$(dirname "$0")/.." && pwd)"
t="$root/target"
gen="$t/generated-sources/r"
rm -rf "$t/aar" "$gen"
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$gen"
res=()
packages=()
for scope in main test; do
    out="$t/classes"
    [ "$scope" = test ] && out="$t/test-classes"
    for aar in "$t/aars/$scope"/*.aar; do
        name="$(basename "$aar" .aar)"
        # The test scope copies the main AARs again; they are unpacked once.
        [ "$scope" = test ] && [ -e "$t/aars/main/$name.aar" ] && continue
        dir="$t/aar/$name"
        mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
        done
        if [ -d "$dir/res" ]; then
            # aapt 10 reads <id name=""/> only as <item type="id"/>, and its API 29 framework lacks lStar.
            find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
                -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
                -e '/<attr name="android:lStar"[[:space:]]*\/>/d' {} +
            res+=(-S "$dir/res")
        fi
        if [ -s "$dir/R.txt" ]; then
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        fi
    done
done
aapt package -f -m --auto-add-overlay --non-constant-id \
    -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$gen" -F "$t/resources.ap_" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
# The app's own R.java is hand-written, with its ids pinned by res/values/public.xml.
rm -f "$gen/org/fenrevan/oxygram/R.java"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=org.fenrevan.oxygram
PROPS
