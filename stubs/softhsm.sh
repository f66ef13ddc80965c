#!/usr/bin/env bash
# Stand-in token: SoftHSM2 (a real PKCS#11 library) holds the client certificate that the ANAF
# stand-in trusts, in place of the USB token. Usage: softhsm.sh [DIR] [KEYS], after stubs/keys.sh.
# Makes, in DIR (default target/softhsm):
#   softhsm2.conf  the token's settings; export SOFTHSM2_CONF=DIR/softhsm2.conf for the agent
#   tokens/        the token "Agent SPV Test" (user PIN 123456, SO PIN 12345678)
#   pin.txt        the user PIN, for pkcs11.pin_file
# and imports KEYS/client.p12 (default target/stub-keys) onto the token with keytool.
set -euo pipefail
keys=$(realpath "${2:-target/stub-keys}")
dir=${1:-target/softhsm}
lib=/usr/lib/softhsm/libsofthsm2.so
[ -f "$lib" ] || lib=$(ls /usr/lib/*/softhsm/libsofthsm2.so | head -1)
mkdir -p "$dir" && cd "$dir"
rm -rf tokens && mkdir tokens
printf 'directories.tokendir = %s/tokens\nobjectstore.backend = file\nlog.level = ERROR\n' "$(pwd)" > softhsm2.conf
export SOFTHSM2_CONF=$(pwd)/softhsm2.conf
softhsm2-util --init-token --free --label "Agent SPV Test" --pin 123456 --so-pin 12345678
printf 'name=SoftHSM\nlibrary=%s\nslotListIndex=0\n' "$lib" > pkcs11.cfg
keytool -importkeystore -noprompt -srckeystore "$keys/client.p12" -srcstoretype PKCS12 -srcstorepass parola \
    -destkeystore NONE -deststoretype PKCS11 -providerClass sun.security.pkcs11.SunPKCS11 \
    -providerArg pkcs11.cfg -deststorepass 123456
echo 123456 > pin.txt
echo "Token SoftHSM2 creat în $(pwd) (biblioteca $lib); pentru agent: export SOFTHSM2_CONF=$SOFTHSM2_CONF"
