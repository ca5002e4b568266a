#!/bin/sh
# Starts the stand-in pharmacy server (stubs/PharmacyServer.java), runs the given command, then stops the server.
cd "$(dirname "$0")/.." || exit 1
rm -f target/stub/hosts
java stubs/PharmacyServer.java stubs/pharmacy-data.txt &
server=$!
trap 'kill $server 2>/dev/null' EXIT
i=0
until [ -f target/stub/hosts ]; do
	i=$((i + 1))
	if [ $i -gt 120 ] || ! kill -0 $server 2>/dev/null; then echo "the stand-in server did not start" >&2; exit 1; fi
	sleep 1
done
"$@"
