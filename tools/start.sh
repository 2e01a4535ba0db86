#!/bin/bash
# Starts the app on this machine as its users start it: the webservice stand-in, then the app under
# Robolectric from its launcher activity, MainActivity (host: src/test/java/.../AppHost.java).
# Prints the texts of the shown screen and writes target/screen.png.
# With an e-mail address ($1) it first signs in through the sign-in stand-in, then shows the front page.
set -euo pipefail
cd "$(dirname "$0")/.."
# Robolectric's native graphics, which draw the screenshot, exist for Linux on x86_64 only.
graphics=LEGACY
[ "$(uname -m)" = x86_64 ] && graphics=NATIVE
exec mvn -o -q -B -ntp test -Dtest=AppHost -Dsurefire.failIfNoSpecifiedTests=false -Drobolectric.graphicsMode=$graphics \
	${1:+"-Dstart.signin=$1"} 2>/dev/null
