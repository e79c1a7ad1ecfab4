#!/usr/bin/env python3
"""Reads src/main/resources back the way the game's readers do and checks what the code needs.

Run: python3 tools/checkres.py   (exit 1 and a list of problems when something is wrong)
The reader logic mirrors GameCanvas.loadStrings / readChunk / loadTextData / findEntry /
runEntry / layoutText / loadImage, Effects.loadTrack and the SpriteSheet constructor.
"""
import os, struct, sys

RES = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
bad = []


def read(path):
    with open(os.path.join(RES, path.lstrip('/')), 'rb') as f:
        return f.read()


def strings(path):
    d, n, pos, out = read(path), None, 2, []
    n = struct.unpack('>H', d[:2])[0]
    for _ in range(n):
        ln = struct.unpack('>H', d[pos:pos + 2])[0]
        out.append(d[pos + 2:pos + 2 + ln].decode('utf-8'))
        pos += 2 + ln
    return out


def chunk(path, k):
    d = read(path)
    n = struct.unpack('>H', d[:2])[0]
    if k >= n:
        bad.append('%s has %d chunks, chunk %d asked' % (path, n, k))
        return b''
    ends = struct.unpack('>%dI' % n, d[2:2 + 4 * n])
    start = ends[k - 1] if k else 0
    return d[2 + 4 * n + start:2 + 4 * n + ends[k]]


class Sheet:
    def __init__(self, d):
        self.d, self.p = d, 0
        self.box = []
        for _ in range(self.u16()):
            w, h, ox, oy, ln = struct.unpack('>BBbbH', d[self.p:self.p + 6])
            self.p += 6
            if ln and d[self.p:self.p + 8] != b'\x89PNG\r\n\x1a\n':
                bad.append('frame %d is not a PNG' % len(self.box))
            self.box.append((w, h, ox, oy, ln))
            self.p += ln
        self.anims = []
        for _ in range(self.u16()):
            steps = []
            for _ in range(self.u8()):
                ticks, parts = self.u8(), self.u8()
                steps.append([struct.unpack('>Hbb', d[self.p + 4 * i:self.p + 4 * i + 4]) for i in range(parts)])
                self.p += 4 * parts
            self.anims.append(steps)
        self.pals, k = self.u8(), self.u8()
        self.p += 3 * self.pals * k
        assert self.p == len(d), 'trailing bytes'

    def u8(self):
        self.p += 1
        return self.d[self.p - 1]

    def u16(self):
        return self.u8() << 8 | self.u8()

    def width(self, f):
        return self.box[f][0] if 0 <= f < len(self.box) else 0


def need(what, ok):
    if not ok:
        bad.append(what)


st = strings('/0str.bin')
need('/0str.bin has >= 406 strings', len(st) >= 406)
for i in (380, 381, 382):
    need('string %d ends with ^' % i, st[i].endswith('^'))
files = {0: 17, 12: 0, 13: 1, 15: 1, 18: 2, 19: 3, 20: 4, 22: 6, 26: 8, 31: 10, 34: 13, 36: 16, 40: 5, 42: 12,
         46: 14, 47: 15, 48: 11}
for i in list(files) + [1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 50, 51, 52]:
    need('file name %d is absolute and shipped' % i, st[i].startswith('/') and os.path.exists(os.path.join(RES, st[i][1:])))
sheets = dict((slot, Sheet(chunk(st[i], 0))) for i, slot in files.items())
sheets['igp'] = Sheet(chunk('/IGP.bin', 0))
for i, k in ((13, 3), (15, 3), (40, 3)):
    chunk(st[i], k)
# frames / animations / palettes each sheet must reach (resources.md 8.2, checked against the code)
for slot, frames, anims, pals in ((17, 1, 1, 1), (5, 123, 1, 3), (12, 123, 26, 3), (11, 67, 9, 1), (10, 45, 35, 1),
                                  (14, 3, 1, 1), (15, 1, 1, 1), (0, 240, 1, 1), (1, 50, 1, 1), (2, 8, 7, 1),
                                  (3, 8, 1, 1), (16, 1, 24, 1), (6, 123, 1, 1), (8, 39, 39, 1), (13, 33, 19, 1),
                                  (4, 9, 4, 1), ('igp', 25, 2, 1)):
    s = sheets[slot]
    need('sheet %s: %d frames >= %d' % (slot, len(s.box), frames), len(s.box) >= frames)
    need('sheet %s: %d anims >= %d' % (slot, len(s.anims), anims), len(s.anims) >= anims or slot == 12)
    need('sheet %s: %d palettes >= %d' % (slot, s.pals, pals), s.pals >= pals)
    for a, steps in enumerate(s.anims):
        need('sheet %s anim %d has steps' % (slot, a), len(steps) >= 1)
        for parts in steps:
            for f, dx, dy in parts:
                need('sheet %s anim %d frame %d exists' % (slot, a, f), f < len(s.box))
font = {0: sheets[12], 1: sheets[5]}


def glyph(ch):
    o = ord(ch)
    if 33 <= o <= 122: return o - 33
    if ch == '{': return 97
    if ch == '©': return 92
    if ch in 'º°': return 93
    if ch == '¡': return 119
    if 191 <= o <= 255: return 0
    return -1


def layout(text, f, bound):
    """Lines and widest line of layoutText(text, ..., bound); None if it would never finish."""
    s, n, pos, lines, widest = font[f], len(text), 0, 0, 0
    while pos < n:
        start, w, brk, adv = pos, 0, pos + 1, 0
        while pos < n:
            ch = text[pos]
            if ch == '^':
                pos += 1
                break
            if ch == '|':
                pos += 2
                continue
            g = glyph(ch)
            w += s.width(g) if g >= 0 else (0 if w == 0 else 3)
            if w > bound:
                if pos == 0:
                    return None
                pos += 1
                if adv > 0:
                    w, pos = adv, brk + 1
                break
            if ch == ' ' and text[pos + 1:pos + 2] not in ('!', ':'):
                adv, brk = w - 3, pos
            elif ch in '.!:':
                adv, brk = w, pos
            pos += 1
        lines, widest = lines + 1, max(widest, w)
    return lines, widest


for i, s in enumerate(st):
    for j, ch in enumerate(s):
        need('string %d: "~" needs a digit' % i, ch != '~' or s[j + 1:j + 2].isdigit())
        need('string %d: "|" needs a digit' % i, ch != '|' or s[j + 1:j + 2].isdigit())
        need('string %d: character %r is drawn as a gap' % (i, ch), ch in ' ^~|' or glyph(ch) >= 0
             or s[j - 1:j] in '~|')
# code-drawn texts with a width bound: (first, last, font, bound, most lines)
for a, b, f, bound, most in ((293, 315, 1, 160, 5), (374, 383, 1, 156, 9), (247, 266, 1, 164, 3),
                             (184, 198, 1, 168, 3), (283, 288, 1, 164, 3), (317, 326, 1, 160, 2)):
    for i in range(a, b + 1):
        r = layout(st[i].replace('~', 'W'), f, bound)
        need('string %d fits %d lines of %d px: %s' % (i, most, bound, r), r and r[0] <= most)

# screen scripts
d = read(st[52])
size = struct.unpack('>H', d[:2])[0]
ends = struct.unpack('>45h', d[2:92])
blob = d[92:92 + size - 90]
need('script size', len(blob) == size - 90 and ends[44] == len(blob))
PAY = {0: 12, 1: 18, 2: 11, 3: 11}
entries = {}
for scr in range(45):
    start = ends[scr - 1] if scr else 0
    items, count = blob[start] + 1, blob[start + 1]
    need('screen %d: items %d, entries %d' % (scr, items, count), items >= 1 and 1 <= count <= 127)
    pos, lst = start + 2, []
    for e in range(count):
        ln, typ, frame, fl = blob[pos], blob[pos + 1], struct.unpack('b', blob[pos + 2:pos + 3])[0], blob[pos + 3]
        q = pos + 4 + (5 if fl & 4 else 0)
        need('screen %d entry %d: type %d not 8' % (scr, e, typ), typ != 8 and typ <= 12)
        if not (typ == 0 and fl & 0x10 and ln == 3):
            need('screen %d entry %d: length' % (scr, e), ln + 1 == q - pos + PAY.get(typ, 5))
        if typ in (2, 3):
            x, y, col, tid, w, lh, al = struct.unpack('>hhbhhBb', blob[q:q + 11])
            text = st[tid] if 0 <= tid < len(st) else ''
            r = layout(text, typ - 2, w)
            need('screen %d entry %d: text %r fits width %d' % (scr, e, text, w), w >= 10 and r is not None)
            lst.append(('T', fl, (x, y, col, tid, w, lh, al)))
        elif typ == 1:
            lst.append(('B', fl, struct.unpack('>hhiihh', blob[q:q + 16])))
        elif typ in (4, 6, 10, 11):
            lst.append(('S', fl, (typ, frame)))
            sh = sheets[{4: 10, 6: 11, 10: 14, 11: 15}[typ]]
            need('screen %d entry %d: frame %d on its sheet' % (scr, e, frame), 0 <= frame + 1 < len(sh.box))
            need('screen %d: no sprite before the sheets load' % scr, scr != 44)
        elif typ in (5, 7, 9, 12):
            lst.append(('A', fl, (typ, frame)))
            need('screen 44: boxes, lines and texts only', scr != 44)
        else:
            lst.append(('L', fl, None))
        pos += ln + 1
    need('screen %d ends where the table says' % scr, pos == ends[scr])
    entries[scr] = lst
# (screen: kind + entries the code addresses); T text, B box, S static sprite, A animation
USE = """2:T20-24 A25-34 3:A2 4:T20 S22 T23-34 5:T7,15,17 6:T1 8:T23-30 A31-46 9:B0 A4 S5-14 S25-27 T28-37
S38-47 B48-61 T71-73 T76-77 T80-86 B87-93 T94-102 11:S2-11 T12-21 S23-32 B34 T35 T42 T46 12:B0 T1
13:S8-12 T13 B28-34 A39-40 T41-47 14:B17 T18-20 S22 A23-31 T32 16:T4 B5 S7-11 B15 S17-21 T29 B30-43 B46-66 T67
A68-71 T74-87 20:T8 24:B0-2 T3-5 25:T4 T7 T9 T11 A13-14 26:B5 T6 B7 T8 27:S6 A9-12 T15-20 B21 T22 A23-24
28:A2 T21 31:T8,10,12 33:A0 T1 T4 T6-7 34:T4 S5-6 T12-27 35:A0-1 T2-5 A6 T7-25 36:T2 S3-5 T6-9 37:T13-20
38:T9-13 39:T2-3 40:S8-13 T25 T28 42:T2-4 43:T1-4"""
for tok in USE.split():
    if ':' in tok:
        scr, tok = tok.split(':')
        scr = int(scr)
    for part in tok[1:].split(','):
        a, b = (part.split('-') + [part])[:2]
        for e in range(int(a), int(b) + 1):
            ok = e < len(entries[scr]) and entries[scr][e][0] == tok[0]
            need('screen %d entry %d is %s' % (scr, e, tok[0]), ok)
            if ok and (scr, e) not in ((9, 0), (12, 0), (12, 1), (28, 21)):
                need('screen %d entry %d is hidden' % (scr, e), entries[scr][e][1] & 0x10 or scr in (12, 35))
            if ok and tok[0] == 'S':
                pass
# own texts the code draws with null
for scr, es in ((2, (21, 24)), (5, (7, 15, 17)), (8, range(23, 31)), (9, (71, 72, 73, 76, 77)), (14, (19, 32)),
                (16, (4,)), (24, (4,)), (25, (9,)), (26, (8,)), (27, (15, 19, 20, 22)), (28, (21,)),
                (31, (8, 10, 12)), (34, (4, 24, 25, 26, 27)), (36, range(6, 10)), (37, range(13, 21)),
                (38, range(9, 14)), (43, (3,)), (36, (2,))):
    for e in es:
        tid = entries[scr][e][2][3]
        need('screen %d entry %d has its own text' % (scr, e), 0 <= tid < len(st) and st[tid])

# tables, tiles, sound, images
need('player names', len(strings(st[50])) >= 400)
need('team names', len(strings(st[51])) >= 120)
need('IGP strings', len(strings('/IGP0.bin')) >= 45)
tm, pl = chunk(st[10], 0), chunk(st[11], 0)
need('team records', len(tm) >= 40 * 19 and all(0 <= b <= 100 for t in range(40) for b in tm[t * 19 + 12:t * 19 + 19]))
need('player records', len(pl) >= 400 * 14 and all(pl[p * 14] < 5 and max(pl[p * 14 + 5:p * 14 + 14]) <= 100
                                                    for p in range(400)))
for i in range(1, 7):
    d = read(st[i])
    a, b, c = struct.unpack('<HHH', d[:6])
    need('tile image %d' % i, len(d) <= 6500 and d[6:14] == b'\x89PNG\r\n\x1a\n' and
         struct.unpack('>I', d[22:26])[0] >= 8 and len(d) >= 8 + a + b)
for i in (7, 8, 9):
    m = chunk(st[i], 0)
    w, h = struct.unpack('>HH', m[:4])
    need('tile map %d' % i, w == 58 and h >= 30 and len(m) >= 4 + 2 * w * h)
sg = read('/s_g.bin')
n = struct.unpack('>H', sg[:2])[0]
need('11 tracks', n >= 11 and all(chunk('/s_g.bin', k)[:4] == b'MThd' for k in range(11)))
for p in ('/splash.png', '/SP0.png', '/SP1.png', '/SP2.png', '/DEMO.png'):
    need(p, read(p)[:8] == b'\x89PNG\r\n\x1a\n')
need('splash is 176x204', struct.unpack('>II', read('/splash.png')[16:24]) == (176, 204))

print('\n'.join(bad) or 'resources ok')
sys.exit(1 if bad else 0)
