# Links the resources with aapt2, compiles R and unpacks the AARs' classes.
set -e
t=$PWD/target
mkdir -p $t/x $t/flat $t/gen $t/classes $t/test-classes/com/android/tools
p= r=
for a in $t/aar/*.aar; do
  d=$t/x/$(basename $a .aar)
  unzip -qo $a -d $d
  unzip -qo $d/classes.jar -d $t/classes
  [ -d $d/res ] && aapt2 compile --dir $d/res -o $t/flat/$(basename $d).zip && r="$r -R $t/flat/$(basename $d).zip"
  p=$p:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
done
aapt2 compile --dir src/main/res -o $t/app.zip
aapt2 link -o $t/app.ap_ -I /usr/share/android-framework-res/framework-res.apk --manifest src/main/AndroidManifest.xml \
  --java $t/gen --auto-add-overlay --extra-packages ${p#:} $r $t/app.zip
javac -nowarn -d $t/classes $(find $t/gen -name R.java)
printf "android_resource_apk=$t/app.ap_\nandroid_merged_manifest=$PWD/src/main/AndroidManifest.xml\nandroid_custom_package=com.lanlavel.goodvoicerecorder\n" \
  > $t/test-classes/com/android/tools/test_config.properties
