#!/bin/sh
# Rebuilds the sample databases that the replacement server zips and serves (DictionaryBucket) from the
# SQL files beside this script. Needs the sqlite3 command line tool (FTS4 enabled).
set -e
cd "$(dirname "$0")"
for name in cfdict handedict chdict cccanto; do
  rm -f "$name.db"
  { echo "PRAGMA page_size=1024;"; cat dictionary_schema.sql "$name.sql"; } | sqlite3 "$name.db"
done
rm -f tatoeba_zh.db
{ echo "PRAGMA page_size=1024;"; cat tatoeba_zh.sql; } | sqlite3 tatoeba_zh.db
