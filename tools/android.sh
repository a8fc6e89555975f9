#!/usr/bin/env bash
# Build step run by Maven (initialize): Maven puts no AAR on a class path, so this unpacks the AARs
# that maven-dependency-plugin copied to target/aars into the class folders, then links the app's
# resources with Debian's aapt into target/app-resources.ap_ and R.java.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
mkdir -p $t/classes $t/test-classes $t/aar $t/generated-sources/r
res=() pkgs=()
for scope in main test; do
  out=$t/classes; [ $scope = test ] && out=$t/test-classes
  for aar in $t/aars/$scope/*.aar; do
    name=$(basename "$aar" .aar)
    if [ $scope = test ] && [ -e $t/aars/main/$name.aar ]; then continue; fi
    d=$t/aar/$name
    if [ ! -d $d ]; then mkdir -p $d && unzip -q -o "$aar" -d $d; fi
    for jar in $d/classes.jar $d/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -q -o "$jar" -d $out; fi
    done
    if [ $scope = main ]; then
      if [ -d $d/res ]; then res+=(-S $d/res); fi
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)")
    fi
  done
done
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J $t/generated-sources/r -F $t/app-resources.ap_
