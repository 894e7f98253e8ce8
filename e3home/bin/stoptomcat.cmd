#!/bin/sh
# Stops the E3 web server that runtomcat.cmd started.
E3HOME=$(cd "$(dirname "$0")/.." && pwd)
export CATALINA_HOME="$E3HOME/tomcat"
export CATALINA_PID="$E3HOME/tomcat/logs/catalina.pid"
exec "$CATALINA_HOME/bin/catalina.sh" stop 10 -force
