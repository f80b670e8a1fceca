#!/usr/bin/env bash
# Builds the stand-in for the native engine "Azul" (stubs/native/azul.c, loaded by AzulWrapper
# through System.loadLibrary("Azul")) into target/native/libAzul.so with the machine's gcc and the
# JDK's JNI headers. Called by the pom (generate-sources) with the JDK home as argument; tests find
# the library through -Djava.library.path=target/native (surefire argLine).
set -euo pipefail
root=$(cd "$(dirname "$0")/../.." && pwd)
jdk=${1:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
out=$root/target/native/libAzul.so
[ -f "$out" ] && [ "$out" -nt "$root/stubs/native/azul.c" ] && exit 0
mkdir -p "$(dirname "$out")"
gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" -o "$out" "$root/stubs/native/azul.c" -lm
