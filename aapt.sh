#!/usr/bin/env bash
# Called by pom.xml (initialize): unpacks every AAR, puts its classes in target/classes, and has
# Debian's aapt make R for the app and its libraries and the resources apk Robolectric loads.
# Arguments: the runtime AARs, all AARs (both ':'-separated), the R source folder.
set -euo pipefail
shopt -s nullglob
runtime=$1 all=$2 rdir=$3
rm -rf target/classes target/aars "$rdir"
mkdir -p target/classes target/aars "$rdir"
for aar in ${all//:/ }; do
    dir=target/aars/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        unzip -qo "$jar" -d target/classes
    done
done
res=() pkgs=()
for aar in ${runtime//:/ }; do
    dir=target/aars/$(basename "$aar" .aar)
    [ -d "$dir/res" ] || continue
    res+=(-S "$dir/res")
    [ ! -s "$dir/R.txt" ] || pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
    # aapt1 can't read some aapt2-era syntax of these libraries.
    find "$dir/res" -name '*.xml' -exec perl -0pi -e '
        s/<id name=/<item type="id" name=/g;
        s/<attr format="[^"]*" (name="android:)/<attr $1/g;
        s/"\@id\//"\@+id\//g if $ARGV =~ m{/layout[^/]*/};' {} +
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" -A src/main/assets \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$rdir" -F target/resources.ap_
