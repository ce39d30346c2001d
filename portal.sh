#!/usr/bin/env bash
# Builds and tests the portal, or starts it, with the local stand-ins from stubs/.
set -euo pipefail
cd "$(dirname "$0")"

create_database() {
    psql -h 127.0.0.1 -U postgres -tAc "SELECT 1 FROM pg_database WHERE datname = '$1'" | grep -q 1 \
        || psql -h 127.0.0.1 -U postgres -qc "CREATE DATABASE $1"
}

case "${1:-}" in
    test)
        psql -h 127.0.0.1 -U postgres -qc "DROP DATABASE IF EXISTS portal_test"
        create_database portal_test
        mvn -B verify
        ;;
    start)
        create_database portal
        mvn -B -q -DskipTests package
        mvn -B -q dependency:copy -Dartifact=com.unboundid:unboundid-ldapsdk:7.0.4 -DoutputDirectory=target/stubs
        trap 'kill $(jobs -p) 2>/dev/null' EXIT
        python3 -m smtpd -n -c DebuggingServer 127.0.0.1:2525 > target/smtp.log 2>&1 &
        java -cp target/stubs/unboundid-ldapsdk-7.0.4.jar com.unboundid.ldap.listener.InMemoryDirectoryServerTool \
            --baseDN dc=portal,dc=local --port 33389 --ldifFile stubs/ldap/users.ldif > target/ldap.log 2>&1 &
        [ -f target/idp.p12 ] || keytool -genkeypair -alias idp -keyalg RSA -keysize 2048 -storetype PKCS12 \
            -keystore target/idp.p12 -storepass changeit -dname CN=saml-idp -validity 3650
        java stubs/saml-idp/MiniIdp.java serve 8082 target/idp.p12 changeit > target/saml-idp.log 2>&1 &
        java -jar target/portal-1.0.0.jar "${@:2}"
        ;;
    tenant)
        psql -h 127.0.0.1 -U postgres portal -v ON_ERROR_STOP=1 -q -o /dev/null -c "CREATE SCHEMA IF NOT EXISTS \"$2\"" \
            -c "SET search_path TO \"$2\"" -f src/main/resources/db/schema.sql -f src/main/resources/db/data.sql
        ;;
    *)
        echo "usage: $0 test|start|tenant NAME" >&2
        exit 2
        ;;
esac
