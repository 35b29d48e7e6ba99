#!/bin/sh
# Android resource step, run by the pom (antrun, generate-sources) in the project dir after
# dependency:copy-dependencies has put every AAR in target/aar/<scope>/. It
#  1. unzips each AAR to target/aar/<scope>/<name>/ and its classes into target/classes
#     (test-scope AARs, e.g. androidx.test:monitor from Robolectric, into target/test-classes);
#  2. compiles src/main/res + the AARs' res/ with aapt (v1) into target/resources.ap_ and writes R.java
#     (target/generated-sources/r) for the app package, app sub-packages that have their own R, and each AAR package;
#  3. points Robolectric at them: target/test-classes/com/android/tools/test_config.properties
#     (the manifest and the .ap_, which also carries src/main/assets).
set -eu
fw=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}  # aapt v1 cannot read android-all
for t in aapt unzip "$fw"; do command -v "$t" >/dev/null || [ -f "$t" ] ||
  { echo "aapt.sh: $t missing; run: apt-get install -y aapt android-framework-res unzip" >&2; exit 1; }; done
src=src/main/java r=target/generated-sources/r cfg=target/test-classes/com/android/tools
mkdir -p $r $cfg
pkg_of() { sed -n 's/.*[[:space:]]package="\([^"]*\)".*/\1/p' "$1" | head -n 1; }
app=$(pkg_of src/main/AndroidManifest.xml)

# The manifest aapt and Robolectric read (Robolectric takes targetSdk from this XML, not from the .ap_):
# src/main's, plus <uses-sdk> from build.gradle's values (pom: MIN_SDK/TARGET_SDK) unless it has one.
m=target/AndroidManifest.xml
if grep -q '<uses-sdk' src/main/AndroidManifest.xml; then cp src/main/AndroidManifest.xml $m
else sed "0,/<application/s//<uses-sdk android:minSdkVersion=\"${MIN_SDK:-16}\" android:targetSdkVersion=\"${TARGET_SDK:-28}\" \/>\n    &/" \
       src/main/AndroidManifest.xml > $m; fi

set -- -S src/main/res        # aapt args; the app's res first: it overrides the AARs'
# The viewpagerindicator apklib: its sources are compiled with the app (pom: target/apklib-src), its res with aapt.
for apk in $(find target/aar -name '*.apklib'); do
  d=${apk%.apklib}; rm -rf "$d" target/apklib-src && unzip -qo "$apk" -d "$d"
  mkdir -p target/apklib-src && cp -r "$d"/src/* target/apklib-src/
  # IcsLinearLayout narrows a method that LinearLayout made protected after the library was written
  sed -i 's/^\( *\)private boolean hasDividerBeforeChildAt/\1protected boolean hasDividerBeforeChildAt/' target/apklib-src/com/viewpagerindicator/IcsLinearLayout.java
  set -- "$@" -S "$d/res"; apklibs=$(pkg_of "$d/AndroidManifest.xml")
done
libs= seen=
for aar in $(find target/aar -name '*.aar' | sort); do
  d=${aar%.aar}
  case $aar in target/aar/test/*) cls=target/test-classes ;; *) cls=target/classes ;; esac
  rm -rf "$d" && unzip -qo "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$cls"; done
  [ $cls = target/classes ] || continue
  if [ -d "$d/res" ]; then    # skip a byte-identical res/ (jetified androidx twin of a support AAR): aapt rejects it
    h=$(cd "$d/res" && find . -type f -exec md5sum {} + | sort | md5sum | cut -c1-32)
    case "$seen" in *"$h"*) ;; *) seen="$seen $h"; set -- "$@" -S "$d/res" ;; esac
  fi
  [ -s "$d/R.txt" ] && libs="$libs pkg=$(pkg_of "$d/AndroidManifest.xml") $d/R.txt"   # its code uses <its package>.R
done
[ -d src/main/assets ] && set -- "$@" -A src/main/assets

# App packages with an R of their own: unqualified R.x.y in a file with no "import ....R;",
# or <app package>.sub.R named in an import or fully qualified.
sub="$(grep -rLZE --include='*.java' '^import [[:alnum:]_.]+\.R;' $src | xargs -0r grep -lE '(^|[^.[:alnum:]_])R\.[a-z]+\.' \
        | xargs -r sed -n 's/^package \([[:alnum:]_.]*\);.*/\1/p')
$(grep -rhoE '([[:alnum:]_]+\.)+R\b' $src | sed 's/\.R$//' | grep "^$app\." || true)"
sub=$(printf '%s\n' $sub ${apklibs:-} | grep -vxF -e "$app" -e '' | sort -u | paste -sd: -)

aapt package -f -m --auto-add-overlay -M $m -I "$fw" -F target/resources.ap_ \
  -J $r --output-text-symbols target ${sub:+--extra-packages "$sub"} "$@"
find $r -name R.java -exec sed -i '/^ *\/\*\*/,/\*\/ *$/d' {} +     # aapt's javadoc is ~80% of R.java

# Each AAR package's R: the symbols of its R.txt with the app's final values (target/R.txt), as AGP does;
# far smaller than aapt's --extra-packages, which copies the whole table into every package.
awk -v out=$r '
  NR == FNR { v[$2 " " $3] = $0; next }
  ($2 " " $3) in v && !((pkg, $2, $3) in done) {
    done[pkg, $2, $3]; line = v[$2 " " $3]; split(line, f, " ")
    body[pkg, $2] = body[pkg, $2] "        public static final " f[1] " " $3 " = " \
      (f[1] == "int[]" ? substr(line, index(line, "{")) : f[4]) ";\n"
    types[pkg, $2]; pkgs[pkg]
  }
  END {
    for (p in pkgs) {
      dir = out "/" p; gsub(/\./, "/", dir); system("mkdir -p " dir); file = dir "/R.java"
      printf "package %s;\n\npublic final class R {\n", p > file
      for (pt in types) { split(pt, a, SUBSEP); if (a[1] == p) printf "    public static final class %s {\n%s    }\n", a[2], body[pt] > file }
      print "}" > file; close(file)
    }
  }' target/R.txt $libs

cat > $cfg/test_config.properties <<PROPS
android_merged_manifest=$PWD/$m
android_resource_apk=$PWD/target/resources.ap_
PROPS
