#!/usr/bin/env bash
# Makes the TLS keystore of the replacement backend (stubs/server) at build time: one key whose SANs are the backend's host names.
set -euo pipefail
ks="$1/stub-keystore.p12"
[ -f "$ks" ] && exit 0
san=$(awk '{for(i=2;i<=NF;i++) printf "%sdns:%s", (n++?",":""), $i}' "$(dirname "$0")/hosts")
keytool -genkeypair -keystore "$ks" -storetype PKCS12 -storepass changeit -keypass changeit -alias stub \
  -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=backend.example" -ext "san=$san" >/dev/null 2>&1
