#!/usr/bin/env bash
# One-off: make the test certificates for the stand-in server and the audio/video test assets
# (JDK keytool makes and signs every certificate; openssl only writes the client key as PEM).
# A test CA is made only when stubs/server/ca.p12 is missing; otherwise its key is reused, so the
# other certificates can be remade without changing the app's trust anchor.
# All certificates are valid from 2020-01-01 for 100 years, so a device clock that lags behind
# the machine that made them does not reject them.
# Outputs (committed):
#   stubs/server/ca.p12                              CA key + certificate (password "changeit")
#   stubs/server/server.p12                          server key + chain, CN=localhost (password "changeit")
#   src/main/res/raw/dephilipsiv                     CA certificate (PEM), the app's only TLS trust anchor
#   src/main/assets/philips-certs/pmsb-ca.cert.pem   CA certificate (PEM) for the audio/video library
#   src/main/assets/philips-certs/igs-sslc.cert.pem  client certificate signed by the CA (PEM)
#   src/main/assets/philips-certs/igs-sslc.key.pem   the client's private key (PEM, unencrypted)
set -euo pipefail
cd "$(dirname "$0")/../.."
tmp=$(mktemp -d); trap 'rm -rf "$tmp"' EXIT
P=changeit
START="2020/01/01 00:00:00"
DAYS=36500
SRV=stubs/server
CERTS=src/main/assets/philips-certs
mkdir -p "$SRV" src/main/res/raw "$CERTS"

# 1. Test CA
if [ ! -f "$SRV/ca.p12" ]; then
  keytool -genkeypair -alias ca -keyalg RSA -keysize 2048 -startdate "$START" -validity $DAYS \
    -dname "CN=Stand-in Test CA" -ext bc:c -ext ku:c=keyCertSign,cRLSign \
    -keystore "$SRV/ca.p12" -storetype PKCS12 -storepass $P -keypass $P
fi
keytool -exportcert -rfc -alias ca -keystore "$SRV/ca.p12" -storepass $P -file "$tmp/ca.pem"

# 2. Server certificate CN=localhost, signed by the CA; key + chain into server.p12
rm -f "$SRV/server.p12"
keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity $DAYS \
  -dname "CN=localhost" -keystore "$SRV/server.p12" -storetype PKCS12 -storepass $P -keypass $P
keytool -certreq -alias server -keystore "$SRV/server.p12" -storepass $P -file "$tmp/server.csr"
keytool -gencert -alias ca -keystore "$SRV/ca.p12" -storepass $P -startdate "$START" -validity $DAYS -rfc \
  -ext san=dns:localhost,ip:127.0.0.1,ip:10.0.2.2 -ext eku=serverAuth \
  -ext ku:c=digitalSignature,keyEncipherment \
  -infile "$tmp/server.csr" -outfile "$tmp/server.pem"
keytool -importcert -noprompt -alias ca -file "$tmp/ca.pem" -keystore "$SRV/server.p12" -storepass $P
keytool -importcert -alias server -file "$tmp/server.pem" -keystore "$SRV/server.p12" -storepass $P

# 3. The app's trust anchor
cp "$tmp/ca.pem" src/main/res/raw/dephilipsiv

# 4. Audio/video test certificates: the same CA, a client certificate signed by it and its key
keytool -genkeypair -alias client -keyalg RSA -keysize 2048 -validity $DAYS \
  -dname "CN=Stand-in AV Client" -keystore "$tmp/client.p12" -storetype PKCS12 -storepass $P -keypass $P
keytool -certreq -alias client -keystore "$tmp/client.p12" -storepass $P -file "$tmp/client.csr"
keytool -gencert -alias ca -keystore "$SRV/ca.p12" -storepass $P -startdate "$START" -validity $DAYS -rfc \
  -ext eku=clientAuth -ext ku:c=digitalSignature,keyEncipherment \
  -infile "$tmp/client.csr" -outfile "$tmp/client.pem"
openssl pkcs12 -in "$tmp/client.p12" -passin pass:$P -nocerts -nodes | openssl pkey -out "$tmp/client.key"
cp "$tmp/ca.pem" "$CERTS/pmsb-ca.cert.pem"
cp "$tmp/client.pem" "$CERTS/igs-sslc.cert.pem"
cp "$tmp/client.key" "$CERTS/igs-sslc.key.pem"
chmod 644 "$CERTS/igs-sslc.key.pem"
