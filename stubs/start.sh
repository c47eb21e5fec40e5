#!/usr/bin/env bash
# Starts the program on this machine with the stand-ins it needs: builds it, runs the MongoDB
# stand-in on port 27017 and the geocoder stand-in on GEOCODER_PORT (8081), then the Domino host
# stand-in on HOST_PORT (8080), whose JVM reaches the geocoder through http.proxyHost and
# http.proxyPort. Ctrl-C stops all three.
set -e
cd "$(dirname "$0")/.."
mvn -q compile dependency:build-classpath -Dmdep.includeScope=compile -Dmdep.outputFile=target/classpath.txt
classpath="target/classes:$(cat target/classpath.txt)"
trap 'kill $(jobs -p) 2>/dev/null' EXIT
java -cp "$classpath" standin.MongoStandIn 27017 &
java -cp "$classpath" standin.GeocoderStandIn "${GEOCODER_PORT:-8081}" &
java -Dhttp.proxyHost=localhost -Dhttp.proxyPort="${GEOCODER_PORT:-8081}" -Dhost.port="${HOST_PORT:-8080}" \
	-cp "$classpath" standin.DominoHost
