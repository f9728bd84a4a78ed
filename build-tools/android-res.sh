#!/usr/bin/env bash
# Links app + library resources with Debian's aapt (v1), generates library R classes,
# checks the committed app R.java against the linked table, and writes Robolectric's
# com/android/tools/test_config.properties.  Called by maven-antrun-plugin (generate-sources).
set -euo pipefail
BASE="$1"; PKG="$2"
T="$BASE/target"; AAR="$T/aar"; OUT="$T/android"; GEN="$T/generated-sources/aapt"
FRAMEWORK="${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}"
command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK missing: apt-get install -y android-framework-res" >&2; exit 1; }
rm -rf "$OUT" "$GEN" "$AAR"; mkdir -p "$OUT/libres" "$GEN"

# explode each AAR (copied by dependency:copy-dependencies) into target/aar/{main,test}/<name>/
for scope in main test; do
  mkdir -p "$AAR/$scope"
  for f in "$T/aar-files/$scope"/*.aar; do
    [ -e "$f" ] || continue
    python3 -m zipfile -e "$f" "$AAR/$scope/$(basename "$f" .aar)"
  done
done

# merged manifest = app manifest with placeholders substituted
sed -e "s/\${applicationId}/$PKG/g" -e "s/\${packageName}/$PKG/g" "$BASE/src/main/AndroidManifest.xml" > "$OUT/AndroidManifest.xml"
# Robolectric is the only consumer of this manifest: add ui-test-manifest's host activity
# (androidx.activity.ComponentActivity) so createComposeRule() works too
if ls "$AAR"/test/ui-test-manifest-*/AndroidManifest.xml >/dev/null 2>&1; then
  sed -i 's#</application>#    <activity android:name="androidx.activity.ComponentActivity" android:exported="true" />\n    </application>#' "$OUT/AndroidManifest.xml"
fi

# library resource dirs (main-scope AARs only), filtered for what aapt v1 / API-29 framework can link
SARGS=(); PKGS=()
for d in "$AAR"/main/*/; do
  [ -f "$d/AndroidManifest.xml" ] || continue
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] || continue
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    n=$(basename "$d"); dst="$OUT/libres/$n"; mkdir -p "$dst"
    for q in "$d"/res/*/; do
      qn=$(basename "$q")
      # aapt v1 links against the API 29 framework: drop qualifiers for API >= 30
      if [[ "$qn" =~ -v([0-9]+)$ ]] && (( ${BASH_REMATCH[1]} >= 30 )); then continue; fi
      cp -r "$q" "$dst/"
    done
    # aapt2-only shorthand <id name="x"/> -> aapt v1's <item type="id" name="x"/>
    find "$dst" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
    # android:lStar (API 31) is unknown to the API 29 framework-res that aapt links against
    find "$dst" -path '*/values*/*.xml' -exec sed -i -E '/<attr name="android:lStar"\s*\/>/d' {} +
    SARGS+=(-S "$dst")
  fi
  [[ " ${PKGS[*]} " == *" $p "* ]] || PKGS+=("$p")
done
EXTRA=$(IFS=:; echo "${PKGS[*]}")

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$OUT/AndroidManifest.xml" -I "$FRAMEWORK" \
  -S "$BASE/src/main/res" "${SARGS[@]}" \
  --extra-packages "$EXTRA" \
  -J "$GEN" -F "$OUT/resources.ap_"


# the app's R.java is committed (fixed ids): check it agrees with the table, then drop the generated one
APPR="$GEN/${PKG//.//}/R.java"
python3 - "$BASE/src/main/java/${PKG//.//}/R.java" "$APPR" <<'PY'
import re, sys
def ids(path):
    cls = None; out = {}
    for line in open(path):
        m = re.search(r'class (\w+)\s*\{', line)
        if m: cls = m.group(1)
        m = re.search(r'int (\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+);', line)
        if m and cls: out[cls + '.' + m.group(1)] = int(m.group(2), 0)
    return out
committed, linked = ids(sys.argv[1]), ids(sys.argv[2])
bad = [(k, hex(v), hex(linked.get(k, -1))) for k, v in committed.items() if linked.get(k) != v]
if bad:
    sys.exit("committed R.java disagrees with aapt's table (add/fix res/values/public.xml): %s" % bad)
PY
rm -f "$APPR"

# Robolectric build-system API (4.18.1 reads only these three keys)
mkdir -p "$T/generated-test-resources/android/com/android/tools"
cat > "$T/generated-test-resources/android/com/android/tools/test_config.properties" <<P
android_merged_manifest=$OUT/AndroidManifest.xml
android_resource_apk=$OUT/resources.ap_
android_custom_package=$PKG
P
