#!/usr/bin/env bash
# Builds the game, starts the licence server's stand-in (stubs/LicenceServer.java) on this machine
# and opens MicroEmulator's window as a 240x320 phone running the MIDlet. Closing the window stops both.
set -e
cd "$(dirname "$0")"
mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
CP="target/classes:$(cat target/classpath.txt)"
java -cp "$CP" LicenceServer src/main/resources/Midlet.jad &
server=$!
trap 'kill $server' EXIT
java -Dfile.encoding=GBK -cp "$CP" org.microemu.app.Main --appclassloader system --resizableDevice 240 320 \
    Midlet --propertiesjad src/main/resources/Midlet.jad "$@"
