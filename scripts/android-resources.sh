#!/usr/bin/env bash
# generate-sources step: unpacks the AndroidX/Google AARs onto the class paths, merges their
# resources with src/main/res through aapt (ids pinned from the hand-kept R.java), and writes
# Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/classes $T/test-classes $T/aar/res $T/generated-sources/r $T/aapt $T/generated-res/values

unpack() { # $1 aar, $2 class output dir
  local name dir
  name=$(basename "$1" .aar); dir=$T/aar/x/$name
  [ -f "$dir/.done" ] && return 0
  rm -rf "$dir"; mkdir -p "$dir"; unzip -q -o "$1" -d "$dir"
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' -d "$2"
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    cp -r "$dir/res" "$T/aar/res/$name"
    # aapt v1 knows neither aapt2's <id name="x"/> nor android:lStar (API 31).
    find "$T/aar/res/$name" -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#\s*android:lStar="[^"]*"##g' -e '/<item name="android:lStar">/d' -e '/<attr name="android:lStar"\/>/d' {} +
  fi
  touch "$dir/.done"
}

for aar in $T/aar/main/*.aar; do unpack "$aar" $T/classes; done
for aar in $T/aar/all/*.aar; do
  [ -f "$T/aar/main/$(basename "$aar")" ] || unpack "$aar" $T/test-classes
done

# Pin the ids R.java gives: R.java stays the one source of them.
python3 - src/main/java/com/qualetix/totp/R.java $T/generated-res/values/public.xml <<'PY'
import re, sys
src = open(sys.argv[1]).read()
out = ['<?xml version="1.0" encoding="utf-8"?>', '<resources>']
for kind, body in re.findall(r'class (\w+) \{(.*?)\n    \}', src, re.S):
    for name, value in re.findall(r'int (\w+) = (\d+);', body):
        if kind == 'style':
            name = name.replace('_', '.')
        out.append(f'    <public type="{kind}" name="{name}" id="0x{int(value):08x}"/>')
open(sys.argv[2], 'w').write('\n'.join(out + ['</resources>', '']))
PY

res_args=(-S src/main/res -S $T/generated-res)
packages=()
for dir in $T/aar/x/*/; do
  name=$(basename "$dir")
  [ -d "$T/aar/res/$name" ] && res_args+=(-S "$T/aar/res/$name")
  if [ -s "$dir/R.txt" ] && [ -f "$T/aar/main/$name.aar" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

rm -rf $T/generated-sources/r/*
aapt package -f --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res_args[@]}" \
  --min-sdk-version 26 --target-sdk-version 35 --custom-package aapt.unused \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -m -J $T/generated-sources/r -F $T/aapt/resources.ap_ --output-text-symbols $T/aapt
rm -rf $T/generated-sources/r/aapt

mkdir -p $T/test-classes/com/android/tools src/main/assets
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/aapt/resources.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.qualetix.totp
PROPS
