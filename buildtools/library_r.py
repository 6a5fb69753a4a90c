"""Writes an R class for each unpacked AAR package, holding the symbols of its R.txt
with the ids that aapt gave this build (names missing from the build get 0 / empty arrays).
Usage: library_r.py <app R.txt> <unpacked aar dir> <output dir>"""
import os, re, sys

app_r, aar_dir, out = sys.argv[1:4]

def read(path):
    syms = {}
    for line in open(path):
        parts = line.split(None, 3)
        if len(parts) == 4:
            syms[(parts[1], parts[2])] = (parts[0], parts[3].strip())
    return syms

app = read(app_r)
for name in sorted(os.listdir(aar_dir)):
    d = os.path.join(aar_dir, name)
    rtxt, manifest = os.path.join(d, 'R.txt'), os.path.join(d, 'AndroidManifest.xml')
    if not os.path.isfile(rtxt) or os.path.getsize(rtxt) == 0 or not os.path.isfile(manifest):
        continue
    package = re.search(r'package="([^"]+)"', open(manifest, encoding='utf-8').read()).group(1)
    types = {}
    for (typ, sym), (kind, _) in read(rtxt).items():
        kind, value = app.get((typ, sym), (kind, None))
        if value is None:
            value = '{ }' if kind == 'int[]' else '0'
        types.setdefault(typ, []).append('    public static %s %s = %s;' % (kind, sym, value))
    path = os.path.join(out, *package.split('.'))
    os.makedirs(path, exist_ok=True)
    with open(os.path.join(path, 'R.java'), 'w') as f:
        f.write('package %s;\n\npublic final class R {\n' % package)
        for typ in sorted(types):
            f.write('  public static final class %s {\n%s\n  }\n' % (typ, '\n'.join(sorted(types[typ]))))
        f.write('}\n')
