#!/usr/bin/env bash
# Starts the app: the backend stand-in (stubs/backend) as its own process in the background unless this build's one is
# still running (so a second run keeps its state), then SplashActivity under Robolectric against it (RunApp). Prints the screen
# the splash routed to and saves screenshots. Arguments go to Maven: -Demail=... -Dpassword=... [-Dregister=999], -Dtoken=...
# Environment: BACKEND_PORT (8443), BUILD_DIR (target). Stop the backend with: kill "$(cat target/backend.pid)"
set -euo pipefail
cd "$(dirname "$0")/.."
port="${BACKEND_PORT:-8443}"
build="$(mkdir -p "${BUILD_DIR:-target}" && cd "${BUILD_DIR:-target}" && pwd)"
log="$build/run-app.log"
mvn() { command mvn -B -ntp -Dbuild.dir="$build" "$@" >>"$log" 2>&1 || { tail -n 60 "$log"; echo "failed; the whole log: $log"; exit 1; }; }
: >"$log"

echo "Building (log: $log) ..."
mvn test-compile dependency:build-classpath -Dmdep.outputFile="$build/backend.classpath" -Dmdep.includeScope=test
if [ -f "$build/backend.pid" ] && kill -0 "$(cat "$build/backend.pid")" 2>/dev/null; then
  port="$(cat "$build/backend.port")"
  echo "Backend stand-in already running on port $port (pid $(cat "$build/backend.pid")): its state is kept."
elif (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null; then
  echo "Port $port is taken by another process (not this build's backend, whose certificate the app trusts); set BACKEND_PORT."
  exit 1
else
  # Its own copy of the classes, so later builds don't change them under the running server.
  rm -rf "$build/backend-classes" && mkdir -p "$build/backend-classes/com/galtevex/weyiandroid"
  cp -r "$build/test-classes/com/galtevex/weyiandroid/backend" "$build/backend-classes/com/galtevex/weyiandroid/"
  nohup java -Dbackend.keystore="$build/backend.p12" -cp "$build/backend-classes:$(cat "$build/backend.classpath")" \
    com.galtevex.weyiandroid.backend.BackendServer "$port" >"$build/backend.log" 2>&1 </dev/null &
  echo $! >"$build/backend.pid"
  echo "$port" >"$build/backend.port"
  for _ in $(seq 100); do (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null && break; sleep 0.2; done
  echo "Backend stand-in started on port $port (pid $(cat "$build/backend.pid"), log $build/backend.log)."
fi

echo "Starting SplashActivity under Robolectric ..."
mvn test -Dtest=RunApp -Dapi="https://localhost:$port/API/" -Dout="$build" "$@"
cat "$build/app-screen.txt"
echo "Splash screenshot: $build/app-splash.png"
