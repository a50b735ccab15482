#!/usr/bin/env python3
"""Writes src/main/res/values/public.xml and ids.xml from the checked-in R.java,
so that every resource defined under res/ gets exactly the id that R.java gives it."""
import os, re, sys
import xml.etree.ElementTree as ET

root = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..')
r_java = os.path.join(root, 'src/main/java/com/bravedor/cclebook/R.java')
res = os.path.join(root, 'src/main/res')
generated = ('public.xml', 'ids.xml')

r_ids = {}
kind = None
for line in open(r_java, encoding='utf-8'):
    m = re.match(r'\s*public static final class (\w+)', line)
    if m:
        kind = m.group(1)
        continue
    m = re.match(r'\s*public static final int ([\w$]+)\s*=\s*(0x[0-9a-fA-F]+);', line)
    if m and kind != 'styleable':
        r_ids.setdefault(kind, {})[m.group(1)] = m.group(2)

defined = {}
def define(kind, name):
    defined.setdefault(kind, {})[name.replace('.', '_')] = name

value_tags = {'string': 'string', 'color': 'color', 'dimen': 'dimen', 'style': 'style',
              'string-array': 'array', 'integer-array': 'array', 'array': 'array',
              'attr': 'attr', 'drawable': 'drawable', 'bool': 'bool', 'integer': 'integer'}
used_ids = set()
for folder in sorted(os.listdir(res)):
    path = os.path.join(res, folder)
    kind = folder.split('-')[0]
    for f in sorted(os.listdir(path)):
        if f in generated:
            continue
        full = os.path.join(path, f)
        if kind == 'values':
            for el in ET.parse(full).getroot():
                if el.tag == 'declare-styleable':
                    for attr in el.findall('attr'):
                        define('attr', attr.get('name'))
                elif el.tag == 'item':
                    define(el.get('type'), el.get('name'))
                elif el.tag in value_tags:
                    define(value_tags[el.tag], el.get('name'))
        else:
            define(kind, f.split('.')[0])
            if f.endswith('.xml'):
                used_ids.update(re.findall(r'@\+?id/(\w+)', open(full, encoding='utf-8').read()))

ids = sorted(i for i in used_ids if i in r_ids['id'])
define_ids = ['<?xml version="1.0" encoding="utf-8"?>', '<resources>']
define_ids += ['    <item type="id" name="%s"/>' % i for i in ids]
define_ids.append('</resources>')
for i in ids:
    define('id', i)

public = ['<?xml version="1.0" encoding="utf-8"?>', '<resources>']
for kind in sorted(defined):
    for name, original in sorted(defined[kind].items()):
        if name in r_ids.get(kind, {}):
            public.append('    <public type="%s" name="%s" id="%s"/>' % (kind, original, r_ids[kind][name]))
public.append('</resources>')

os.makedirs(os.path.join(res, 'values'), exist_ok=True)
for name, lines in (('ids.xml', define_ids), ('public.xml', public)):
    target = os.path.join(res, 'values', name)
    text = '\n'.join(lines) + '\n'
    if not os.path.exists(target) or open(target, encoding='utf-8').read() != text:
        open(target, 'w', encoding='utf-8').write(text)
