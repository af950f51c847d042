#!/usr/bin/env bash
# Builds the native stand-ins (libkenlm.so) with gcc into $1 (the Maven build runs this).
# usage: build.sh OUTPUT_DIR JAVA_HOME
set -e
out="$1"
jdk="$2"
[ -f "$jdk/include/jni.h" ] || jdk="$(dirname "$jdk")"
mkdir -p "$out"
here="$(cd "$(dirname "$0")" && pwd)"
gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" -o "$out/libkenlm.so" "$here/kenlm.c"
