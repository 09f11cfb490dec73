"""Unzips every AAR in TARGET/aar (classes.jar and libs/*.jar) into TARGET/classes and writes each AAR's
R class from its R.txt into TARGET/r. Each META-INF/*.kotlin_module is renamed per AAR so none hides
another. Resource ids are renumbered once across all AARs (in a range apart from the app's R), so one
name has one id everywhere and no two names share one (views key their tags by these ids)."""
import io, os, re, sys, zipfile
target = sys.argv[1]
aars, classes, rdir = (os.path.join(target, d) for d in ('aar', 'classes', 'r'))
ids, types, packages = {}, [], {}
stamp = os.path.join(classes, 'META-INF', 'aars.unpacked')
if os.path.exists(stamp) and all(os.path.getmtime(os.path.join(aars, f)) <= os.path.getmtime(stamp) for f in os.listdir(aars)):
    sys.exit(0)

def unified(kind, name):
    if (kind, name) not in ids:
        if kind not in types: types.append(kind)
        ids[(kind, name)] = 0x7f000000 | (0x40 + types.index(kind)) << 16 | sum(k == kind for k, _ in ids)
    return ids[(kind, name)]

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
    lines = aar.read('R.txt').decode().splitlines() if 'R.txt' in names else []
    if lines: packages.setdefault(package, []).extend(lines)

for package, lines in packages.items():
    own, fields = {}, {}
    for line in lines:
        kind, _, name, value = (line.split(' ', 3) + [''])[:4] if line.startswith('int ') else (None,) * 4
        if kind and kind != 'styleable': own[int(value, 16)] = (kind, name)
    for line in lines:
        parts = line.split(' ', 3)
        if len(parts) < 4: continue
        jtype, kind, name, value = parts
        if jtype == 'int[]':
            items = [int(v, 16) for v in re.findall(r'0x[0-9a-fA-F]+', value)]
            items = [unified(*own[v]) if v >> 24 == 0x7f else v for v in items]
            value = '{ %s }' % ', '.join('0x%08x' % v for v in items)
        elif kind != 'styleable':
            value = '0x%08x' % unified(kind, name)
        fields.setdefault(kind, {})[name] = (jtype, value)
    src = ['package %s;' % package, 'public final class R {']
    for kind, members in sorted(fields.items()):
        src.append('  public static final class %s {' % kind)
        src += ['    public static %s %s = %s;' % (t, n, v) for n, (t, v) in sorted(members.items())]
        src.append('  }')
    src.append('}')
    out = os.path.join(rdir, package.replace('.', '/'), 'R.java')
    os.makedirs(os.path.dirname(out), exist_ok=True)
    open(out, 'w').write('\n'.join(src) + '\n')
open(stamp, 'w').close()
