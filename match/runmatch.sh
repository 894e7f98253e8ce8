#!/bin/sh
# Starts the Match relay with this folder as working directory (Match reads data/ under it).
# data/db/match.fdb is created from data/db/match.sql when it is missing. The classpath is
# $MATCH_CP, by default the classes and jars of the built webapp (mvn package); $JAVA may name
# the java to run.
MATCHHOME=$(cd "$(dirname "$0")" && pwd)
cd "$MATCHHOME" || exit 1
CP=${MATCH_CP:-"$MATCHHOME/../target/e3/WEB-INF/classes:$MATCHHOME/../target/e3/WEB-INF/lib/*"}
if [ ! -f data/db/match.fdb ]; then
  { echo "create database '$MATCHHOME/data/db/match.fdb' user 'SYSDBA' password 'masterkey' default character set UTF8;"
    cat data/db/match.sql; } | "$(command -v isql-fb || echo /usr/bin/isql-fb)" -q
fi
exec "${JAVA:-java}" -Dfile.encoding=UTF-8 -cp "$CP" com.renvefen.Match
