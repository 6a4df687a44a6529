#!/bin/sh
# The start (see stubs/standin/Start.java): builds what it needs, then runs the app under
# Robolectric with the Google stand-in, reading the page's bridge calls and the user's gestures
# from standard input.
# Usage: bash stubs/start.sh [--debug] [folder the update and article hosts serve]
set -e
cd "$(dirname "$0")/.."
DEBUG=false
if [ "$1" = --debug ]; then DEBUG=true; shift; fi
mvn -q -B -DskipTests test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt </dev/null >&2
exec java -cp "target/test-classes:target/classes:target/classes.jar:$(cat target/classpath.txt)" \
  -Drobolectric.usePreinstrumentedJars=false --add-opens=java.base/java.io=ALL-UNNAMED -Djdk.net.hosts.file=stubs/hosts \
  -Djavax.net.ssl.trustStore=target/stand-in-trust.p12 -Djavax.net.ssl.trustStorePassword=stand-in \
  -Dstandin.debug=$DEBUG -Dstandin.www="${1:-target/stand-in-www}" standin.Start
