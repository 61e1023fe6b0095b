#!/usr/bin/env bash
# Build step: puts the AARs' classes on the class path and makes R with Debian's aapt.
# The support AARs' classes go into target/classes (test AARs into target/test-classes); aapt makes the R classes of
# the app and of the libraries that read their own R, and target/resources.ap_, the resource apk Robolectric loads.
set -e
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/classes $T/test-classes $T/generated-sources/r $T/aar
res=(); pkgs=()
unpack() {  # $1: folder of AARs, $2: where their classes go
  for aar in $(find "$1" -name '*.aar' 2>/dev/null | sort); do
    d=$T/aar/$(basename "$aar" .aar)
    rm -rf "$d"; mkdir -p "$d"; unzip -qo "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$2" -x 'META-INF/*' >/dev/null 2>&1
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$2" -x 'META-INF/*' >/dev/null 2>&1; done
    if [ "$2" = "$T/classes" ] && [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
      res+=(-S "$d/res"); pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
  done
}
unpack $T/aars $T/classes
unpack $T/test-aars $T/test-classes
pkgs+=(com.b1.b2.b3)  # the ad SDK's R, which EuConsentLayout reads
extra=$(IFS=:; echo "${pkgs[*]}")
[ -d src/main/res ] || exit 0
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  ${extra:+--extra-packages "$extra"} $( [ -d src/main/assets ] && echo -A src/main/assets ) \
  -J $T/generated-sources/r -F $T/resources.ap_
