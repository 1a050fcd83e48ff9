#!/usr/bin/env bash
# The Android resource step (Maven runs it at generate-sources): unpacks the AAR dependencies that
# maven-dependency-plugin copied to target/aars, puts their classes into target/classes, links the
# res of the app and of every AAR with Debian's aapt into one R class per package and the resource
# APK, and tells Robolectric where they are (com/android/tools/test_config.properties).
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
target=$base/target
framework=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$framework" ] || {
	echo "aapt and $framework are needed: apt-get install aapt android-framework-res" >&2; exit 1; }

rm -rf "$target/aar" "$target/generated-sources/r"
mkdir -p "$target/aar" "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"
res_dirs=(-S "$base/src/main/res")
packages=(com.valtetor.sudoku3)
for aar in "$target"/aars/*.aar; do
	dir=$target/aar/$(basename "$aar" .aar)
	unzip -q -o "$aar" -d "$dir"
	for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
		[ -f "$jar" ] || continue
		unzip -qq -o "$jar" -d "$target/classes" -x 'META-INF/*' 2>/dev/null || [ $? = 11 ]  # 11: nothing to leave out
	done
	if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
		res_dirs+=(-S "$dir/res")
	fi
	if [ -s "$dir/R.txt" ]; then
		packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
	fi
done

for package in "${packages[@]}"; do
	out=$target/generated-sources/r/${package//.//}
	mkdir -p "$out"
	extra=()
	[ "$package" = com.valtetor.sudoku3 ] && extra=(-F "$target/resources.ap_" -A "$base/src/main/assets")
	aapt package -f -m --auto-add-overlay --custom-package "$package" -J "$out" \
		-M "$base/src/main/AndroidManifest.xml" "${res_dirs[@]}" -I "$framework" "${extra[@]}" 2>&1 \
		| { grep -v "nothing matches overlay file" || true; }
done

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$base/src/main/assets
android_custom_package=com.valtetor.sudoku3
PROPS
