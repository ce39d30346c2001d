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
        exec java -jar target/portal-1.0.0.jar
        ;;
    *)
        echo "usage: $0 test|start" >&2
        exit 2
        ;;
esac
