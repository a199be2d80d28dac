#!/usr/bin/env bash
# Build step run by the pom: unpacks the AARs that it copied (their classes go to target/classes),
# compiles the app's resources with Debian's aapt into the resource apk that Robolectric loads, and
# writes each AAR's R class from its R.txt with the ids that aapt gave (an unused id where the AAR's
# resource was not compiled).
set -euo pipefail
T=$1
cd "$(dirname "$0")/.."
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/r" "$T/test-classes/com/android/tools"
for f in "$T"/aars/*.aar; do
    d="$T/aar/$(basename "$f" .aar)"
    unzip -q -o "$f" -d "$d"
    unzip -q -o "$d/classes.jar" -d "$T/classes" -x 'META-INF/*'
done
# aapt1 can't compile utilcode's values; its layouts and drawables are what its toasts need
mkdir -p "$T/aar/utilcode-res"
cp -r "$T"/aar/utilcodex-*/res/{layout,drawable}* "$T/aar/utilcode-res/"
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res \
    -S "$T"/aar/permissionx-*/res -S "$T"/aar/appcompat-1*/res -S "$T"/aar/appcompat-resources-*/res \
    -S "$T"/aar/core-*/res -S "$T/aar/utilcode-res" \
    -I /usr/share/android-framework-res/framework-res.apk -F "$T/robotdog.apk" -J "$T/r" --output-text-symbols "$T/r"
echo "android_resource_apk=$T/robotdog.apk" > "$T/test-classes/com/android/tools/test_config.properties"

args=()
for d in "$T"/aar/*/; do
    [ -s "$d/R.txt" ] || continue
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
    mkdir -p "$T/generated-sources/r/${pkg//.//}"
    args+=("out=$T/generated-sources/r/${pkg//.//}/R.java" "pkg=$pkg" "$d/R.txt")
done
awk '
function finish() { if (cur != "") { if (type != "") print "    }" > cur; print "}" > cur; close(cur) } }
FNR == NR { v = $4; for (i = 5; i <= NF; i++) v = v " " $i; sym[$1 " " $2 " " $3] = v; next }
FNR == 1 { finish(); cur = out; type = ""; print "package " pkg ";\n\npublic final class R {" > cur }
{
    k = $1 " " $2 " " $3
    if (k in sym) v = sym[k]
    else if ($1 == "int" && $2 != "styleable") { if (!(k in spare)) spare[k] = sprintf("0x7f7f%04x", ++n); v = spare[k] }
    else { v = $4; for (i = 5; i <= NF; i++) v = v " " $i }
    if ($2 != type) { if (type != "") print "    }" > cur; type = $2; print "    public static final class " type " {" > cur }
    print "        public static " $1 " " $3 " = " v ";" > cur
}
END { finish() }' "$T/r/R.txt" "${args[@]}"
