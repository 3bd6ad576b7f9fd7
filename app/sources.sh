#!/bin/bash
# Copies the Java and Kotlin sources into target/src-built, less the files that ../excluded-sources.txt
# leaves out of the build. Rules are shell patterns on paths under src/main/java ('*' also crosses '/');
# a rule that starts with '!' takes a file back in; the last rule that matches a file decides.
set -e
cd "$(dirname "$0")"
SRC=../src/main/java; OUT=target/src-built
mapfile -t rules < <(sed -e 's/#.*//' -e 's/[[:space:]]*$//' -e '/^$/d' ../excluded-sources.txt)
rm -rf "$OUT"
(cd "$SRC" && find . -type f \( -name '*.java' -o -name '*.kt' \) | sed 's|^\./||') | while IFS= read -r f; do
  keep=1
  for r in "${rules[@]}"; do
    if [[ $r == !* ]]; then [[ $f == ${r#!} ]] && keep=1; else [[ $f == $r ]] && keep=0; fi
  done
  if [ $keep = 1 ]; then mkdir -p "$OUT/${f%/*}"; cp "$SRC/$f" "$OUT/$f"; fi
done
