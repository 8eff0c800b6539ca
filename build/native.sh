#!/usr/bin/env bash
# Builds the native stand-ins from stubs/native (see stubs/native/avstream.c) for the host JVM,
# as Maven's exec-maven-plugin calls it; the tests find them through java.library.path.
#   native.sh <basedir> <build dir (target)> <java.home>
# Out: <target>/native/libavstream.so, <target>/native/libgstreamer_android.so
set -euo pipefail
BASE=$1
OUT=$2/native
JDK=$3
[ -f "$JDK/include/jni.h" ] || JDK=$(dirname "$JDK")   # java.home of a JDK 8 layout is its jre/
command -v gcc >/dev/null || { echo "gcc not found: apt-get install gcc" >&2; exit 1; }
mkdir -p "$OUT"
for lib in avstream gstreamer_android; do
  gcc -shared -fPIC -O2 -Wall -I"$JDK/include" -I"$JDK/include/linux" \
    "$BASE/stubs/native/$lib.c" -o "$OUT/lib$lib.so" -lpthread
done
