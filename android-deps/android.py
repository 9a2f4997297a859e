#!/usr/bin/env python3
"""The Android build steps that Maven has no plugin for.

unpack TARGET: each AAR that copy-dependencies put in TARGET/aars gives its classes.jar and
libs/*.jar to TARGET/classes, and its res/ (made readable for Debian's aapt v1) and package name
to TARGET/aar/NAME.
aapt MODULE: links MODULE's manifest and res with the AARs' res against framework-res, writing
R.java to MODULE/target/generated-sources/r and the resource apk to MODULE/target/resources.ap_.
"""
import glob, io, os, re, shutil, subprocess, sys, zipfile

HERE = os.path.dirname(os.path.abspath(__file__))
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'


def extract_jar(data, out):
    with zipfile.ZipFile(io.BytesIO(data)) as jar:
        for entry in jar.namelist():
            if not entry.endswith('/'):
                jar.extract(entry, out)


def fix_res(path, in_values):
    with open(path, encoding='utf-8') as f:
        text = f.read()
    if in_values:
        text = re.sub(r'<id\s+name="([^"]*)"\s*/>', r'<item type="id" name="\1"/>', text)
        text = re.sub(r'<attr\s[^>]*name="android:[^>]*>',
                      lambda m: re.sub(r'\s+format="[^"]*"', '', m.group(0)), text)
    else:
        text = text.replace('"@id/', '"@+id/')
    with open(path, 'w', encoding='utf-8') as f:
        f.write(text)


def unpack(target):
    classes = os.path.join(target, 'classes')
    for aar in sorted(glob.glob(os.path.join(target, 'aars', '*.aar'))):
        out = os.path.join(target, 'aar', os.path.basename(aar)[:-4])
        os.makedirs(out, exist_ok=True)
        with zipfile.ZipFile(aar) as z:
            names = z.namelist()
            for name in names:
                if name == 'classes.jar' or (name.startswith('libs/') and name.endswith('.jar')):
                    extract_jar(z.read(name), classes)
                elif name.startswith('res/') and not name.endswith('/'):
                    z.extract(name, out)
            r_txt = z.read('R.txt').decode() if 'R.txt' in names else ''
            manifest = z.read('AndroidManifest.xml').decode()
        package = re.search(r'package="([^"]+)"', manifest).group(1)
        if r_txt.strip():
            with open(os.path.join(out, 'package'), 'w') as f:
                f.write(package)
        for path in glob.glob(os.path.join(out, 'res', '*', '*.xml')):
            fix_res(path, os.path.basename(os.path.dirname(path)).startswith('values'))


def aapt(module):
    target = os.path.join(module, 'target')
    gen = os.path.join(target, 'generated-sources', 'r')
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M',
           os.path.join(module, 'src', 'main', 'AndroidManifest.xml'), '-J', gen,
           '-F', os.path.join(target, 'resources.ap_'), '-I', FRAMEWORK]
    res = os.path.join(module, 'src', 'main', 'res')
    if os.path.isdir(res):
        cmd += ['-S', res]
    packages = []
    for lib in sorted(glob.glob(os.path.join(HERE, 'target', 'aar', '*'))):
        if os.path.isdir(os.path.join(lib, 'res')):
            cmd += ['-S', os.path.join(lib, 'res')]
        if os.path.exists(os.path.join(lib, 'package')):
            with open(os.path.join(lib, 'package')) as f:
                package = f.read().strip()
            if package not in packages:
                packages.append(package)
    if packages:
        cmd += ['--extra-packages', ':'.join(packages)]
    subprocess.run(cmd, check=True)


if __name__ == '__main__':
    {'unpack': unpack, 'aapt': aapt}[sys.argv[1]](sys.argv[2])
