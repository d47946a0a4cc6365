#!/usr/bin/env bash
# Starts the app in its host, Robolectric, as a launcher does, with stubs/version.json served on
# this machine in place of the download server. Prints the screen's texts; screenshot: target/start.png
cd "$(dirname "$0")"
python3 -m http.server 8765 --bind 127.0.0.1 --directory stubs >/dev/null 2>&1 & server=$!
trap 'kill $server' EXIT
sleep 1
mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false -DversionUrl=http://localhost:8765/version.json -DtrimStackTrace=false
