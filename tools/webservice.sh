#!/bin/bash
# Starts the webservice stand-in (stubs/standin/webservice) on 127.0.0.1, port $1 or 8080.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B -ntp compile dependency:build-classpath -Dmdep.includeScope=runtime -Dmdep.outputFile=target/runtime-classpath.txt
exec java -cp "target/classes:$(cat target/runtime-classpath.txt)" standin.webservice.WebserviceServer "$@"
