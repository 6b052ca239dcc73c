#!/usr/bin/env bash
# Called by Maven (generate-sources), with the AARs copied to target/aar/. Unpacks each and puts its classes on the class path (target/classes), then runs Debian's aapt once over
# the app's and the AARs' resources: R.java for the app and every library package, and the
# resources file that Robolectric loads (pointed at by com/android/tools/test_config.properties).
set -euo pipefail
framework=$1
cd "$(dirname "$0")/.."
target=target
mkdir -p "$target/classes" "$target/aar-res" "$target/generated-sources/r" \
    "$target/generated-test-resources/com/android/tools"

packages=()
res_args=()
for file in "$target"/aar/*.aar; do
    name=$(basename "$file" .aar)
    aar="$target/aar-unpacked/$name/"
    if [ ! -d "$aar" ] || [ "$file" -nt "$aar" ]; then
        rm -rf "$aar" && mkdir -p "$aar" && unzip -qo "$file" -d "$aar"
    fi
    for jar in "$aar"classes.jar "$aar"libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes"
    done
    manifest="$aar"AndroidManifest.xml
    [ -f "$manifest" ] && packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -1)")
    [ -d "$aar"res ] || continue
    # aapt v1 (API 29) refuses some things in current AARs, so it reads a rewritten copy: <id>
    # items, macros, android:lStar, a format on an android: attribute, forward @id references and
    # percent dimens.
    copy="$target/aar-res/$name"
    rm -rf "$copy" && cp -r "$aar"res "$copy"
    rm -rf "$copy"/*-v3[0-9]  # API 31+ folders name framework resources that API 29 lacks
    # Each @macro/name reference gets the macro's value (a sed script made from the macros).
    grep -rhoE '<macro name="[^"]+">[^<]*</macro>' "$copy" \
        | sed -E 's#<macro name="([^"]+)">([^<]*)</macro>#s|@macro/\1\\b|\2|g#' > "$copy.sed" || true
    find "$copy" -name '*.xml' -print0 | xargs -0 -r sed -i -E -f "$copy.sed" \
        -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
        -e '/<macro name=/d' -e '/android:lStar=/d' -e '/name="android:lStar"/d' \
        -e 's#<attr format="[^"]*" name="android:#<attr name="android:#' -e 's#"@id/#"@+id/#g' \
        -e 's#<dimen name="([^"]+)">([0-9.]+%)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#'
    res_args+=(-S "$copy")
done

extra=$(printf '%s\n' "${packages[@]}" | grep -vx 'com.evlalor.mymoonphase' | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I "$framework" -J "$target/generated-sources/r" --extra-packages "$extra" \
    -F "$target/resources.ap_"
# androidx.core's code reads ColorStateListItem_android_lStar, an attribute aapt v1 can't hold: it
# gets the index of the library's own lStar, which carries the same value.
find "$target/generated-sources/r" -name R.java -print0 | xargs -0 sed -i -E \
    's/^(\s*public static final int ColorStateListItem)_lStar = ([0-9]+);/&\n\1_android_lStar = \2;/'

cat > "$target/generated-test-resources/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$PWD/$target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.evlalor.mymoonphase
EOF

# The API stand-in (stubs/standin/api): its key store with one self-signed certificate for the
# four API host names, a trust store holding that certificate, and a hosts file mapping the names
# to this machine. The surefire argLine in pom.xml points the JVM at these three files.
standin="$target/standin"
if [ ! -f "$standin/truststore.p12" ]; then
    rm -rf "$standin" && mkdir -p "$standin"
    keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname CN=standin \
        -ext SAN=dns:www.moonphase-api.example,dns:www.moonphase-api-backup.example,dns:www.api.example,dns:api.moonphase.example \
        -storetype PKCS12 -keystore "$standin/keystore.p12" -storepass changeit -noprompt
    keytool -exportcert -alias standin -keystore "$standin/keystore.p12" -storepass changeit -file "$standin/standin.crt"
    keytool -importcert -alias standin -file "$standin/standin.crt" -storetype PKCS12 \
        -keystore "$standin/truststore.p12" -storepass changeit -noprompt
fi
# Each checkout gets its own loopback address, so test runs in two checkouts don't collide on port 443.
address="127.0.0.$(( $(printf '%s' "$PWD" | cksum | cut -d' ' -f1) % 250 + 2 ))"
{
    printf '127.0.0.1 %s\n' localhost "$(hostname)"
    printf "$address %s\n" www.moonphase-api.example www.moonphase-api-backup.example www.api.example api.moonphase.example
} > "$standin/hosts"
