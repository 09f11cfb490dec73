"""Unzips every AAR in TARGET/aar (classes.jar and libs/*.jar) into TARGET/classes, and its res/ into
TARGET/aar-res/<aar>/res (aapt v1 reads <id name="x"/> only as <item type="id" name="x"/>); the
packages whose R class the libraries read go to TARGET/aar-packages for scripts/resources.sh, which
compiles these resources with the app's and writes the libraries' R classes. Each
META-INF/*.kotlin_module is renamed per AAR so none hides another."""
import io, os, re, sys, zipfile
target = sys.argv[1]
aars, classes, resdir = (os.path.join(target, d) for d in ('aar', 'classes', 'aar-res'))
packages = set()
stamp = os.path.join(classes, 'META-INF', 'aars.unpacked')
if os.path.exists(stamp) and all(os.path.getmtime(os.path.join(aars, f)) <= os.path.getmtime(stamp) for f in os.listdir(aars)):
    sys.exit(0)

def extract(jar, tag):
    for e in jar.infolist():
        name = e.filename
        if e.is_dir() or name.endswith('module-info.class') or name == 'META-INF/MANIFEST.MF': continue
        if name.startswith('META-INF/') and name.endswith('.kotlin_module'): name = 'META-INF/%s.kotlin_module' % tag
        out = os.path.join(classes, name)
        os.makedirs(os.path.dirname(out), exist_ok=True)
        data = jar.read(e)
        if name.startswith('META-INF/services/') and os.path.exists(out):
            data = open(out, 'rb').read().rstrip(b'\n') + b'\n' + data
        open(out, 'wb').write(data)

for f in sorted(os.listdir(aars)):
    aar = zipfile.ZipFile(os.path.join(aars, f))
    names = aar.namelist()
    for j in names:
        if j == 'classes.jar' or (j.startswith('libs/') and j.endswith('.jar')):
            extract(zipfile.ZipFile(io.BytesIO(aar.read(j))), f[:-4] + ('' if j == 'classes.jar' else '-' + os.path.basename(j)[:-4]))
    package = re.search(r'package="([^"]+)"', aar.read('AndroidManifest.xml').decode()).group(1)
    if 'R.txt' in names and aar.read('R.txt').strip(): packages.add(package)
    for e in names:
        if not e.startswith('res/') or e.endswith('/'): continue
        out = os.path.join(resdir, f[:-4], e)
        os.makedirs(os.path.dirname(out), exist_ok=True)
        data = aar.read(e)
        if e.startswith('res/values'): data = re.sub(rb'<id name=', b'<item type="id" name=', data)
        open(out, 'wb').write(data)

open(os.path.join(target, 'aar-packages'), 'w').write(':'.join(sorted(packages)))
open(stamp, 'w').close()
