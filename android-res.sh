#!/bin/sh
# Called by Maven (exec-maven-plugin, phase generate-sources) after
# maven-dependency-plugin has copied the AARs to target/aars/{main,test}.
# 1. unzips each AAR's classes.jar (+ libs/*.jar) into target/classes
#    (target/test-classes for test-scope AARs), so javac and surefire see them;
# 2. runs Debian's aapt once over src/main/res plus every AAR's res/, writing
#    R.java for the SDK and for every AAR package to target/generated-sources/r
#    and the compiled resources to target/resources.ap_ (read by Robolectric).
set -eu
cd "$(dirname "$0")"
T=target
# copy-dependencies never removes old files: drop the copies after use so that
# a changed or removed dependency does not leave a stale AAR behind.
trap 'rm -rf $T/aars' EXIT
rm -rf $T/aar $T/generated-sources/r
mkdir -p $T/aar $T/classes $T/test-classes $T/generated-sources/r
RES="-S src/main/res"
PKGS=""
for scope in main test; do
  if [ $scope = main ]; then dest=$T/classes; else dest=$T/test-classes; fi
  for aar in $T/aars/$scope/*.aar; do
    [ -e "$aar" ] || continue
    d=$T/aar/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -e "$jar" ]; then unzip -q -o "$jar" -d "$dest"; fi
    done
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      # aapt2-only syntax that aapt (v1) rejects: <id name="x"/> -> <item type="id" name="x"/>
      find "$d/res" -path '*/values*/*.xml' -exec sed -i 's#<id \(name="[^"]*"\) */>#<item type="id" \1/>#g' {} +
      RES="$RES -S $d/res"
    fi
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
    # an R class is only needed for AARs whose R.txt lists resources
    if [ -n "$pkg" ] && { [ -s "$d/R.txt" ] || [ ! -e "$d/R.txt" ]; }; then PKGS="$PKGS:$pkg"; fi
  done
done
# shellcheck disable=SC2086
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml $RES \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "${PKGS#:}" \
  -J $T/generated-sources/r -F $T/resources.ap_
