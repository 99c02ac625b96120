#!/usr/bin/env bash
# Unpacks the support-library AARs that Maven copied to target/aar (their classes onto the class
# path, their res/ to aapt), then has aapt write R.java and the resource apk Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")"
T=target
res=(-S src/main/res)
packages=()
rm -rf "$T/aar-x"
for scope in main test; do
  classes=$T/classes
  [ "$scope" = test ] && classes=$T/test-classes
  mkdir -p "$classes"
  while IFS= read -r aar; do
    rel=${aar#"$T/aar/$scope/"}
    dir=$T/aar-x/$scope/${rel//\//_}
    mkdir -p "$dir"
    unzip -oq "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -oq "$jar" -d "$classes"
    done
    [ "$scope" = main ] || continue
    [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  done < <(find "$T/aar/$scope" -name '*.aar' 2>/dev/null | sort)
done

mkdir -p "$T/generated-sources/r"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$T/generated-sources/r" -F "$T/resources.ap_" --extra-packages "$extra"

config=$T/test-classes/com/android/tools
mkdir -p "$config"
cat > "$config/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
EOF
