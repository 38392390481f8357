#!/bin/bash
# Usage: aar-prepare.sh <exploded main AARs dir> <project.basedir> <project.build.directory>
# unzips the test-scope AARs (androidx.test) into target/test-classes, then runs aapt over ../src/main.
set -euo pipefail
MAIN_AARS="$1"; BASE="$2"; TARGET="$3"
bash "$BASE/../android-libs/scripts/explode-aars.sh" "$TARGET/aar-files/test" "$TARGET/test-aars" "$TARGET/test-classes"
AARS_DIR="$MAIN_AARS" exec bash "$BASE/scripts/aapt-package.sh" "$BASE/.." "$TARGET"
