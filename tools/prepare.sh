#!/usr/bin/env bash
# Prepare step, run before mvn (see README): puts every artifact of dependencies.lock into the
# local Maven repository as a plain jar (AARs unpacked), writes the two flat POMs the pom.xml
# depends on, and runs aapt v1 for the resources apk and the library R classes.
set -euo pipefail
cd "$(dirname "$0")/.."
REPO=${MAVEN_REPO:-$HOME/.m2/repository}
OUT=target/prepare GEN=target/generated-sources/r APK=target/resources.apk
mkdir -p "$OUT"
mapfile -t LOCK < <(grep -v '^\s*\(#\|$\)' dependencies.lock)

dir() { echo "$REPO/${1//.//}/$2/$3"; }  # group artifact version -> folder in the local repo

dep() { # group artifact version [type]
  echo "<dependency><groupId>$1</groupId><artifactId>$2</artifactId><version>$3</version>${4:+<type>$4</type>}"
  echo "  <exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
}

pom() { # artifactId, then the dependency lines
  local a=$1; shift
  printf '<project><modelVersion>4.0.0</modelVersion><groupId>ru.norlatra.build</groupId>\n'
  printf '<artifactId>%s</artifactId><version>1</version><packaging>pom</packaging>\n<dependencies>\n%s\n</dependencies></project>\n' "$a" "$*"
}

# 1. one batched download of the whole lock (skipped when every file is there)
missing=() deps=()
for l in "${LOCK[@]}"; do
  IFS=: read -r g a v t s <<<"$l"
  deps+=("$(dep "$g" "$a" "$v" "$t")")
  [ -f "$(dir "$g" "$a" "$v")/$a-$v.$t" ] || missing+=("$l")
done
if [ ${#missing[@]} -gt 0 ]; then
  echo "prepare: downloading ${#missing[@]} locked artifacts"
  pom fetch "${deps[*]}" > "$OUT/fetch-pom.xml"
  mvn -B -q -Dstyle.color=never -f "$OUT/fetch-pom.xml" org.apache.maven.plugins:maven-dependency-plugin:3.8.1:resolve
fi

# 2. each AAR: classes.jar (+ libs/*.jar) becomes the artifact's .jar; its res and package are kept
rm -rf "$OUT/res"; mkdir -p "$OUT/res"
pkgs=() resdirs=() main=() test=()
for l in "${LOCK[@]}"; do
  IFS=: read -r g a v t s <<<"$l"
  d=$(dir "$g" "$a" "$v")
  if [ "$s" = main ]; then main+=("$(dep "$g" "$a" "$v")"); else test+=("$(dep "$g" "$a" "$v")"); fi
  [ "$t" = aar ] || continue
  u="$OUT/aar/$g.$a"
  if [ ! -d "$u" ]; then
    mkdir -p "$u/classes"; unzip -qo "$d/$a-$v.aar" -d "$u"
    for j in "$u"/classes.jar "$u"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$u/classes"; done
    rm -f "$u/classes/META-INF/MANIFEST.MF"
  fi
  [ "$d/$a-$v.jar" -nt "$d/$a-$v.aar" ] || jar --create --file "$d/$a-$v.jar" -C "$u/classes" .
  [ -s "$u/R.txt" ] || continue  # the library's code uses an R class of its package
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$u/AndroidManifest.xml" | head -1)")
  if [ -d "$u/res" ]; then cp -r "$u/res" "$OUT/res/$g.$a"; resdirs+=(-S "$OUT/res/$g.$a"); fi
done

# 3. the two flat POMs that pom.xml depends on
flat() { local p="$REPO/ru/norlatra/build/$1/1"; mkdir -p "$p"; pom "$@" > "$p/$1-1.pom"; }
flat android-main "${main[*]}"
flat android-test "${test[*]}"

# 4. aapt v1 over the app's and the libraries' resources, with the two fixes for aapt2-era res:
#    <id name="x"/> -> <item type="id" name="x"/>; android:lStar (API 31) -> a local attr android_lStar
grep -rlE '<id name=|android:lStar' "$OUT/res" | xargs -r sed -i -E \
  -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
  -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g'
rm -rf "$GEN"; mkdir -p "$GEN"
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml -A src/main/assets -S src/main/res "${resdirs[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$GEN" -F "$APK"

# 5. the hand-written R.java stays: each of its ids must equal aapt's, then aapt's app R is dropped
ids() { # "class.name decimal-id" for each int of an R.java
  sed -nE 's/.*class ([a-z]+) .*/class \1/p; s/.*static int ([A-Za-z0-9_]+) *= *([0-9a-fx]+);.*/\1 \2/p' "$1" |
    while read -r n v; do if [ "$n" = class ]; then c=$v; else echo "$c.$n $((v))"; fi; done | sort
}
hand=$(ids src/main/java/ru/norlatra/android/R.java)
gen=$(ids "$GEN/ru/norlatra/android/R.java")
if bad=$(comm -23 <(echo "$hand") <(echo "$gen")) && [ -n "$bad" ]; then
  echo "prepare: R.java ids that aapt gave otherwise (fix res/values/public.xml):" >&2; echo "$bad" >&2; exit 1
fi
rm -r "$GEN/ru"
echo "prepare: $APK, R classes for ${#pkgs[@]} libraries in $GEN, $(echo "$hand" | wc -l) R.java ids checked"
