#!/usr/bin/env bash
# Stand-in keys for the stubs (nothing binary is committed): makes, in DIR (default target/stub-keys),
#   server.p12     the ANAF stand-in's TLS key for localhost (password stubpass)
#   truststore.p12 its certificate, for the agent's anaf.truststore (password changeit)
#   client.p12     the agent's client certificate, EKU clientAuth (password parola)
#   anaf-trust.p12 the client certificates the ANAF stand-in accepts (password changeit)
#   other.p12      a client certificate the ANAF stand-in does not accept (password parola)
set -euo pipefail
dir=${1:-target/stub-keys}
mkdir -p "$dir" && cd "$dir"
rm -f server.p12 truststore.p12 client.p12 anaf-trust.p12 other.p12 ./*.crt
gen() { keytool -genkeypair -noprompt -keyalg RSA -keysize 2048 -validity 365 -storetype PKCS12 "$@"; }
gen -alias anaf -dname "CN=localhost" -ext SAN=dns:localhost -keystore server.p12 -storepass stubpass
gen -alias agent -dname "CN=Agent SPV Test, O=Cabinet Demo" -ext EKU=clientAuth -keystore client.p12 -storepass parola
gen -alias strain -dname "CN=Certificat Neinregistrat" -ext EKU=clientAuth -keystore other.p12 -storepass parola
keytool -exportcert -alias anaf -keystore server.p12 -storepass stubpass -file server.crt
keytool -exportcert -alias agent -keystore client.p12 -storepass parola -file client.crt
keytool -importcert -noprompt -alias anaf -file server.crt -keystore truststore.p12 -storetype PKCS12 -storepass changeit
keytool -importcert -noprompt -alias agent -file client.crt -keystore anaf-trust.p12 -storetype PKCS12 -storepass changeit
echo "Chei create în $(pwd)"
