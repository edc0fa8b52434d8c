#!/usr/bin/env bash
# Builds the service, makes sure PostgreSQL has its database, starts the home JPD's stand-in on
# localhost:8082 and then the service on 127.0.0.1:8080 with the given settings file.
set -euo pipefail
cd "$(dirname "$0")"
export JAVA_HOME="${JAVA_HOME:-$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -n 1)}"
SETTINGS="${1:-settings.sample.properties}"

mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
CP="target/classes:$(cat target/classpath.txt)"
if ! psql -h 127.0.0.1 -U postgres -tAc "SELECT 1 FROM pg_database WHERE datname = 'mc'" | grep -q 1; then
    psql -h 127.0.0.1 -U postgres -c "CREATE DATABASE mc"
fi

"$JAVA_HOME/bin/java" -cp "$CP" org.jalrenor.stubs.deployment.DeploymentStandIn --host=localhost --port=8082 \
    --service-id=acc@home --join-key=home-join-key --user=admin:password:true &
STAND_IN=$!
trap 'kill $STAND_IN' EXIT
sleep 2
"$JAVA_HOME/bin/java" -cp "$CP" org.jalrenor.mc.Application "$SETTINGS"
