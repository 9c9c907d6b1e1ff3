#!/usr/bin/env bash
# The start: serves the stand-in (server.py) on loopback, builds the agent, runs example/ with the
# agent attached and every remote service pointed at the stand-in, then prints what it received.
set -eu
cd "$(dirname "$0")/.."
port=${STUB_PORT:-8765}
url=http://127.0.0.1:$port
received=$(mktemp)
python3 stubs/server.py "$port" > "$received" 2>&1 &
server=$!
trap 'kill $server 2>/dev/null || true' EXIT
for i in $(seq 100); do (echo > /dev/tcp/127.0.0.1/$port) 2>/dev/null && break; sleep 0.1; done
mvn -B -q install -DskipTests
rm -rf example/target
export browserstackApiUrl=$url browserstackObservabilityUrl=$url PERCY_SERVER_ADDRESS=$url HUB_URL=$url/wd/hub
export browserstackErrorReportsDirectory=$PWD/example/target/error-reports
# opensCart fails on purpose, so test failures do not fail the run; the example's own output
# goes to a log, so that the last test summary printed stays the project's.
mkdir -p example/target
(cd example && mvn -B -ntp test -Dmaven.test.failure.ignore=true > target/example-run.log 2>&1) || { cat example/target/example-run.log; exit 1; }
echo "== requests received by the stand-in =="
cat "$received"
grep -q "Tests run: 6, Failures: 2, Errors: 0, Skipped: 2" example/target/surefire-reports/*.txt
echo "== the example ran 6 tests (opensCart fails on purpose); its output: example/target/example-run.log =="
