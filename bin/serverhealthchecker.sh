#!/bin/sh
# Runs the standalone server health check on a service pack:
#   sh bin/serverhealthchecker.sh -p <patch.ppm> [-c <certificate.crt>] [-D key=value ...]
# The server home is the folder above bin/; $JAVA_OPTS is passed on to java.
SERVER_HOME=$(cd "$(dirname "$0")/.." && pwd)
CLASSPATH="$SERVER_HOME/lib/ITOMHealthChecker_Base.jar:$SERVER_HOME/lib/AdventNetUpdateManagerInstaller.jar"
${JAVA_HOME:+$JAVA_HOME/bin/}java $JAVA_OPTS -Dserver.home="$SERVER_HOME" -cp "$CLASSPATH" \
	com.calvodex.itom.healthchecker.standalone.base.HealthCheckExecutor "$@"
exit $?
