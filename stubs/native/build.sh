#!/bin/bash
# Builds the stand-in JNI libraries (libaac-encoder, libaacdecoder, libspectrumworx) into the folder given as $1.
set -e
OUT=${1:?usage: build.sh OUTPUT_DIR}
SRC=$(cd "$(dirname "$0")" && pwd)
JDK=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(which javac)")")")}
INC="-I$JDK/include -I$JDK/include/linux"
mkdir -p "$OUT"
gcc -shared -fPIC -O2 $INC -o "$OUT/libaac-encoder.so" "$SRC/aac-encoder.c" -lavcodec -lavutil
gcc -shared -fPIC -O2 $INC -o "$OUT/libaacdecoder.so" "$SRC/aacdecoder.c" -lavcodec -lavutil
gcc -shared -fPIC -O2 $INC -o "$OUT/libspectrumworx.so" "$SRC/spectrumworx.c"
