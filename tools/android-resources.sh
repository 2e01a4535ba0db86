#!/bin/bash
# Android resources for the Maven build: unpacks the AAR libraries (their classes into
# target/classes, their res/ for aapt), then runs Debian's aapt to generate R for the app and
# each library package, and to package the resources (target/resources.ap_) that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
OUT=${AAPT_OUT:-$T}
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

mkdir -p $T/classes $T/test-classes $T/aar-res
packages=()
resources=()
for aar in $T/aars/*.aar; do
	name=$(basename "$aar" .aar)
	dir=$T/aar-res/$name
	if [ ! -d "$dir" ]; then
		mkdir -p "$dir"
		unzip -qq -o "$aar" -d "$dir" 'classes.jar' 'res/*' 'AndroidManifest.xml' 2>/dev/null || true
		# androidx.test comes with Robolectric: test class path only
		classes=$T/classes
		case "$name" in *.monitor-*|*.espresso-*) classes=$T/test-classes ;; esac
		if [ -f "$dir/classes.jar" ]; then
			unzip -qq -o "$dir/classes.jar" -d "$classes" -x 'META-INF/*' 2>/dev/null || true
		fi
	fi
	case "$name" in *.monitor-*|*.espresso-*) continue ;; esac
	packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
	if [ -d "$dir/res" ]; then
		resources+=(-S "$dir/res")
	fi
done

rm -rf "$OUT/generated-sources/r"
mkdir -p "$OUT/generated-sources/r"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
	-M src/main/AndroidManifest.xml -S src/main/res "${resources[@]}" \
	--extra-packages "$extra" -I "$FRAMEWORK" \
	-J "$OUT/generated-sources/r" -F "$OUT/resources.ap_"
# Manifest.java is the app's own class (src/main/java); aapt makes one from the <permission>.
rm -f "$OUT/generated-sources/r/de/alretra/ratemypicture2/Manifest.java"
