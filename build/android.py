#!/usr/bin/env python3
"""Android part of the Maven build (generate-sources), run by exec-maven-plugin from the root.

Unpacks the AARs that maven-dependency-plugin copied to target/aars, puts their classes on the
class path (target/classes), rewrites their res/ into a form Debian's aapt (API 29) links, and
runs aapt over src/main/res and every AAR's res: R.java for the project's packages and the AARs'
packages, target/resources.ap_, and the test_config.properties that Robolectric reads.
Resources made public after API 29 that the AARs use come from a small second framework apk
(package "android", real ids taken from android-all's android.R), built here with aapt -x.
"""
import glob, os, re, shutil, subprocess, sys, zipfile

ROOT = os.getcwd()
TARGET = os.path.join(ROOT, 'target')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
MANIFEST = os.path.join(ROOT, 'src/main/AndroidManifest.xml')
PACKAGES = ['com.aliyun.aliinteraction.uikit', 'com.aliyun.auipusherkit', 'com.aliyun.auibeauty',
            'com.aliyun.auilinkmickit', 'com.melranix.queen.menu']
ANDROID_ALL = glob.glob(os.path.expanduser(os.environ.get('ANDROID_ALL', '~/.m2/repository'))
                        + '/org/robolectric/android-all/15-robolectric-14663667-2/*.jar')


def unpack(aar):
    """Returns the folder of one AAR, unpacked once, its classes.jar unpacked into target/classes."""
    out = os.path.join(TARGET, 'aar', os.path.basename(aar)[:-4])
    if not os.path.isdir(out):
        with zipfile.ZipFile(aar) as z:
            z.extractall(out)
        jar = os.path.join(out, 'classes.jar')
        if os.path.isfile(jar):
            with zipfile.ZipFile(jar) as z:
                z.extractall(os.path.join(TARGET, 'classes'))
        fix_res(os.path.join(out, 'res'))
    return out


def fix_res(res):
    """The rewrites that this aapt needs (BUILD-FACTS.md)."""
    if not os.path.isdir(res):
        return
    macros = {}
    files = sorted(glob.glob(res + '/*/*.xml'))
    for path in files:
        text = open(path, encoding='utf-8').read()
        for name, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', text):
            macros[name] = value.strip()
    for path in files:
        text = open(path, encoding='utf-8').read()
        new = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', '', text)
        new = re.sub(r'@macro/([\w.]+)', lambda m: macros[m.group(1)], new)
        new = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', new)
        new = re.sub(r'<id name="([^"]+)"\s*>\s*</id>', r'<item type="id" name="\1"/>', new)
        new = re.sub(r'(<attr name="android:\w+")\s+format="[^"]*"', r'\1', new)
        new = re.sub(r'<attr format="[^"]*" (name="android:\w+")', r'<attr \1', new)
        new = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item type="dimen" name="\1">\2</item>', new)
        if '/layout' in path:
            new = new.replace('"@id/', '"@+id/')
        if new != text:
            open(path, 'w', encoding='utf-8').write(new)


def public_names():
    """Names of the resources public in API 29's framework."""
    out = subprocess.run(['aapt', 'dump', 'resources', FRAMEWORK], capture_output=True, text=True).stdout
    return set(re.findall(r'spec resource 0x[0-9a-f]+ android:(\w+/[\w.]+): flags=0x4', out))


def newer_framework(res_dirs):
    """Builds target/android-newer.apk holding the newer public resources the AARs name."""
    used = set()
    for res in res_dirs:
        for path in glob.glob(res + '/*/*.xml'):
            text = open(path, encoding='utf-8').read()
            used.update('attr/' + n for n in re.findall(r'android:(\w+)="', text))
            used.update('attr/' + n for n in re.findall(r'<attr name="android:(\w+)"', text))
            used.update('attr/' + n for n in re.findall(r'<item name="android:(\w+)"', text))
            used.update(t + '/' + n for t, n in re.findall(r'@android:(\w+)/([\w.]+)', text))
            used.update('attr/' + n for n in re.findall(r'\?android:(?:attr/)?(\w+)', text))
    missing = used - public_names()
    ids = {}
    for kind in sorted({m.split('/')[0] for m in missing}):
        out = subprocess.run(['javap', '-constants', '-cp', ANDROID_ALL[0], 'android.R$' + kind],
                             capture_output=True, text=True).stdout
        for name, value in re.findall(r'int (\w+) = (-?\d+);', out):
            ids[kind + '/' + name] = int(value) & 0xffffffff
    values, public = [], []
    for key in sorted(missing):
        kind, name = key.split('/')
        rid = ids.get(kind + '/' + name.replace('.', '_'))
        if rid is None or (rid >> 16) & 0xff > 0x20:  # not public in android.R, or a staged id
            continue
        if kind == 'attr':
            values.append('<attr name="%s" format="float|reference|color|dimension|boolean|integer|string|enum|flags" />' % name)
        elif kind == 'style':
            values.append('<style name="%s" parent="" />' % name)
        elif kind == 'color':
            values.append('<color name="%s">#ff000000</color>' % name)
        else:
            values.append('<item type="%s" name="%s">0</item>' % (kind, name))
        public.append('<public type="%s" name="%s" id="0x%08x" />' % (kind, name, rid))
    base = os.path.join(TARGET, 'android-newer')
    shutil.rmtree(base, ignore_errors=True)
    os.makedirs(base + '/res/values')
    open(base + '/res/values/values.xml', 'w').write('<resources>\n%s\n</resources>\n' % '\n'.join(values))
    open(base + '/res/values/public.xml', 'w').write('<resources>\n%s\n</resources>\n' % '\n'.join(public))
    open(base + '/AndroidManifest.xml', 'w').write(
        '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android" />\n')
    apk = os.path.join(TARGET, 'android-newer.apk')
    subprocess.run(['aapt', 'package', '-f', '-x', '-M', base + '/AndroidManifest.xml', '-S', base + '/res',
                    '-F', apk], check=True, capture_output=True)
    return apk


def main():
    aars = [unpack(a) for a in sorted(glob.glob(os.path.join(TARGET, 'aars', '*.aar')))]
    res_dirs, packages = [], list(PACKAGES)
    for out in aars:
        res = os.path.join(out, 'res')
        if os.path.isdir(res) and os.listdir(res):
            res_dirs.append(res)
            manifest = open(os.path.join(out, 'AndroidManifest.xml'), encoding='utf-8').read()
            packages.append(re.search(r'package="([^"]+)"', manifest).group(1))
    gen = os.path.join(TARGET, 'generated-sources', 'r')
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    command = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', MANIFEST, '-I', FRAMEWORK,
               '-I', newer_framework(res_dirs), '-S', os.path.join(ROOT, 'src/main/res')]
    for res in res_dirs:
        command += ['-S', res]
    assets = os.path.join(ROOT, 'src/main/assets')
    if os.path.isdir(assets):
        command += ['-A', assets]
    command += ['-J', gen, '-F', os.path.join(TARGET, 'resources.ap_'),
                '--extra-packages', ':'.join(sorted(set(packages)))]
    result = subprocess.run(command, capture_output=True, text=True)
    errors = [l for l in result.stderr.splitlines()
              if 'entry count inconsistent' not in l and 'Package not found for resource #0101' not in l]
    if result.returncode != 0:
        sys.exit('\n'.join(errors) or 'aapt failed')
    config = os.path.join(TARGET, 'test-classes', 'com', 'android', 'tools')
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, 'test_config.properties'), 'w') as f:
        f.write('android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n'
                % (MANIFEST, os.path.join(TARGET, 'resources.ap_'), 'com.aliyun.aliinteraction.app'))


if __name__ == '__main__':
    main()
