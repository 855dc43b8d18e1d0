#!/usr/bin/env bash
# Starts the local Dovecot IMAP server (127.0.0.1 and 127.0.0.2, ports 143 and 993) with dev/dovecot.conf.
# A second call leaves a running server alone.
set -euo pipefail
conf="$(cd "$(dirname "$0")" && pwd)/dovecot.conf"
dir=/tmp/imap-organizer-dovecot
if [ -f "$dir/run/master.pid" ] && kill -0 "$(cat "$dir/run/master.pid")" 2>/dev/null; then
  exit 0
fi
mkdir -p "$dir/home"
if [ ! -f "$dir/cert.pem" ]; then
  openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=localhost \
    -keyout "$dir/key.pem" -out "$dir/cert.pem" 2>/dev/null
fi
chown dovenull:dovenull "$dir/home"
dovecot -c "$conf"
for _ in $(seq 50); do
  (exec 3<>/dev/tcp/127.0.0.1/143) 2>/dev/null && exit 0
  sleep 0.1
done
echo "Dovecot did not start; see $dir/dovecot.log" >&2
exit 1
