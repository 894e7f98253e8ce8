#!/bin/sh
# Starts the E3 web server in the foreground: the database through initdb.cmd, then Tomcat with
# -De3home.
E3HOME=$(cd "$(dirname "$0")/.." && pwd)
"$E3HOME/bin/initdb.cmd" || exit 1
export CATALINA_HOME="$E3HOME/tomcat"
export CATALINA_PID="$E3HOME/tomcat/logs/catalina.pid"
export CATALINA_OPTS="$CATALINA_OPTS -De3home=$E3HOME -Dfile.encoding=UTF-8"
echo $$ > "$CATALINA_PID"
exec "$CATALINA_HOME/bin/catalina.sh" run
