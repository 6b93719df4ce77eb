#!/bin/bash
# Runs in generate-sources (exec-maven-plugin), after maven-dependency-plugin:copy-dependencies
# has copied every AAR dependency (type aar, any scope) to target/aar/*.aar.
#  1. extracts each AAR to target/aar/<name>/ and its classes.jar + libs/*.jar into
#     target/classes, which is on both the compile and the test class path
#  2. rewrites AAR resources that aapt v1 / API 29 framework-res cannot read (see below)
#  3. aapt: app res + AAR res -> target/resources.ap_ and R.java for the app package and for
#     every AAR package whose bytecode reads its own R
#  4. writes Robolectric's com/android/tools/test_config.properties into target/test-classes
# Arguments: basedir, target dir, the package of the app's R class (it differs from the
# application id in the manifest), optionally framework-res.apk.
# Needs: bash, perl, find, jar (JDK) or unzip, aapt + framework-res.apk
# (Debian: apt-get install -y aapt android-framework-res).
set -euo pipefail

BASEDIR=$1
TARGET=$2
R_PKG=$3
FRAMEWORK_RES=${4:-/usr/share/android-framework-res/framework-res.apk}

MANIFEST=$BASEDIR/src/main/AndroidManifest.xml
APP_RES=$BASEDIR/src/main/res
ASSETS=$BASEDIR/src/main/assets
AAR_DIR=$TARGET/aar
CLASSES=$TARGET/classes
GEN=$TARGET/generated-sources/aapt
APK=$TARGET/resources.ap_

command -v aapt >/dev/null || { echo "aapt not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "$FRAMEWORK_RES not found: apt-get install -y android-framework-res" >&2; exit 1; }

extract() { # zip file -> directory
  mkdir -p "$2"
  if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2"; else (cd "$2" && jar xf "$1"); fi
}

shopt -s nullglob
# 1. AARs -> target/aar/<name>/ (fresh copy each build, so the filter below starts clean);
#    classes.jar + libs/*.jar -> target/classes. The .aar copies are deleted afterwards so that
#    copy-dependencies re-copies exactly the current set next time (no stale versions).
mkdir -p "$CLASSES"
for d in "$AAR_DIR"/*/; do [ -f "${d%/}.aar" ] || rm -rf "$d"; done
aars=()
for f in "$AAR_DIR"/*.aar; do
  d=${f%.aar}
  rm -rf "$d"
  extract "$f" "$d"
  rm -f "$f"
  aars+=("$d/")
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$jar" ] && extract "$jar" "$CLASSES"; done
done
rm -f "$CLASSES/META-INF/MANIFEST.MF"

# 2. Resource filter (edits the extracted copies under target/aar only)
#  - <macro> (aapt2 only): inline every @macro/NAME reference, drop the definitions
#  - <id name=".."/> (aapt2 only) -> <item type="id" name=".."/>
#  - <dimen>30%</dimen> (fraction in a dimen tag) -> <item type="dimen">30%</item>
#  - <attr name="android:X" format=".."/> redefinition inside a declare-styleable -> <attr name="android:X"/>
#  - <attr name="android:X"/> for an X missing from the API 29 framework (android:lStar) ->
#    local <attr name="android_X"/>, so the R.styleable Foo_android_X field still exists
#  - forward @id/ references in layouts etc. (aapt v1 needs @+id/ on first use) -> @+id/
#  - res/*-v30 and newer qualifier dirs: they reference API 30+ framework resources
#    (@android:color/system_*, android:lStar) that the API 29 framework-res lacks: dropped
res_dirs=()
for aar in "${aars[@]}"; do [ -d "${aar}res" ] && res_dirs+=("${aar}res"); done
if [ ${#res_dirs[@]} -gt 0 ]; then
  fw_attrs=$TARGET/aar-framework-attrs.txt
  aapt dump resources "$FRAMEWORK_RES" 2>/dev/null \
    | perl -ne 'print "$1\n" if /spec resource 0x0101\w{4} android:attr\/(\w+)/' > "$fw_attrs"
  macros=$TARGET/aar-macros.txt
  find "${res_dirs[@]}" -name '*.xml' -path '*/values*' -print0 | xargs -0 -r cat \
    | perl -ne 'print "$1\t$2\n" while /<macro name="([^"]+)">([^<]*)<\/macro>/g' > "$macros"
  find "${res_dirs[@]}" -name '*.xml' -path '*/values*' -print0 | FW_ATTRS=$fw_attrs MACROS=$macros xargs -0 -r perl -i -e '
    BEGIN {
      open(F, "<", $ENV{FW_ATTRS}) or die; while (<F>) { chomp; $fw{$_} = 1 } close F;
      open(M, "<", $ENV{MACROS}) or die; while (<M>) { chomp; my ($k, $v) = split /\t/; $m{$k} = $v } close M;
    }
    while (<>) {
      s{<macro name="[^"]+">[^<]*</macro>}{}g;
      s{\@macro/(\w+)}{exists $m{$1} ? $m{$1} : "\@macro/$1"}ge;
      s{<id name="([^"]+)"\s*/>}{<item type="id" name="$1"/>}g;
      s{<dimen name="([^"]+)">\s*(-?[0-9.]+%p?)\s*</dimen>}{<item name="$1" type="dimen">$2</item>}g;
      s{<attr format="[^"]*" name="(android:\w+)"\s*/>}{<attr name="$1"/>}g;
      s{<attr name="(android:\w+)" format="[^"]*"\s*/>}{<attr name="$1"/>}g;
      s{<attr name="android:(\w+)"\s*/>}{$fw{$1} ? "<attr name=\"android:$1\"/>" : "<attr name=\"android_$1\" format=\"reference|string|integer|boolean|color|float|dimension|fraction\"/>"}ge;
      print;
    }'
  find "${res_dirs[@]}" -name '*.xml' ! -path '*/values*' -print0 | MACROS=$macros xargs -0 -r perl -pi -e '
    BEGIN { open(M, "<", $ENV{MACROS}) or die; while (<M>) { chomp; my ($k, $v) = split /\t/; $m{$k} = $v } close M; }
    s{\@macro/(\w+)}{exists $m{$1} ? $m{$1} : "\@macro/$1"}ge;
    s{="\@id/}{="\@+id/}g;'
  find "${res_dirs[@]}" -mindepth 1 -maxdepth 1 -type d -regex '.*-v[3-9][0-9]' -exec rm -rf {} +
fi

# 3. aapt
app_pkg=$(perl -ne 'if (/package="([^"]+)"/) { print $1; exit }' "$MANIFEST")
# packages whose bytecode references their own R (pkg/R$...) get an R class
referenced=$(grep -rhoaE '[A-Za-z0-9_/]+/R\$[a-z]+' --include='*.class' "$CLASSES" 2>/dev/null \
  | sed -E 's#/R\$.*##; s#/#.#g' | sort -u || true)
extra=()
for aar in "${aars[@]}"; do
  pkg=$(perl -ne 'if (/package="([^"]+)"/) { print $1; exit }' "${aar}AndroidManifest.xml")
  if [ -n "$pkg" ] && [ "$pkg" != "$app_pkg" ] && [ "$pkg" != "$R_PKG" ] && grep -qxF "$pkg" <<< "$referenced"; then extra+=("$pkg"); fi
done
extra_list=$(printf '%s\n' "${extra[@]}" | sort -u | paste -sd: -)

args=(package -f -m --auto-add-overlay --custom-package "$R_PKG" -M "$MANIFEST" -I "$FRAMEWORK_RES" -J "$GEN" -F "$APK")
[ -d "$APP_RES" ] && args+=(-S "$APP_RES")          # first -S wins over later ones
for r in "${res_dirs[@]}"; do args+=(-S "$r"); done
[ -d "$ASSETS" ] && args+=(-A "$ASSETS")
[ -n "$extra_list" ] && args+=(--extra-packages "$extra_list")
rm -rf "$GEN"; mkdir -p "$GEN"
aapt "${args[@]}"

# 4. Robolectric: binary resources of the app (com/android/tools/test_config.properties)
mkdir -p "$TARGET/test-classes/com/android/tools"
cat > "$TARGET/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$MANIFEST
android_merged_assets=$ASSETS
android_resource_apk=$APK
android_custom_package=$R_PKG
EOF
echo "android-prepare: ${#aars[@]} AARs, R classes for $R_PKG${extra_list:+:$extra_list}"
