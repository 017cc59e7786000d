#!/usr/bin/env bash
# Starts the stand-in for the BungeeCord proxy (stubs/StubProxy.java): builds the plug-in, puts the jar
# into run/plugins/ and starts the stand-in in run/ with the servers named as arguments.
set -e
cd "$(dirname "$0")/.."
mvn -q -B package -DskipTests dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
mkdir -p run/plugins
cp target/Jail.jar run/plugins/
cd run
exec java -cp "../target/test-classes:$(cat ../target/classpath.txt)" StubProxy "$@"
