#!/usr/bin/env bash
# A replacement for the app's API server (api.nature.example), written for tests and local runs.
# Usage: bash stubs/server/run.sh start|stop
# start: makes the key material in data/ if missing, starts NatureServer in the background, waits for its ports.
# Ports: HTTP_PORT (default 80) and HTTPS_PORT (default 443) from the environment.
DIR="$(cd "$(dirname "$0")" && pwd)"
DATA="$DIR/data"
PID="$DATA/server.pid"
export HTTP_PORT="${HTTP_PORT:-80}" HTTPS_PORT="${HTTPS_PORT:-443}"
running() { [ -f "$PID" ] && kill -0 "$(cat "$PID")" 2>/dev/null; }
answers() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }

case "$1" in
start)
  mkdir -p "$DATA"
  if running; then echo "NatureServer already running (pid $(cat "$PID"))"; exit 0; fi
  if [ ! -f "$DATA/server.jks" ] || [ ! -f "$DATA/truststore.jks" ]; then
    rm -f "$DATA/server.jks" "$DATA/truststore.jks" "$DATA/server.crt"
    keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 \
      -dname CN=api.nature.example -ext SAN=dns:api.nature.example \
      -keystore "$DATA/server.jks" -storetype JKS -storepass changeit -keypass changeit >/dev/null 2>&1 || exit 1
    keytool -exportcert -rfc -alias server -keystore "$DATA/server.jks" -storepass changeit -file "$DATA/server.crt" >/dev/null 2>&1 || exit 1
    keytool -importcert -noprompt -alias api.nature.example -file "$DATA/server.crt" \
      -keystore "$DATA/truststore.jks" -storetype JKS -storepass changeit >/dev/null 2>&1 || exit 1
  fi
  nohup java -Djava.awt.headless=true -Ddata="$DATA" "$DIR/NatureServer.java" >"$DATA/server.log" 2>&1 &
  echo $! >"$PID"
  for _ in $(seq 300); do
    if ! running; then echo "NatureServer failed to start:"; cat "$DATA/server.log"; rm -f "$PID"; exit 1; fi
    if grep -q '^listening' "$DATA/server.log" && answers "$HTTP_PORT" && answers "$HTTPS_PORT"; then
      echo "NatureServer started (pid $(cat "$PID")), http $HTTP_PORT, https $HTTPS_PORT, log $DATA/server.log"; exit 0
    fi
    sleep 0.2
  done
  echo "NatureServer did not answer in time"; exit 1 ;;
stop)
  if running; then
    kill "$(cat "$PID")"
    for _ in $(seq 100); do running || break; sleep 0.1; done
  fi
  rm -f "$PID"; echo "NatureServer stopped" ;;
*)
  echo "usage: $0 start|stop"; exit 2 ;;
esac
