#!/usr/bin/env python3
"""Debians aapt (Android 10) verlangt, dass der erste Ressourcentyp 0x7f01 "attr" ist; R.java gibt
0x7f01 aber den Farben. public.xml legt die Farben darum auf 0x7f0a, und dieses Skript tauscht im
gepackten resources.arsc danach die Typnummern 1 (attr, leer) und 10 (color), damit jede Nummer
aus R.java stimmt. Verweise auf Farben (@color/...) in res/ gehen dabei nicht: das Skript bricht
ab, wenn es einen findet.   Aufruf: arsc_color_first.py <resources.ap_>"""
import struct, sys, zipfile

A, C = 0x01, 0x0a          # Typnummern, die getauscht werden


def refs(data):
    """Zählt Res_value-Verweise (Größe 8, Art 0x01) auf die beiden Typen."""
    n, i = 0, data.find(b'\x08\x00\x00\x01')
    while 0 <= i < len(data) - 7:
        if data[i + 7] == 0x7f and data[i + 6] in (A, C):
            n += 1
        i = data.find(b'\x08\x00\x00\x01', i + 1)
    return n


def fix(arsc):
    b = bytearray(arsc)
    hsize = struct.unpack_from('<H', b, 2)[0]
    pos = hsize
    while pos < len(b):
        ctype, chead, csize = struct.unpack_from('<HHI', b, pos)
        if ctype == 0x0200:                                    # Paket
            type_strings = struct.unpack_from('<I', b, pos + 268)[0]
            sp = pos + type_strings
            count, _, flags = struct.unpack_from('<III', b, sp + 8)
            if count < C:
                raise SystemExit('nur %d Typnamen' % count)
            offs = sp + struct.unpack_from('<H', b, sp + 2)[0]
            o1 = struct.unpack_from('<I', b, offs + 4 * (A - 1))[0]
            o2 = struct.unpack_from('<I', b, offs + 4 * (C - 1))[0]
            struct.pack_into('<I', b, offs + 4 * (A - 1), o2)
            struct.pack_into('<I', b, offs + 4 * (C - 1), o1)
            struct.pack_into('<I', b, sp + 16, flags & ~1)     # nicht mehr sortiert
            p = pos + chead
            end = pos + csize
            while p < end:
                t, h, s = struct.unpack_from('<HHI', b, p)
                if t in (0x0201, 0x0202):                      # type / typeSpec
                    if b[p + 8] == A: b[p + 8] = C
                    elif b[p + 8] == C: b[p + 8] = A
                p += s
        pos += csize
    return bytes(b)


def main(path):
    with zipfile.ZipFile(path) as z:
        items = [(i, z.read(i.filename)) for i in z.infolist()]
    with zipfile.ZipFile(path, 'w') as z:
        for info, data in items:
            if refs(data):
                raise SystemExit('Verweis auf attr oder color in ' + info.filename)
            if info.filename == 'resources.arsc':
                data = fix(data)
            z.writestr(info, data, compress_type=info.compress_type)


if __name__ == '__main__':
    main(sys.argv[1])
