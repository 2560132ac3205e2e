#!/bin/bash
# Called by exec-maven-plugin at generate-sources (see pom.xml).
#  1. unzips every AAR that maven-dependency-plugin copied to target/aar/{main,all}
#  2. puts their classes.jar (+ libs/*.jar) contents into target/classes (main scope)
#     or target/test-classes (test-only AARs)
#  3. runs Debian's aapt over src/main/res + every AAR's res: writes the R classes of the
#     library packages to target/generated-sources/aapt and the resources apk to
#     target/android/resources.ap_
#  4. writes com/android/tools/test_config.properties for Robolectric (binary resources)
set -euo pipefail
BASE=$1; T=$2
FRAMEWORK_RES=/usr/share/android-framework-res/framework-res.apk
MANIFEST=$BASE/src/main/AndroidManifest.xml
X=$T/aar/x          # unzipped AARs
GEN=$T/generated-sources/aapt
OUT=$T/android
mkdir -p "$X" "$T/classes" "$T/test-classes" "$GEN" "$OUT"
command -v aapt >/dev/null || { echo "android-prepare: 'aapt' not found: apt-get install aapt android-framework-res" >&2; exit 1; }

stamp=$T/aar/.stamp
if [ ! -f "$stamp" ] || [ -n "$(find "$T/aar/all" "$MANIFEST" "$BASE/src/main/res" "$0" -newer "$stamp" -print -quit)" ]; then
  rm -rf "$X"; mkdir -p "$X"
  for aar in "$T"/aar/all/*.aar; do
    n=$(basename "$aar" .aar)
    mkdir -p "$X/$n"; unzip -q -o "$aar" -d "$X/$n"
    if [ -f "$T/aar/main/$n.aar" ]; then dest=$T/classes; else dest=$T/test-classes; fi
    for j in "$X/$n/classes.jar" "$X/$n"/libs/*.jar; do
      [ -f "$j" ] || continue
      # report META-INF/*.kotlin_module name clashes (kotlinc needs all of them)
      for km in $(unzip -Z1 "$j" 'META-INF/*.kotlin_module' 2>/dev/null); do
        if [ -f "$dest/$km" ] && ! unzip -p "$j" "$km" | cmp -s - "$dest/$km"; then
          echo "android-prepare: WARNING $km of $n overwrites another AAR's" >&2
        fi
      done
      unzip -q -o "$j" -d "$dest"
    done
  done
  touch "$stamp"
fi

# ---- resources ----
RES=$T/aar/res; rm -rf "$RES"; mkdir -p "$RES"
resargs=(-S "$BASE/src/main/res")
pkgs=()
for d in "$X"/*/; do
  n=$(basename "$d")
  [ -f "$d/AndroidManifest.xml" ] || continue
  pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  # a library needs an R class when its R.txt lists something
  if [ -s "$d/R.txt" ] && [ -n "$pkg" ]; then pkgs+=("$pkg"); fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    cp -r "$d/res" "$RES/$n"
    resargs+=(-S "$RES/$n")
  fi
done
# Debian's aapt is aapt 1 (Android 10):
#  - it does not know aapt2's short form <id name="x"/>: rewrite to <item type="id" name="x"/>
#  - it links against API 29 framework-res: drop references to newer framework attrs
#    (androidx.core declares android:lStar, API 31, in a styleable and uses it in color state lists)
grep -rlE '<id name=' "$RES" | xargs -r sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g'
if [ "${KEEP_LSTAR:-}" != 1 ]; then
  grep -rlE 'android:lStar' "$RES" | xargs -r sed -i -E '/<attr name="android:lStar"\/>/d; s/ android:lStar="[^"]*"//g'
fi

pkgs_csv=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
app_pkg=$(grep -o 'package="[^"]*"' "$MANIFEST" | head -1 | cut -d'"' -f2)
assets=(); [ -d "$BASE/src/main/assets" ] && assets=(-A "$BASE/src/main/assets")
# API 29's aapt rejects the API 34 service type "remoteMessaging": aapt gets a copy without it
# (Robolectric reads the manifest itself, see test_config.properties below)
mkdir -p "$OUT/manifest"; sed -E 's/ android:foregroundServiceType="remoteMessaging"//' "$MANIFEST" > "$OUT/manifest/AndroidManifest.xml"
rm -rf "$GEN"; mkdir -p "$GEN"
aapt package -f --auto-add-overlay --no-version-vectors \
  -M "$OUT/manifest/AndroidManifest.xml" -I "$FRAMEWORK_RES" "${resargs[@]}" "${assets[@]}" \
  -m -J "$GEN" --extra-packages "$pkgs_csv" \
  -F "$OUT/resources.ap_"
# androidx.core code reads R.styleable.ColorStateListItem_android_lStar: alias it to the
# library's own lStar attr so the field exists (its value then comes from app:lStar)
if [ "${KEEP_LSTAR:-}" != 1 ]; then
  find "$GEN" -name R.java -print0 | xargs -0 -r sed -i -E \
    's/^([[:space:]]*)public static (final )?int ColorStateListItem_lStar *= *([0-9]+);/&\n\1public static \2int ColorStateListItem_android_lStar=\3;/'
fi
# the app's own R.java is checked in (ids fixed by res/values/public.xml): keep aapt's copy aside
app_r=$GEN/${app_pkg//.//}/R.java
if [ -f "$app_r" ]; then mkdir -p "$OUT"; mv "$app_r" "$OUT/app-R.java.generated"; fi

# the app's classes are built afresh each time: kapt must not take the factories javac compiled
# last time for ones that exist (javac's incremental pass deletes them again)
rm -rf "$T/classes/${app_pkg//.//}"

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_resource_apk=$OUT/resources.ap_
android_custom_package=$app_pkg
PROPS
echo "android-prepare: $(ls "$T"/aar/all/*.aar | wc -l) AARs, R for ${#pkgs[@]} library packages, $OUT/resources.ap_"
