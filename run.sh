#!/usr/bin/env bash
# Builds MBook and starts it in MicroEmulator's window, with the share-server stand-in beside it;
# the share server stops when the window closes.
set -e
cd "$(dirname "$0")"
mvn -q test-compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt
mkdir -p "target/home/.microemulator/filesystem/c:"
java -cp target/test-classes share.ShareServer 8585 target/share-received.txt &
trap "kill $!" EXIT
java -Duser.home="$PWD/target/home" -Dsms.outbox=target/sms-outbox.txt \
     -cp "target/test-classes:target/classes:$(cat target/cp.txt)" \
     org.microemu.app.Main --resizableDevice 240 320 --impl org.microemu.cldc.file.FileSystem prilavel.com.MBook
