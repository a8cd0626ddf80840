#!/usr/bin/env bash
# Run by Maven (generate-sources) after it copied the AARs into target/aar: unpacks each AAR, puts its
# classes on the class path and makes R and the resource apk with Debian's aapt.
set -euo pipefail
shopt -s nullglob
res=() packages=()
for kind in main test; do
  out=target/classes; [ "$kind" = test ] && out=target/test-classes
  mkdir -p "$out"
  for aar in target/aar/$kind/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -x META-INF/MANIFEST.MF -d "$out"
    done
    if [ "$kind" = main ] && [ -d "$dir/res" ]; then
      # aapt 1 wants <item type="id"> where newer AARs write <id>.
      find "$dir/res" -path '*/values*' -name '*.xml' \
        -exec sed -i 's|<id name="\([^"]*\)"[^/]*/>|<item type="id" name="\1"/>|g' {} +
      res+=(-S "$dir/res")
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
  done
done
mkdir -p target/generated-sources/r target/aapt
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J target/generated-sources/r -F target/aapt/resources.ap_
