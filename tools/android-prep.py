#!/usr/bin/env python3
"""Android build steps Maven can't do: put every AAR's classes on the class paths and make the
resource table and R classes with Debian's aapt. Run by exec-maven-plugin in generate-sources:
android-prep.py <project dir> <target dir>."""
import glob, os, re, shutil, subprocess, sys, zipfile

base, target = sys.argv[1], sys.argv[2]
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'


def unpack_classes(aar_dir, classes):
    # classes.jar and libs/*.jar go into the output folder that kotlinc, javac and surefire read.
    for jar in [os.path.join(aar_dir, 'classes.jar')] + glob.glob(os.path.join(aar_dir, 'libs', '*.jar')):
        if os.path.exists(jar):
            with zipfile.ZipFile(jar) as z:
                z.extractall(classes)


def fix_resources(res):
    # aapt v1 rejects two aapt2 forms: <id name=.../> in values, and the API 31 android:lStar attr.
    for path in glob.glob(os.path.join(res, 'values*', '*.xml')):
        text = open(path, encoding='utf-8').read()
        fixed = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
        fixed = re.sub(r'\s*<attr name="android:lStar"\s*/>', '', fixed)
        if fixed != text:
            open(path, 'w', encoding='utf-8').write(fixed)


stamp = os.path.join(target, 'aar', '.unpacked')
aars = []
seen = set()
for scope, classes in (('main', 'classes'), ('test', 'test-classes')):
    for aar in sorted(glob.glob(os.path.join(target, 'aar', scope, '*.aar'))):
        name = os.path.basename(aar)[:-4]
        out = os.path.join(target, 'aar', 'unpacked', name)
        if name in seen:
            continue
        seen.add(name)
        aars.append(out)
        if not os.path.exists(stamp):
            shutil.rmtree(out, ignore_errors=True)
            with zipfile.ZipFile(aar) as z:
                z.extractall(out)
            fix_resources(os.path.join(out, 'res'))
            unpack_classes(out, os.path.join(target, classes))
open(stamp, 'w').close()

packages, res_dirs = [], []
for out in aars:
    manifest = open(os.path.join(out, 'AndroidManifest.xml'), encoding='utf-8').read()
    packages.append(re.search(r'package="([^"]+)"', manifest).group(1))
    if os.path.isdir(os.path.join(out, 'res')) and os.listdir(os.path.join(out, 'res')):
        res_dirs += ['-S', os.path.join(out, 'res')]

r_dir = os.path.join(target, 'generated-sources', 'r')
shutil.rmtree(r_dir, ignore_errors=True)
os.makedirs(r_dir)
manifest = os.path.join(base, 'src', 'main', 'AndroidManifest.xml')
apk = os.path.join(target, 'resources.ap_')
subprocess.run(['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', manifest,
                '-S', os.path.join(base, 'src', 'main', 'res'), *res_dirs, '-I', FRAMEWORK,
                '-J', r_dir, '-F', apk, '--extra-packages', ':'.join(sorted(set(packages)))], check=True)
# The committed R.java keeps the app's ids (public.xml makes aapt give the same ones).
os.remove(os.path.join(r_dir, 'com', 'prinorio', 'chat', 'R.java'))
# androidx.core reads the lStar index that aapt v1 could not make: it is that of the plain attr.
core_r = os.path.join(r_dir, 'androidx', 'core', 'R.java')
text = open(core_r, encoding='utf-8').read()
text = re.sub(r'(public static (?:final )?int ColorStateListItem_lStar\s*=\s*(\d+);)',
              r'\1\n        public static int ColorStateListItem_android_lStar = \2;', text, count=1)
open(core_r, 'w', encoding='utf-8').write(text)

config = os.path.join(target, 'test-classes', 'com', 'android', 'tools')
os.makedirs(config, exist_ok=True)
with open(os.path.join(config, 'test_config.properties'), 'w') as f:
    f.write(f'android_merged_manifest={manifest}\nandroid_resource_apk={apk}\n'
            'android_custom_package=com.prinorio.chat\n')
