#!/usr/bin/env bash
# Called by maven-antrun-plugin in generate-sources (see pom.xml), after
# maven-dependency-plugin:build-classpath has listed the resolved AARs:
#   target/android/aars-main.txt  AARs of compile+runtime scope, in Maven's order
#   target/android/aars-all.txt   AARs of every scope (test-only ones = all - main)
# It
#  1. unpacks every AAR under target/android/aars/<group>_<artifact>-<version>/
#  2. unzips each main AAR's classes.jar (+ libs/*.jar) into target/classes and each
#     test-only AAR's (androidx.test:monitor, ...) into target/test-classes, so that
#     javac and surefire see them (Maven itself puts no AAR on a class path)
#  3. runs Debian's aapt (v1) over the app's res/ and the AARs' res/ (first -S wins:
#     app first, then the AARs in Maven's order), writing R.java for the app package
#     and for every AAR package (--extra-packages) and the compiled resource apk
#  4. writes com/android/tools/test_config.properties for Robolectric (binary resources)
set -euo pipefail

: "${BASEDIR:?}" "${BUILD_DIR:?}" "${APP_PACKAGE:?}" "${FRAMEWORK_RES:?}"
AAPT=${AAPT:-aapt}
LOCAL_REPO=${LOCAL_REPO:-}
MANIFEST="$BASEDIR/src/main/AndroidManifest.xml"
APP_RES="$BASEDIR/src/main/res"
APP_ASSETS="$BASEDIR/src/main/assets"
OUT="$BUILD_DIR/android"
AARS="$OUT/aars"
GEN="$BUILD_DIR/generated-sources/aapt"
CLASSES="$BUILD_DIR/classes"
TEST_CLASSES="$BUILD_DIR/test-classes"
APK="$OUT/resources.ap_"

command -v "$AAPT" >/dev/null || { echo "aapt not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "missing $FRAMEWORK_RES: apt-get install -y android-framework-res" >&2; exit 1; }
[ -f "$MANIFEST" ] || { echo "missing $MANIFEST" >&2; exit 1; }

mkdir -p "$AARS" "$GEN" "$CLASSES" "$TEST_CLASSES"

read_list() { # build-classpath writes one ':'-separated line
  if [ -s "$1" ]; then tr ':' '\n' < "$1" | sed '/^$/d'; fi
}
mapfile -t MAIN < <(read_list "$OUT/aars-main.txt")
mapfile -t ALL < <(read_list "$OUT/aars-all.txt")
declare -A IS_MAIN=()
for a in "${MAIN[@]}"; do IS_MAIN["$a"]=1; done

dir_name() { # .../com/sothree/slidinguppanel/library/3.4.0/library-3.4.0.aar -> com.sothree.slidinguppanel_library-3.4.0
  local aar=$1 rel group
  if [ -n "$LOCAL_REPO" ] && [ "${aar#"$LOCAL_REPO"/}" != "$aar" ]; then
    rel=${aar#"$LOCAL_REPO"/}
    group=$(dirname "$(dirname "$(dirname "$rel")")")
    echo "${group//\//.}_$(basename "$aar" .aar)"
  else
    basename "$aar" .aar
  fi
}

unpack() { # aar -> prints the unpacked dir
  local aar=$1 dir
  dir="$AARS/$(dir_name "$aar")"
  if [ ! -f "$dir/.stamp" ] || [ "$aar" -nt "$dir/.stamp" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    touch "$dir/.stamp"
  fi
  echo "$dir"
}

extract_classes() { # dir dest
  local dir=$1 dest=$2 j
  for j in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$j" ] || continue
    unzip -q -o "$j" -d "$dest" -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA'
  done
}

RES_ARGS=()
[ -d "$APP_RES" ] && RES_ARGS+=(-S "$APP_RES")
# resources the stand-in libraries in stubs/ bring
[ -d "$BASEDIR/stubs/res" ] && RES_ARGS+=(-S "$BASEDIR/stubs/res")
EXTRA_PKGS=()
ASSET_DIRS=()
declare -A SEEN_PKG=(["$APP_PACKAGE"]=1)
for aar in "${MAIN[@]}"; do
  dir=$(unpack "$aar")
  extract_classes "$dir" "$CLASSES"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    RES_ARGS+=(-S "$dir/res")
  fi
  if [ -d "$dir/assets" ] && [ -n "$(ls -A "$dir/assets")" ]; then
    ASSET_DIRS+=("$dir/assets")
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  if [ -n "$pkg" ] && [ -z "${SEEN_PKG[$pkg]:-}" ]; then
    SEEN_PKG["$pkg"]=1
    EXTRA_PKGS+=("$pkg")
  fi
done

for aar in "${ALL[@]}"; do
  [ -n "${IS_MAIN[$aar]:-}" ] && continue
  extract_classes "$(unpack "$aar")" "$TEST_CLASSES"
done

# aapt v1 takes one -A: merge AAR assets (lowest priority first) and the app's own on top
ASSET_ARGS=()
if [ ${#ASSET_DIRS[@]} -gt 0 ] || [ -d "$APP_ASSETS" ]; then
  rm -rf "$OUT/assets"; mkdir -p "$OUT/assets"
  for (( i=${#ASSET_DIRS[@]}-1; i>=0; i-- )); do cp -r "${ASSET_DIRS[$i]}/." "$OUT/assets/"; done
  [ -d "$APP_ASSETS" ] && cp -r "$APP_ASSETS/." "$OUT/assets/"
  ASSET_ARGS=(-A "$OUT/assets")
fi

# R classes: AAR classes.jar files hold no R; library code reads its resource ids from
# <its package>.R (getstatic, not inlined), so those R classes must exist at run time.
# By default only packages whose R is referenced by some AAR's bytecode or named in the
# project's own sources (e.g. android.support.design.R.id.snackbar_text) get one (15 of 49
# here; compiling all 50 R.java files costs ~7 s more); R_PACKAGES=all generates every one.
if [ "${R_PACKAGES:-referenced}" != all ] && [ ${#EXTRA_PKGS[@]} -gt 0 ]; then
  BYTES="$OUT/aar-classes.bin"
  : > "$BYTES"
  for aar in "${MAIN[@]}"; do
    dir="$AARS/$(dir_name "$aar")"
    for j in "$dir/classes.jar" "$dir"/libs/*.jar; do [ -f "$j" ] && unzip -p "$j" '*.class' >> "$BYTES" 2>/dev/null || true; done
  done
  KEEP=()
  for pkg in "${EXTRA_PKGS[@]}"; do
    if grep -a -q -F "${pkg//.//}/R\$" "$BYTES" \
       || grep -r -q -F --include='*.java' "$pkg.R" "$BASEDIR/src/main/java" "$BASEDIR/src/test/java" 2>/dev/null; then
      KEEP+=("$pkg")
    fi
  done
  EXTRA_PKGS=("${KEEP[@]}")
  rm -f "$BYTES"
fi
EXTRA=$(IFS=:; echo "${EXTRA_PKGS[*]}")
rm -rf "$GEN"; mkdir -p "$GEN"
CMD=("$AAPT" package -f -m --auto-add-overlay
  -M "$MANIFEST"
  -I "$FRAMEWORK_RES"
  "${RES_ARGS[@]}" "${ASSET_ARGS[@]}")
[ -n "$EXTRA" ] && CMD+=(--extra-packages "$EXTRA")
CMD+=(-J "$GEN" -F "$APK")
printf '%q ' "${CMD[@]}" > "$OUT/aapt-command.txt"; echo >> "$OUT/aapt-command.txt"
rc=0
"${CMD[@]}" > "$OUT/aapt.log" 2>&1 || rc=$?
# aapt prints benign "nothing matches overlay file ..." notes for files only in a later -S
grep -v '^nothing matches overlay file' "$OUT/aapt.log" >&2 || true
[ "$rc" -eq 0 ] || { echo "aapt failed ($rc): $(cat "$OUT/aapt-command.txt")" >&2; exit 1; }

mkdir -p "$TEST_CLASSES/com/android/tools"
cat > "$TEST_CLASSES/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_resource_apk=$APK
android_custom_package=$APP_PACKAGE
PROPS
echo "android-prepare: ${#MAIN[@]} main AARs, $(( ${#ALL[@]} - ${#MAIN[@]} )) test-only AARs, ${#EXTRA_PKGS[@]} extra R packages -> $APK" >&2
