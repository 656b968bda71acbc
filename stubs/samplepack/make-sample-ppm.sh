#!/bin/sh
# Stand-in for the product maker's building and signing of service packs. Makes a sample CA, a
# signer certificate issued by it (both kept in OUTDIR/keys and reused), and OUTDIR/NAME.ppm: a pack
# signed with jarsigner whose inf.xml names the pre-check UpgradeBackupHandler, which fails when less
# than MIN_FREE_MB megabytes are free under the server home. Also writes ppmsigner.crt, truststore.jks
# (the CA), and calvodex.keyStore with its um_instance.config, as a server's conf/ holds them.
#   sh stubs/samplepack/make-sample-ppm.sh [OUTDIR] [NAME] [MIN_FREE_MB]   (needs the built lib/ jars)
set -e
HERE=$(cd "$(dirname "$0")" && pwd)
SERVER_HOME=$(cd "$HERE/../.." && pwd)
mkdir -p "${1:-target/samplepack}"
OUT=$(cd "${1:-target/samplepack}" && pwd)
NAME=${2:-sample}
MIN_FREE_MB=${3:-1}
KEYS="$OUT/keys"
PASS=changeit

if [ ! -f "$KEYS/signer.p12" ]; then
	mkdir -p "$KEYS"
	keytool -genkeypair -keystore "$KEYS/ca.p12" -storepass $PASS -alias ca -keyalg RSA -validity 3650 \
		-dname "CN=Sample Service Pack CA" -ext bc:c
	keytool -exportcert -rfc -keystore "$KEYS/ca.p12" -storepass $PASS -alias ca -file "$KEYS/ca.crt"
	keytool -genkeypair -keystore "$KEYS/signer.p12" -storepass $PASS -alias signer -keyalg RSA -validity 3650 \
		-dname "CN=Sample Service Pack Signer"
	keytool -certreq -keystore "$KEYS/signer.p12" -storepass $PASS -alias signer \
		| keytool -gencert -rfc -keystore "$KEYS/ca.p12" -storepass $PASS -alias ca -validity 3650 > "$KEYS/signer.crt"
	keytool -importcert -noprompt -keystore "$KEYS/signer.p12" -storepass $PASS -alias ca -file "$KEYS/ca.crt"
	keytool -importcert -keystore "$KEYS/signer.p12" -storepass $PASS -alias signer -file "$KEYS/signer.crt"
	cp "$KEYS/signer.crt" "$OUT/ppmsigner.crt"
	rm -f "$OUT/truststore.jks" "$OUT/calvodex.keyStore"
	keytool -importcert -noprompt -storetype JKS -keystore "$OUT/truststore.jks" -storepass $PASS -alias ca -file "$KEYS/ca.crt"
	KEYSTORE_PASSWORD=$(head -c 18 /dev/urandom | base64 | tr '+/' '-_')
	printf 'keystore.password=%s\n' "$KEYSTORE_PASSWORD" > "$OUT/um_instance.config"
	keytool -importcert -noprompt -storetype PKCS12 -keystore "$OUT/calvodex.keyStore" -storepass "$KEYSTORE_PASSWORD" \
		-alias ppmsigner -file "$OUT/ppmsigner.crt"
fi

WORK="$OUT/$NAME.work"
rm -rf "$WORK" "$OUT/$NAME.ppm"
mkdir -p "$WORK/classes" "$WORK/ppm/lib" "$WORK/ppm/html"
javac --release 17 -cp "$SERVER_HOME/lib/AdventNetUpdateManagerInstaller.jar" -d "$WORK/classes" "$HERE/UpgradeBackupHandler.java"
jar cf "$WORK/ppm/lib/shc_precheck.jar" -C "$WORK/classes" .
cp "$HERE/UpdateManagerResources_en_US.properties" "$WORK/ppm/html/"
cat > "$WORK/ppm/inf.xml" <<EOF
<?xml version="1.0" encoding="UTF-8"?>
<patch version="SP-$NAME">
	<context name="OpManager">
		<preinstall class="com/me/opmanager/migration/UpgradeBackupHandler.class">
			<file>lib/shc_precheck.jar</file>
			<file>html/UpdateManagerResources_en_US.properties</file>
			<property name="min.free.space.mb" value="$MIN_FREE_MB"/>
		</preinstall>
	</context>
</patch>
EOF
(cd "$WORK/ppm" && jar cfM "$OUT/$NAME.ppm" inf.xml lib html)
jarsigner -keystore "$KEYS/signer.p12" -storepass $PASS "$OUT/$NAME.ppm" signer > /dev/null
rm -rf "$WORK"
echo "$OUT/$NAME.ppm"
