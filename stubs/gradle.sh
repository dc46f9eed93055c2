#!/usr/bin/env bash
# Stand-in for a Gradle 7.6 distribution, which cannot be downloaded here: this script assembles the
# REAL Gradle 7.6 from Maven Central artifacts (the gradle-api jar holds Gradle's whole
# implementation) into stubs/out/gradle-7.6 once, then runs it with the given arguments.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
home="$here/out/gradle-7.6"
if [ ! -f "$home/.done" ]; then
  rm -rf "$home" "$here/out/gradle-work"
  work="$here/out/gradle-work"
  mkdir -p "$work/jars" "$work/merged" "$home/lib/plugins"
  groovy="groovy groovy-ant groovy-json groovy-xml groovy-templates groovy-nio groovy-datetime groovy-dateutil"
  for a in dev.gradleplugins:gradle-api:7.6 $(for g in $groovy; do echo org.codehaus.groovy:$g:3.0.13; done) \
      org.jetbrains.kotlin:kotlin-stdlib:1.7.10 org.jetbrains.kotlin:kotlin-stdlib-jdk7:1.7.10 \
      org.jetbrains.kotlin:kotlin-stdlib-jdk8:1.7.10 org.jetbrains.kotlin:kotlin-reflect:1.7.10; do
    mvn -q dependency:copy -Dartifact="$a" -DoutputDirectory="$work/jars" -Dmdep.overWriteReleases=true
  done
  (cd "$work/merged" && unzip -qo ../jars/gradle-api-7.6.jar)
  for j in $(for g in $groovy; do echo $g-3.0.13; done) kotlin-stdlib-1.7.10 kotlin-stdlib-jdk7-1.7.10 kotlin-stdlib-jdk8-1.7.10 kotlin-reflect-1.7.10; do
    (cd "$work/merged" && unzip -qo "../jars/$j.jar" -x 'META-INF/*')
  done
  (cd "$work/merged" && unzip -qo ../jars/groovy-3.0.13.jar 'META-INF/dgminfo' 'META-INF/groovy*' \
    && unzip -qo ../jars/kotlin-reflect-1.7.10.jar 'META-INF/services/*')
  (cd "$work/merged" && rm -f META-INF/*.SF META-INF/*.RSA META-INF/*.DSA && jar --create --file "$work/gradle-all.jar" --no-manifest .)
  first=""
  for name in $( (cd "$work/merged" && ls *-classpath.properties | sed 's/-classpath.properties$/-7.6.jar/';
                  cat *-classpath.properties | sed -n 's/^runtime=//p' | tr ',' '\n') | sort -u); do
    [ -n "$name" ] || continue
    if [ -z "$first" ]; then mv "$work/gradle-all.jar" "$home/lib/$name"; first="$home/lib/$name"
    else ln "$first" "$home/lib/$name"; fi
  done
  rm -rf "$work"
  touch "$home/.done"
fi
sdk=$("$here/android-sdk.sh")
export ANDROID_HOME="$sdk"
exec java -cp "$home/lib/gradle-launcher-7.6.jar" org.gradle.launcher.GradleMain --no-daemon "-Pandroid.aapt2FromMavenOverride=$sdk/build-tools/30.0.3/aapt2" "$@"
