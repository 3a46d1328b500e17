#!/usr/bin/env bash
# Does the Android build steps that Maven has no plugin for (run at generate-sources):
# unpacks the AARs that maven-dependency-plugin copied to target/aars, puts their classes on the
# class paths, makes the bundled database asset from src/main/db/catalog.sql, runs Debian's aapt
# for R and the resource package that Robolectric loads, and makes the stub server's certificate.
set -euo pipefail
framework_res="$1"
target=target
rm -rf "$target/aar" "$target/generated-sources/aapt" "$target/assets" "$target/android"
mkdir -p "$target/aar" "$target/classes" "$target/test-classes" "$target/generated-sources/aapt" \
    "$target/assets" "$target/android" "$target/stub"

res_dirs=()
packages=()
unpack() { # $1 aar file, $2 class folder
    local name dir
    name=$(basename "$1" .aar)
    dir="$target/aar/$name"
    unzip -q -o "$1" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$2"
    for jar in "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$2"
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # Old aapt can't read some newer syntax: rewrite the copies.
        find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
            -e 's#(<attr name="android:[^"]+")\s+format="[^"]*"#\1#g' \
            -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' {} +
        find "$dir/res" -path '*/layout*/*.xml' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
        # Material and appcompat go first so that their definitions win.
        case "$name" in
            material-*|appcompat-1*) res_dirs=("-S" "$dir/res" "${res_dirs[@]}") ;;
            *) res_dirs+=("-S" "$dir/res") ;;
        esac
    fi
    local package
    package=$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    # androidx.cardview's R is part of the app's sources.
    if [ -n "$package" ] && [ "$package" != "androidx.cardview" ]; then
        packages+=("$package")
    fi
}
for aar in "$target"/aars/main/*.aar; do unpack "$aar" "$target/classes"; done
for aar in "$target"/aars/test/*.aar; do
    # Test scope lists the runtime AARs too: only the test-only ones are unpacked here.
    [ -f "$target/aars/main/$(basename "$aar")" ] || unpack "$aar" "$target/test-classes"
done

python3 - "$target/assets/catalog.db" <<'PY'
import sqlite3, sys
db = sqlite3.connect(sys.argv[1])
db.executescript(open("src/main/db/catalog.sql", encoding="utf-8").read())
db.commit()
PY

extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_dirs[@]}" -A "$target/assets" \
    -I "$framework_res" -J "$target/generated-sources/aapt" --extra-packages "$extra" \
    -F "$target/android/resources.ap_"

# The stub server's self-signed certificate and the trust store that the tests use.
if [ ! -f "$target/stub/trust.p12" ]; then
    keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 \
        -dname CN=gradebook-app.example -ext SAN=dns:gradebook-app.example,dns:localhost,ip:127.0.0.1 \
        -keystore "$target/stub/server.p12" -storetype PKCS12 -storepass changeit -keypass changeit
    keytool -exportcert -alias stub -keystore "$target/stub/server.p12" -storepass changeit \
        -file "$target/stub/stub.crt"
    keytool -importcert -noprompt -alias stub -file "$target/stub/stub.crt" \
        -keystore "$target/stub/trust.p12" -storetype PKCS12 -storepass changeit
fi
