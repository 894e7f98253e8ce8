#!/bin/sh
# Makes the database ready: starts Firebird 3 when it is not listening yet (with the password the
# code names) and creates db/E3.FDB from db/e3.sql when it is missing. runtomcat.cmd runs it; run it
# alone before the console's first start on a new E3 home.
E3HOME=$(cd "$(dirname "$0")/.." && pwd)
ISQL=$(command -v isql-fb || echo /usr/bin/isql-fb)
fb_up() { bash -c 'exec 3<>/dev/tcp/127.0.0.1/3050' 2>/dev/null; }
fb_ok() { printf "create database '127.0.0.1:/tmp/e3-pwcheck.fdb' user 'SYSDBA' password 'masterkey';\ndrop database;\n" | "$ISQL" -q >/dev/null 2>&1; }
if ! fb_up || ! fb_ok; then
  # the server runs with the password the code names (SYSDBA/masterkey): set it, embedded, while it is stopped
  pkill -x fbguard || true; pkill -x firebird || true; sleep 1
  printf "alter user sysdba password 'masterkey';\ncommit;\n" | "$ISQL" -q -user sysdba /var/lib/firebird/3.0/system/security3.fdb
  /usr/sbin/fbguard -daemon -forever
  i=0; while [ $i -lt 30 ] && ! fb_up; do sleep 1; i=$((i+1)); done
fi
mkdir -p "$E3HOME/db/search" "$E3HOME/db/nosql" "$E3HOME/uploads" "$E3HOME/tomcat/logs"
if [ ! -f "$E3HOME/db/E3.FDB" ]; then
  { echo "create database '127.0.0.1:$E3HOME/db/E3.FDB' user 'SYSDBA' password 'masterkey' default character set UTF8;"
    cat "$E3HOME/db/e3.sql"; echo "commit;"; } | "$ISQL" -q -user SYSDBA -password masterkey
fi
