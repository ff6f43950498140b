#!/usr/bin/env bash
# Builds the library and runs its tests: `./build.sh [maven arguments]` (the default goal: verify).
# Maven puts no AAR on a class path, so the classes.jar of each AAR the build needs is laid out
# in lib/ once, before Maven starts; the pom names those jars.
set -euo pipefail
cd "$(dirname "$0")"
mkdir -p lib
if [ ! -f lib/react-native-0.59.10.jar ]; then
  tmp=$(mktemp -d)
  (cd "$tmp" && npm pack --silent react-native@0.59.10 >/dev/null \
    && tar xzf react-native-0.59.10.tgz --wildcards '*/react-native-0.59.10.aar')
  unzip -p "$tmp"/package/android/com/facebook/react/react-native/0.59.10/react-native-0.59.10.aar \
    classes.jar > "$tmp/classes.jar"
  mv "$tmp/classes.jar" lib/react-native-0.59.10.jar
  rm -rf "$tmp"
fi
for artifact in com.facebook.fresco:fbcore:1.10.0 androidx.test:monitor:1.8.0; do
  name=$(echo "$artifact" | cut -d: -f2,3 | tr : -)
  if [ ! -f "lib/$name.jar" ]; then
    mvn -B -q org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy \
      -Dartifact="$artifact:aar" -DoutputDirectory=lib
    unzip -p "lib/$name.aar" classes.jar > "lib/$name.tmp"
    mv "lib/$name.tmp" "lib/$name.jar"
    rm "lib/$name.aar"
  fi
done
exec mvn -B "$@"
