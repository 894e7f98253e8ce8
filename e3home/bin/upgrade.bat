#!/bin/sh
# Run by the console's upgrade: unpacks updateFile/update.zip over the E3 home.
E3HOME=$(cd "$(dirname "$0")/.." && pwd)
cd "$E3HOME" && unzip -o updateFile/update.zip
