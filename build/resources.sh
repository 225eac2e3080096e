#!/usr/bin/env bash
# Puts the unpacked AARs' classes on the class path (target/classes), links their resources with the
# app's through Debian's aapt into R classes and one resource apk, and tells Robolectric where they are.
set -euo pipefail
target=${1:-target}
root=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
staged="$target/aar-res"
rm -rf "$staged" "$target/aar" "$target/generated-sources/r"
for file in "$target"/aar-files/*.aar; do
    mkdir -p "$target/aar/$(basename "$file" .aar)"
    unzip -qo "$file" -d "$target/aar/$(basename "$file" .aar)"
done
mkdir -p "$target/classes" "$staged" "$target/generated-sources/r" "$target/test-classes/com/android/tools"

res_args=(-S "$root/src/main/res")
packages=()
for aar in "$target"/aar/*/; do
    name=$(basename "$aar")
    [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d "$target/classes" -x 'META-INF/*'
    if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
        cp -r "$aar/res" "$staged/$name"
        # aapt rejects <id name="x"/> in values files; <item type="id"> says the same.
        find "$staged/$name" -path '*values*' -name '*.xml' -exec \
            sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
        res_args+=(-S "$staged/$name")
        packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
    fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    --extra-packages "$extra" \
    -M "$root/src/main/AndroidManifest.xml" "${res_args[@]}" \
    -I "$framework" \
    -J "$target/generated-sources/r" \
    -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$(cd "$target" && pwd)/resources.ap_
android_custom_package=com.talreria.open
EOF

# The stand-in server's TLS identity for localhost, and the trust store the test JVM trusts it by,
# as a device trusts a public certificate.
if [ ! -f "$target/stand-in-trust.p12" ]; then
    rm -f "$target/stand-in-tls.p12"
    keytool -genkeypair -alias tls -keyalg RSA -keysize 2048 -dname CN=localhost \
        -ext SAN=dns:localhost,ip:127.0.0.1 -validity 3650 -storetype PKCS12 \
        -keystore "$target/stand-in-tls.p12" -storepass standin -keypass standin
    keytool -exportcert -alias tls -keystore "$target/stand-in-tls.p12" -storepass standin -file "$target/stand-in.crt"
    keytool -importcert -noprompt -alias stand-in -file "$target/stand-in.crt" -storetype PKCS12 \
        -keystore "$target/stand-in-trust.p12" -storepass standin
fi
