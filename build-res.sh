#!/usr/bin/env bash
# Called by Maven (antrun, generate-sources): build-res.sh BASEDIR TARGETDIR FRAMEWORK_APK
#  1. unpacks the AARs that maven-dependency-plugin copied to TARGET/aar/{main,test}
#     and puts their classes.jar (and libs/*.jar) contents into TARGET/classes or TARGET/test-classes;
#  2. runs aapt (Debian's aapt 1) over the app's res/ and the AARs' res/ to build TARGET/resources.apk
#     and the libraries' R classes (non-final ids) in TARGET/generated-sources/r (main libraries)
#     and TARGET/generated-test-sources/r (androidx.test libraries); the app's own R.java is the
#     committed one: the generated copy is only compared with it, then deleted;
#  3. writes a manifest for Robolectric (the app's + androidx.activity.ComponentActivity) and
#     com/android/tools/test_config.properties, which Robolectric 4.18 reads from the test class path.
# Needs Debian's aapt and framework-res.apk (apt-get install -y aapt android-framework-res) and unzip.
set -euo pipefail
base=$1 target=$2 framework=$3
app_pkg=tr.com.aldalia.radarwash
command -v aapt >/dev/null || { echo "build-res.sh: aapt missing: apt-get install -y aapt" >&2; exit 1; }
[ -f "$framework" ] || { echo "build-res.sh: framework jar/apk missing: $framework" >&2; exit 1; }

aar=$target/aar
res=$target/aar-res          # sanitised copies of the AARs' res/ folders
gen=$target/generated-sources/r
gen_test=$target/generated-test-sources/r
mkdir -p "$target/classes" "$target/test-classes"

# 1. Unpack each AAR once (a stamp per AAR), and its classes into the class path folders.
pkgs=() test_pkgs=() res_args=()
for scope in main test; do
  out=$target/classes; [ $scope = test ] && out=$target/test-classes
  for f in "$aar/$scope"/*.aar; do
    [ -e "$f" ] || continue
    name=$(basename "$f" .aar)
    d=$aar/x/$scope/$name
    if [ ! -e "$d.stamp" ] || [ "$f" -nt "$d.stamp" ]; then
      rm -rf "$d" "$res/$name"; mkdir -p "$d"
      unzip -q -o "$f" -d "$d"
      for j in "$d/classes.jar" "$d"/libs/*.jar; do
        [ -f "$j" ] && unzip -q -o "$j" -d "$out" -x 'META-INF/MANIFEST.MF'
      done
      if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        mkdir -p "$res"; cp -r "$d/res" "$res/$name"
        # aapt 1 does not know aapt 2's <id name="x"/> shorthand
        find "$res/$name" -path '*/values*' -name '*.xml' -exec \
          sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
        # Debian's framework-res.apk (aapt's -I) predates android:lStar (API 31): drop that attr reference
        find "$res/$name" -path '*/values*' -name '*.xml' -exec sed -i '/<attr name="android:lStar"[^>]*\/>/d' {} +
      fi
      touch "$d.stamp"
    fi
    [ -d "$res/$name" ] && res_args+=(-S "$res/$name")
    # a library gets an R class when its R.txt names any resource
    if [ -s "$d/R.txt" ]; then
      p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
      if [ $scope = main ]; then pkgs+=("$p"); else test_pkgs+=("$p"); fi
    fi
  done
done

# 2. The manifest Robolectric reads: the app's, plus the ComponentActivity that
#    createComposeRule() launches (what ui-test-manifest adds in a Gradle build).
manifest=$target/robolectric/AndroidManifest.xml
mkdir -p "$(dirname "$manifest")"
sed 's#</application>#    <activity android:name="androidx.activity.ComponentActivity" android:exported="true"/>\n    </application>#' \
  "$base/src/main/AndroidManifest.xml" > "$manifest"

# 3. aapt: the app's res/ first (it wins over the libraries), then every library res/.
rm -rf "$gen" "$gen_test"; mkdir -p "$gen" "$gen_test"
extra=$(IFS=:; echo "${pkgs[*]}${test_pkgs[*]:+:${test_pkgs[*]}}")
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$manifest" \
  -S "$base/src/main/res" "${res_args[@]}" \
  $( [ -d "$base/src/main/assets" ] && echo -A "$base/src/main/assets" ) \
  -I "$framework" \
  --extra-packages "$extra" \
  -J "$gen" -F "$target/resources.apk"

# The app's R: keep the committed one, but check that aapt gave every committed id the same value.
app_r=$gen/${app_pkg//.//}/R.java
committed=$base/src/main/java/${app_pkg//.//}/R.java
bad=0
while read -r cls field value; do
  got=$(awk -v c="$cls" -v f="$field" '
    /public static final class/ { cur=$5 }
    cur==c && $0 ~ "public static int "f"=" { sub(/.*=/,""); sub(/;.*/,""); print; exit }' "$app_r")
  if [ "$(printf '%d' "$got" 2>/dev/null || echo x)" != "$(printf '%d' "$value")" ]; then
    echo "build-res.sh: R.$cls.$field is $value in R.java but aapt gave '${got}'" >&2; bad=1
  fi
done < <(awk '/public static final class/ { cls=$5 }
              /static (final )?int [A-Za-z0-9_]+ *=/ { sub(/.*int /,""); gsub(/[=;]/," "); print cls, $1, $2 }' "$committed")
[ $bad = 0 ] || { echo "build-res.sh: pin the ids in src/main/res/values/public.xml" >&2; exit 1; }
rm -f "$app_r"
for p in "${test_pkgs[@]}"; do
  rel=${p//.//}; mkdir -p "$gen_test/$rel"; mv "$gen/$rel/R.java" "$gen_test/$rel/R.java"
done

# 4. Robolectric (4.x) reads this file from the test class path.
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$manifest
android_resource_apk=$target/resources.apk
android_custom_package=$app_pkg
EOF
