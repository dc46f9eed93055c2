#!/usr/bin/env bash
# Stand-in for the Android SDK, which is not served here. Builds stubs/out/android-sdk once from
# served parts and prints its path: platforms/android-33/android.jar (Robolectric's android-all 13
# classes plus Debian's framework-res.apk), build-tools/30.0.3 placeholders with a real
# core-lambda-stubs.jar (the running JDK's java.base java/** classes) and an aapt2 wrapper around
# Debian's aapt2 2.19 that drops the one flag it lacks.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
sdk="$here/out/android-sdk"
if [ ! -f "$sdk/.done" ]; then
  rm -rf "$sdk"
  work="$here/out/sdk-work"
  rm -rf "$work" && mkdir -p "$work/jar" "$work/boot" "$sdk/platforms/android-33" "$sdk/build-tools/30.0.3"
  mvn -q dependency:copy -Dartifact=org.robolectric:android-all:13-robolectric-9030017 -DoutputDirectory="$work" >&2
  (cd "$work/jar" && unzip -qo ../android-all-13-robolectric-9030017.jar -x 'META-INF/*' 'raw-res/*' 'res/*' resources.arsc AndroidManifest.xml \
    && unzip -qo /usr/share/android-framework-res/framework-res.apk \
    && jar --create --file "$sdk/platforms/android-33/android.jar" --no-manifest .)
  printf '%s\n' 'Pkg.Desc=Android SDK Platform 33' 'Pkg.Revision=2' 'AndroidVersion.ApiLevel=33' \
    'Platform.Version=13' 'Layoutlib.Api=15' 'Layoutlib.Revision=1' 'Platform.MinToolsRev=22' \
    > "$sdk/platforms/android-33/source.properties"
  printf '%s\n' 'ro.build.version.sdk=33' 'ro.build.version.release=13' 'ro.build.version.codename=REL' \
    > "$sdk/platforms/android-33/build.prop"
  bt="$sdk/build-tools/30.0.3"
  echo 'Pkg.Revision=30.0.3' > "$bt/source.properties"
  mkdir -p "$bt/lib" "$bt/renderscript/include" "$bt/renderscript/clang-include"
  for f in aapt aidl llvm-rs-cc dexdump bcc_compat zipalign split-select lld arm-linux-androideabi-ld \
      aarch64-linux-android-ld i686-linux-android-ld x86_64-linux-android-ld mipsel-linux-android-ld \
      lib/dx.jar lib/d8.jar; do
    touch "$bt/$f"
  done
  jimage extract --include 'regex:/java.base/java/.*' --dir "$work/boot" "$(dirname "$(dirname "$(readlink -f "$(command -v java)")")")/lib/modules"
  (cd "$work/boot/java.base" && jar --create --file "$bt/core-lambda-stubs.jar" --no-manifest java)
  cat > "$sdk/build-tools/30.0.3/aapt2" <<'WRAP'
#!/usr/bin/env bash
# aapt2 wrapper: Debian's aapt2 2.19 lacks --no-proguard-location-reference; drop it from the
# arguments and, in daemon mode, from the lines of standard input.
args=()
for a in "$@"; do [ "$a" = "--no-proguard-location-reference" ] || args+=("$a"); done
if [ "${1:-}" = "m" ] || [ "${1:-}" = "daemon" ]; then
  grep --line-buffered -vx -- '--no-proguard-location-reference' | /usr/bin/aapt2 "${args[@]}"
else
  exec /usr/bin/aapt2 "${args[@]}"
fi
WRAP
  chmod +x "$sdk/build-tools/30.0.3/aapt2"
  rm -rf "$work"
  touch "$sdk/.done"
fi
echo "$sdk"
