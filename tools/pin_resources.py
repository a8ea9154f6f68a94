#!/usr/bin/env python3
"""Regenerates src/main/res/values/public.xml (and ids.xml) so every resource defined under
src/main/res keeps the id that R.java gives it. Run from the project root: python3 tools/pin_resources.py"""
import os, re, glob
os.chdir(os.path.join(os.path.dirname(os.path.abspath(__file__)), '..'))
root = 'src/main'
rj = open(root + '/java/com/belreren/dynavox/phone/R.java').read()
ids = {}
for m in re.finditer(r'public static final class (\w+)\s*\{(.*?)\n    \}', rj, re.S):
    t = m.group(1)
    if t == 'styleable':
        continue
    for f in re.finditer(r'public static final int (\w+)\s*=\s*(0x[0-9a-fA-F]+);', m.group(2)):
        ids[(t, f.group(1))] = f.group(2)
res = root + '/res'
defined = {}
def add(t, name):
    if (t, name.replace('.', '_')) in ids:
        defined[(t, name.replace('.', '_'))] = name
for d in sorted(glob.glob(res + '/*')):
    base = os.path.basename(d).split('-')[0]
    for f in glob.glob(d + '/*'):
        fn = os.path.basename(f)
        if base == 'values':
            if fn in ('public.xml',):
                continue
            x = open(f, encoding='utf-8').read()
            for mm in re.finditer(r'<(string-array|integer-array|string|array|color|dimen|bool|integer|style|attr|plurals|item|drawable|declare-styleable)(?=[\s>/])([^>]*)>', x):
                tag, attrs = mm.group(1), mm.group(2)
                nm = re.search(r'\bname="([^"]+)"', attrs)
                if not nm or nm.group(1).startswith('android:'):
                    continue
                if tag == 'item':
                    ty = re.search(r'\btype="([^"]+)"', attrs)
                    if not ty:
                        continue
                    tag = ty.group(1)
                tag = {'string-array': 'array', 'integer-array': 'array'}.get(tag, tag)
                if tag == 'declare-styleable':
                    continue
                add(tag, nm.group(1))
        else:
            add(base, fn.split('.')[0])
# every id R.java names is declared in ids.xml
idnames = sorted(n for (t, n) in ids if t == 'id')
with open(res + '/values/ids.xml', 'w') as o:
    o.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
    for n in idnames:
        o.write('    <item type="id" name="%s"/>\n' % n)
    o.write('</resources>\n')
for n in idnames:
    defined[('id', n)] = n
with open(res + '/values/public.xml', 'w') as o:
    o.write('<?xml version="1.0" encoding="utf-8"?>\n<!-- Pins each resource to the id that R.java gives it (made by the pin script; do not edit by hand). -->\n<resources>\n')
    for (t, n), xmlname in sorted(defined.items(), key=lambda kv: int(ids[kv[0]], 16)):
        o.write('    <public type="%s" name="%s" id="%s"/>\n' % (t, xmlname, ids[(t, n)]))
    o.write('</resources>\n')
print('pinned', len(defined), 'of', len(ids))
