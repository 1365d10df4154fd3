#!/bin/bash
# Run by Maven in generate-sources: unpacks the AARs that the dependency plugin copied into
# target/classes (test ones into target/test-classes), then builds the resource table
# (target/resources.ap_, read by Robolectric) and the libraries' R classes with Debian's aapt.
set -e
t=target
cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf $t/aapt $t/generated-sources/r
mkdir -p $t/aapt $t/generated-sources/r $t/classes $t/test-classes
res=() pkgs=(com.getcapacitor.android)
for a in $t/aar/*.aar $t/aar-test/*.aar; do
  d=$t/aapt/$(basename $a .aar)
  unzip -qo $a -d $d
  out=$t/classes
  [[ $a == $t/aar-test/* ]] && out=$t/test-classes
  for j in $d/classes.jar $d/libs/*.jar; do [ -f $j ] && unzip -qo $j -d $out; done
  [ -d $d/res ] || continue
  # aapt1 (API 29) reads neither <id name=…/> nor attributes newer than API 29
  [ -f $d/res/values/values.xml ] && sed -i -e 's/<id name=/<item type="id" name=/' -e '/"android:lStar"/d' $d/res/values/values.xml
  rm -rf $d/res/values-v31
  res+=(-S $d/res)
  [ -s $d/R.txt ] && pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml))
done
sed 's/ android:foregroundServiceType="[a-z]*"//' src/main/AndroidManifest.xml > $t/aapt/AndroidManifest.xml
aapt package -f -m --auto-add-overlay --non-constant-id -M $t/aapt/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res -S $cap/res "${res[@]}" \
  -A src/main/assets -A $cap/assets -J $t/generated-sources/r \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $t/resources.ap_
# The app's own R.java is committed with fixed ids; androidx.core reads the lStar index dropped above.
rm $t/generated-sources/r/app/calbetia/note/R.java
sed -i 's/\( *public static int ColorStateListItem_\)lStar\(=.*\)/&\n\1android_lStar\2/' $t/generated-sources/r/androidx/core/R.java
