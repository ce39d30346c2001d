#!/usr/bin/env bash
# Builds and tests the portal, or starts it, with the local stand-ins from stubs/.
set -euo pipefail
cd "$(dirname "$0")"

create_database() {
    psql -h 127.0.0.1 -U postgres -tAc "SELECT 1 FROM pg_database WHERE datname = '$1'" | grep -q 1 \
        || psql -h 127.0.0.1 -U postgres -qc "CREATE DATABASE $1"
}

# Builds the Elasticsearch stand-in and starts it in the background (unless a node answers on 127.0.0.1:9200), then
# waits until it answers; "fresh" empties its data folder first.
start_elasticsearch() {
    curl -s -o /dev/null http://127.0.0.1:9200 && return 0
    (cd stubs/elasticsearch && mvn -B -q compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt)
    if [ "${1:-}" = fresh ]; then rm -rf stubs/elasticsearch/target/es-data; fi
    java -Xms512m -Xmx512m -cp "stubs/elasticsearch/target/classes:$(cat stubs/elasticsearch/target/classpath.txt)" \
        esrunner.EsRunner 9200 stubs/elasticsearch/target/es-data > stubs/elasticsearch/target/es.log 2>&1 &
    for _ in $(seq 1 180); do
        curl -s -o /dev/null http://127.0.0.1:9200 && return 0
        kill -0 $! 2>/dev/null || break
        sleep 1
    done
    echo "Elasticsearch did not start, see stubs/elasticsearch/target/es.log" >&2
    exit 1
}

case "${1:-}" in
    test)
        psql -h 127.0.0.1 -U postgres -qc "DROP DATABASE IF EXISTS portal_test"
        create_database portal_test
        trap 'kill $(jobs -p) 2>/dev/null; wait' EXIT
        start_elasticsearch fresh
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
        start_elasticsearch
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
