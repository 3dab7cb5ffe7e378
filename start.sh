#!/bin/sh
# Starts the stand-in server (stubs/stubserver) and ixteza.AppMidlet in MicroEmulator's window.
# SOCKET_PORT=0 leaves the socket port closed, so the client falls back to HTTP.
# STUB_LOCATION sets the position the location stand-in reports ("fail:message" fails).
set -e
cd "$(dirname "$0")"
mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt -Dmdep.includeScope=runtime
CP=target/classes:$(cat target/cp.txt)
java -cp "$CP" stubserver.StubServer "${SOCKET_PORT:-5050}" 5051 &
SERVER=$!
trap 'kill $SERVER' EXIT
java -Dstub.contacts=stubs/contacts.txt -Dstub.location="${STUB_LOCATION:-52.52,13.405,34.0,10,15}" \
    -cp "$CP" org.microemu.app.Main --appclassloader system ixteza.AppMidlet
