#!/bin/sh
# Stands in for the vSphere Web Client host's start of the plug-in: builds the project if the bundle jar or the
# installed modules its class path needs are missing, then runs WebClientLauncher on it. From the project root:
# QNAP_LAB=stubs/lab stubs/web-client/run.sh [port]
set -e
cd "$(dirname "$0")/../.."
classpath() { mvn -B -q -f vwcp/pom.xml org.apache.maven.plugins:maven-dependency-plugin:3.8.1:build-classpath \
  -Dmdep.outputFile=target/run.classpath -DincludeScope=test -DexcludeArtifactIds=logback-classic; }
{ [ -f vwcp/target/vwcp-1.0.0.jar ] && classpath >/dev/null 2>&1; } || { mvn -B -q -DskipTests install && classpath; }
exec java -cp "vwcp/target/vwcp-1.0.0.jar:$(cat vwcp/target/run.classpath)" \
  com.zendavel.stubs.webclient.WebClientLauncher vwcp/target/vwcp-1.0.0.jar "${1:-9090}"
