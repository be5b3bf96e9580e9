#!/bin/bash
# Unpacks the androidx AARs that the dependency plugin copied, puts their classes in target/classes and runs
# Debian's aapt: the app's R, the R of every library package and the resource apk for Robolectric.
set -e
T=${1:-target}
B=$(cd "$(dirname "$0")" && pwd)
FW=/usr/share/android-framework-res/framework-res.apk
res=(-S "$B/src/main/res")
pkgs=()
for a in "$T"/aars/*/*.aar; do
	d=$(dirname "$a")/x
	if [ ! -d "$d" ]; then
		unzip -qo "$a" -d "$d"
		[ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$T/classes" -x 'META-INF/*'
		[ -d "$d/res" ] && find "$d/res" -name '*.xml' -exec sed -i -E \
			-e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
			-e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' {} +
	fi
	[ -d "$d/res" ] && res+=(-S "$d/res")
	p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
	[ -n "$p" ] && pkgs+=("$p")
done
mkdir -p "$T/generated-sources/r" "$T/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay -M "$B/src/main/AndroidManifest.xml" "${res[@]}" -I "$FW" \
	-J "$T/generated-sources/r" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<END
android_resource_apk=$T/resources.ap_
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_custom_package=ru.valsatro.dchess
END
