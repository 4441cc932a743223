#!/usr/bin/env bash
# Starts the app: the K12 stand-in server on 127.0.0.1:18080 (data in target/k12-data, seeded from
# stubs/k12/data), then MyApp and PadActivity in Robolectric, with the HTTP API on 127.0.0.1:8088.
# Runs for the given seconds (default 3600) or until stopped. The frpc stand-in is put on the PATH.
set -euo pipefail
cd "$(dirname "$0")/.."
seconds="${1:-3600}"
bash build/install-deps.sh
mkdir -p target/k12-data
cp -n stubs/k12/data/*.json target/k12-data/ 2>/dev/null || true
java stubs/k12/K12Server.java 18080 target/k12-data &
k12=$!
trap 'kill $k12 2>/dev/null' EXIT
export PATH="$PWD/stubs/frpc:$PATH"
mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=link.qingzhou.pad.PadLauncher \
    -Drobolectric.usePreinstrumentedJars=false -Dpad.seconds="$seconds"
