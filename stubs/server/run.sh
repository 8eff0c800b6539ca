#!/usr/bin/env bash
# Stand-in server for tests and manual runs: build and start it on a plain JVM (outside Robolectric).
#   bash stubs/server/run.sh [--port 8443] [--seed FILE] [--keystore FILE] [--storepass TEXT]
# Then type console commands ("help"). Needs Java 17 and Maven (for the dependency jars only).
# - javac compiles stubs/server/java into target/standin/classes; -sourcepath pulls in just the app
#   classes it uses (messages, entities, ...) from src/main/java, so the rest of the app need not
#   build.
# - the android.util.Log shim (stubs/server/shim) goes ahead of android-all on the class path, since
#   android-all's Log ends in a native method; android.graphics.Bitmap, which simple-xml must be
#   able to load, comes from android-all.
set -euo pipefail
cd "$(dirname "$0")/../.."
out=target/standin
mkdir -p "$out"
if [ ! -s "$out/classpath.txt" ] || [ pom.xml -nt "$out/classpath.txt" ]; then
  mvn -q -B dependency:build-classpath -DincludeScope=compile -Dmdep.outputFile="$out/classpath.txt"
fi
deps=$(cat "$out/classpath.txt")
rm -rf "$out/classes" "$out/shim"
javac -nowarn -encoding UTF-8 -proc:none -d "$out/shim" stubs/server/shim/android/util/Log.java
javac -nowarn -encoding UTF-8 -proc:none -d "$out/classes" -cp "$deps" \
  -sourcepath src/main/java:stubs/server/java stubs/server/java/standin/*.java
exec java -cp "$out/shim:$out/classes:$deps" standin.StandInServer "$@"
