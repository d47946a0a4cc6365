#!/usr/bin/env bash
# Called by exec-maven-plugin in the generate-sources phase.
#  $1 = ${project.basedir}   $2 = ${project.build.directory}
set -euo pipefail
BASE=$1; T=$2
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
AND=$T/android                     # everything aapt-related lives here
rm -rf "$AND/aars" "$AND/res-filtered" "$AND/gen" "$AND/assets"
mkdir -p "$AND/aars" "$AND/res-filtered" "$AND/gen" "$AND/assets" "$T/classes" "$T/test-classes"

# 1. explode every AAR that maven-dependency-plugin copied; put its classes.jar (+ libs/*.jar)
#    into target/classes (compile scope) or target/test-classes (test scope)
for scope in main test; do
  out=$T/classes; [ "$scope" = test ] && out=$T/test-classes
  for aar in "$T"/aar-files/$scope/*.aar; do
    [ -e "$aar" ] || continue
    n=$(basename "$aar" .aar); d=$AND/aars/$scope/$n
    mkdir -p "$d"; (cd "$d" && jar xf "$aar")
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -e "$j" ] || continue
      (cd "$out" && jar xf "$j")
    done
  done
done
rm -f "$T/classes/META-INF/MANIFEST.MF" "$T/test-classes/META-INF/MANIFEST.MF"

# 2. library res dirs: copy, dropping what aapt v1 (API-29 framework) cannot compile
RES_ARGS=(-S "$BASE/src/main/res")
EXTRA=()
for d in "$AND"/aars/main/* "$AND"/aars/test/*; do
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if [ -d "$d/res" ]; then
    r=$AND/res-filtered/$(basename "$d")
    cp -r "$d/res" "$r"
    # android:lStar is API 31; aapt v1 + framework-res (API 29) rejects it
    { grep -rl 'android:lStar' "$r" || true; } | xargs -r sed -i '/android:lStar/d'
    # <id name="x"/> is aapt2-only syntax; aapt v1 wants <item name="x" type="id"/>
    { grep -rl '<id name=' "$r" || true; } | xargs -r sed -i 's#<id name="\([^"]*\)"[[:space:]]*/>#<item name="\1" type="id"/>#g'
    RES_ARGS+=(-S "$r")
  fi
  [ -n "$pkg" ] && [ -f "$d/R.txt" ] && [ -s "$d/R.txt" ] && EXTRA+=("$pkg")
done
for d in "$AND"/aars/*/*/assets; do [ -d "$d" ] && cp -r "$d"/. "$AND/assets"/; done
[ -d "$BASE/src/main/assets" ] && cp -r "$BASE/src/main/assets"/. "$AND/assets"/

# 3. the manifest Robolectric reads: the app's plus the
#    <application> children of the test libraries listed here (ui-test-manifest registers
#    androidx.activity.ComponentActivity, which createComposeRule() launches)
TEST_MANIFEST_FROM="androidx.compose.ui.ui-test-manifest"
: > "$AND/test-components.xml"
for n in $TEST_MANIFEST_FROM; do
  sed -n '/<application/,/<\/application>/p' "$AND/aars/test/$n/AndroidManifest.xml" | sed '1d;$d' >> "$AND/test-components.xml"
done
mkdir -p "$AND/test-manifest"
awk -v f="$AND/test-components.xml" '/<\/application>/{while((getline l < f)>0) print l} {print}' \
  "$BASE/src/main/AndroidManifest.xml" > "$AND/test-manifest/AndroidManifest.xml"

# 4. aapt: resources.ap_ for Robolectric + R.java for every library package. The app's own R.java is
#    committed (src/main/java), its ids pinned by res/values/public.xml, so aapt writes no app R:
#    the first library package stands in as the custom package.
aapt package -f -m --auto-add-overlay \
  -M "$AND/test-manifest/AndroidManifest.xml" -I "$FRAMEWORK" \
  "${RES_ARGS[@]}" -A "$AND/assets" \
  --custom-package "${EXTRA[0]}" --extra-packages "$(IFS=:; echo "${EXTRA[*]}")" \
  -J "$AND/gen" -F "$AND/resources.ap_"
echo "aapt: $(find "$AND/gen" -name R.java | wc -l) R.java files, extra packages: ${EXTRA[*]}"
