#!/usr/bin/env python3
"""Writes the game's resource files into src/main/resources (placeholder art, plain data).

Rebuild:  python3 tools/makeres.py        (Python 3, standard library only)
Check:    python3 tools/checkres.py       (reads the files back the way the game does)

Inputs: tools/strings.txt (texts of /0str.bin), tools/scripts.txt (screen scripts).
Formats (all big-endian unless noted), as read by GameCanvas / Effects / SpriteSheet:
  string table   u16 n, n x writeUTF                                  (loadStrings)
  chunk pack     u16 n, n x u32 cumulative end offset, data           (readChunk, Effects.loadTrack)
  sprite sheet   chunk 0 of a pack, layout in SpriteSheet.java's top comment
  screen script  u16 90+len, 45 x u16 end offset, script bytes        (loadTextData, runEntry)
  tile image     u16le A, u16le B, u16le C, A bytes, B bytes, 2 bytes, C-byte variants (loadImage)
The two fonts are the public-domain X11 misc-fixed 6x10 and 5x7 bitmaps (xfonts-base), one
token per glyph, one base-64 digit per pixel row (bit x = column x).
"""
import os, re, struct, zlib

ROOT = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(ROOT, '..', 'src', 'main', 'resources')

# File names stored at stringTable[0..52]; every other index below 53 stays "".
FILES = {0: 'ld', 1: 'c0', 2: 'l0', 3: 'c1', 4: 'l1', 5: 'c2', 6: 'l2', 7: 'm0', 8: 'm1', 9: 'm2',
         10: 'teams', 11: 'players', 12: 'body', 13: 'head', 15: 'head2', 18: 'ball', 19: 'hoop',
         20: 'score', 22: 'font3', 26: 'badge', 31: 'hud', 34: 'event', 36: 'mark', 40: 'font1',
         42: 'font0', 46: 'menu1', 47: 'menu2', 48: 'logos', 50: 'names', 51: 'tnames',
         52: 'screens'}
NAME = dict((i, '/%s.bin' % n) for i, n in FILES.items())

B64 = '0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz-_'
# glyph frame -> character: frames 0-89 are '!'..'z', then these (see GameCanvas.keyCharMap)
EXTRA = dict(zip([92, 93, 97, 99, 100, 101, 102, 103, 104, 105, 106, 107, 108, 109, 110, 111, 112,
                  113, 114, 115, 116, 117, 118, 119, 120, 121, 122], range(27)))
FONT1 = """
0444440400 0AAA000000 0AAVAVAA00 04E5EKE400 0ILA4AL900 02552L9M00 0444000000 0842224800
0248884200 00HAVAH000 0044V44000 000000C420 0000V00000 0000004E40 0GG8421100 04AHHHA400
0465444V00 0EHGC21V00 0VG8CGHE00 08CA9V8800 0V1DJGHE00 0C21DJHE00 0VG8842200 0EHHEHHE00
0EHPMG8600 004E404E40 004E40C420 0G84248G00 000V0V0000 0248G84200 0EH8440400 0EHPLD1E00
04AHHVHH00 0FIIEIIF00 0EH111HE00 0FIIIIIF00 0V11F11V00 0V11F11100 0EH11PHE00 0HHHVHHH00
0E44444E00 0S88889600 0H95359H00 0111111V00 0HHRLHHH00 0HHJLPHH00 0EHHHHHE00 0FHHF11100
0EHHHHLEG0 0FHHF59H00 0EH1EGHE00 0V44444400 0HHHHHHE00 0HHHAAA400 0HHHLLRH00 0HHA4AHH00
0HHA444400 0VG8421V00 0E22222E00 011248GG00 0E88888E00 04AH000000 00000000V0 4800000000
000EGUHU00 011DJHJD00 000EH1HE00 0GGMPHPM00 000EHV1E00 0CI2F22200 000UHHUGHE 011DJHHH00
0406444E00 0G0OGGGIIC 011H979H00 0644444E00 000BLLLH00 000DJHHH00 000EHHHE00 000DJHJD11
000MPHPMGG 000DJ11100 000E1EGF00 022F22IC00 000HHHPM00 000HHAA400 000HHLLA00 000HA4AH00
000HHPMGHE 000V842V00 0EHLJLHE00 04A4000000 0O48684O00 AV11F11V00 24EHHVHH00 84EHHVHH00
IDEHHVHH00 A0EHHVHH00 0EH111HE42 2V11F11V00 8V11F11V00 4V11F11V00 24E4444E00 84E4444E00
24EHHHHE00 84EHHHHE00 A0EHHHHE00 24HHHHHE00 84HHHHHE00 A0HHHHHE00 KAHJLPHH00 0EH959HD00
040442HE00 0404444400 KAEHHHHE00 4AEHHHHE00 4AEHHVHH00"""
FONT0 = """
4444040 AAA0000 0AVAVA0 0E5EKE0 1942980 02525A0 4440000 4222240 2444420 0A4E4A0 044V440 0000C42
000F000 0000660 0842100 4AAAA40 46444E0 69842F0 F868960 465F440 F178960 6179960 F844220 6969960
699E860 0660660 0660621 0842480 00F0F00 0248420 4A84040 69DD160 699F990 7979970 6911960 7999970
F1711F0 F171110 691D9E0 99F9990 E4444E0 8888960 9533590 11111F0 9FF9990 9BBDD90 6999960 7997110
6999B68 7997590 6924960 E444440 9999960 9999660 999FF90 9966990 AAA4440 F8421F0 E2222E0 0124800
E8888E0 4A00000 00000F0 2400000 00E9DA0 1179970 0061160 88E99E0 006D360 4A27220 00E961E 1179990
40644E0 80888A4 1153590 64444E0 005F990 0079990 0069960 0079971 00E99E8 0079110 00E3C70 22722C0
00999E0 00AAA40 0099FF0 0096690 0099A42 00F42F0 EHLJLHE 4A40000 8464480 F1711F0 699F990 699F990
699F990 969F990 6911962 F1711F0 F1711F0 F1711F0 E4444E0 E4444E0 6999960 6999960 9699960 9999960
9999960 9099960 D9BDD90 6959950 4042A40 4044440 6999960 6999960 699F990"""
TEXT_PALETTES = [[0xFFFFFF], [0xFFD040], [0x98A8C0], [0xFF5050]]


# ---------------------------------------------------------------- binary helpers
def u16(v): return struct.pack('>H', v & 0xFFFF)
def s16(v): return struct.pack('>h', v)
def u32(v): return struct.pack('>I', v & 0xFFFFFFFF)


def pack(chunks):
    """Chunk pack: u16 n, n cumulative end offsets, the chunks back to back."""
    out, end = u16(len(chunks)), 0
    for c in chunks:
        end += len(c)
        out += u32(end)
    return out + b''.join(chunks)


def utf(s):
    b = s.encode('utf-8')
    assert '\0' not in s and len(b) < 65536
    return u16(len(b)) + b


def strtable(lines):
    return u16(len(lines)) + b''.join(utf(s) for s in lines)


def png(w, h, pix, colors, transparent=True):
    """Indexed 8-bit PNG; pix(x, y) gives a colour index, index 0 is transparent if asked."""
    def chunk(t, d):
        return u32(len(d)) + t + d + u32(zlib.crc32(t + d))
    raw = b''.join(b'\0' + bytes(pix(x, y) for x in range(w)) for y in range(h))
    plte = b''.join(struct.pack('>I', c)[1:] for c in colors)
    out = b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 3, 0, 0, 0))
    out += chunk(b'PLTE', plte)
    if transparent:
        out += chunk(b'tRNS', b'\0')
    return out + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b'')


def box(w, h, fill, border=None):
    """Plain filled rectangle, optionally with a 1-pixel border."""
    cols = [0, fill] + ([border] if border is not None else [])
    return png(w, h, lambda x, y: 2 if border is not None and (x in (0, w - 1) or y in (0, h - 1)) else 1,
               cols, False)


def disc(d, color, edge=0x000000):
    r = d / 2.0
    def pix(x, y):
        q = (x + .5 - r) ** 2 + (y + .5 - r) ** 2
        return 0 if q > r * r else 2 if q > (r - 1.2) ** 2 else 1
    return png(d, d, pix, [0, color, edge])


def arrow(direction, color=0xFFD040):
    """Filled triangle, 5x9 (left/right) or 9x5 (up/down)."""
    w, h = (5, 9) if direction in 'lr' else (9, 5)
    def pix(x, y):
        a, b = {'l': (4 - x, y), 'r': (x, y), 'u': (4 - y, x), 'd': (y, x)}[direction]
        return 1 if abs(b - 4) <= 4 - a else 0
    return png(w, h, pix, [0, color])


# ---------------------------------------------------------------- sprite sheets
def sheet(frames, anims, palettes=([0xFFFFFF],)):
    """SpriteSheet chunk 0. frames: (w, h, ox, oy, png or b''); anims: [[(ticks, [(f, dx, dy)])]]."""
    out = u16(len(frames))
    for w, h, ox, oy, data in frames:
        out += struct.pack('>BBbbH', w, h, ox, oy, len(data)) + data
    out += u16(len(anims))
    for steps in anims:
        assert steps
        out += bytes([len(steps)])
        for ticks, parts in steps:
            out += bytes([ticks, len(parts)])
            for f, dx, dy in parts:
                out += u16(f) + struct.pack('>bb', dx, dy)
    return out + pal_list(palettes)


def pal_list(palettes):
    out = bytes([len(palettes), len(palettes[0])])
    for p in palettes:
        out += b''.join(struct.pack('>I', c)[1:] for c in p)
    return out


def one(f, dx=0, dy=0):
    return [(1, [(f, dx, dy)])]


def font_sheet(table, cell_w, banners=False):
    tokens = table.split()
    chars = [chr(c) for c in range(33, 123)]
    frames = []
    for f in range(123):
        t = tokens[f] if f < 90 else tokens[90 + EXTRA[f]] if f in EXTRA else None
        if t is None:
            frames.append((4, len(tokens[0]), 0, 0, b''))
            continue
        rows = [B64.index(c) for c in t]
        cols = [x for x in range(cell_w) if any(r >> x & 1 for r in rows)]
        lo, hi = cols[0], cols[-1]
        w = hi - lo + 1
        data = png(w, len(rows), lambda x, y: rows[y] >> (x + lo) & 1, [0, 0xFFFFFF])
        frames.append((w + 1, len(rows), 0, 0, data))
    assert chars[0] == '!'
    anims = [one(0)]
    if banners:
        # font 0 is also the event sheet (sprites[7]): animations 16-25 are the banner of a call
        # (GameCanvas.stageCode 0-9), a plain box for 25 frames, orange for a foul (0, 4-6)
        frames += [(120, 24, -60, -12, box(120, 24, c, 0xFFFFFF)) for c in (0xC8461E, 0x2A4C9C)]
        anims += [[(1, [])]] * 15 + [[(1, [(123 + (code not in (0, 4, 5, 6)), 0, 0)])] * 25 for code in range(10)]
    return sheet(frames, anims, TEXT_PALETTES)


def team_color(t):
    return [0xC83232, 0x3264C8, 0x32A050, 0xE0A020, 0x8040B0, 0x20A0A0, 0xE06090, 0x808080,
            0xA06030, 0x60C0E0][t % 10] ^ (t // 10) * 0x101010


def blank_sheet(n_frames, n_anims, w=16, h=16, shapes=None):
    frames = [(w, h, 0, 0, b'')] * n_frames
    for f, fr in (shapes or {}).items():
        frames[f] = fr
    return sheet(frames, [one(a if a < n_frames else 0) for a in range(n_anims)])


def sheets():
    s = {}
    s[40] = font_sheet(FONT1, 6)
    s[42] = font_sheet(FONT0, 5, True)
    s[22] = s[42]
    # [0] loading animation: a ball bouncing over 8 steps
    s[0] = sheet([(12, 12, -6, -6, disc(12, 0xF08020))],
                 [[(1, [(0, 0, dy)]) for dy in (-24, -14, -6, 0, 0, -6, -14, -24)]])
    # [31] HUD / menu sheet (sprites[10])
    f = [(4, 4, 0, 0, b'')] * 45
    f[0], f[1] = (98, 12, 0, 0, box(98, 12, 0x24407A)), (98, 12, 0, 0, box(98, 12, 0xC8461E, 0xFFD040))
    f[2], f[3] = (18, 10, 0, 0, box(18, 10, 0x24407A)), (18, 10, 0, 0, box(18, 10, 0xC8461E))
    f[4], f[5] = (10, 10, 0, 0, box(10, 10, 0x10204A, 0xFFFFFF)), (10, 10, 0, 0, box(10, 10, 0xFFD040, 0xFFFFFF))
    f[6], f[7] = (48, 26, 0, 0, box(48, 26, 0x24407A, 0x98A8C0)), (48, 26, 0, 0, box(48, 26, 0xC8461E, 0xFFD040))
    f[8], f[9] = (110, 10, 0, 0, box(110, 10, 0x24407A)), (110, 10, 0, 0, box(110, 10, 0xC8461E))
    f[10] = (40, 50, -20, -25, box(40, 50, 0x9C6A3A, 0xFFFFFF))
    f[11], f[12] = (5, 9, -3, -5, arrow('l')), (5, 9, -2, -5, arrow('r'))
    f[13], f[14] = (9, 5, -5, -3, arrow('u')), (9, 5, -5, -2, arrow('d'))
    f[15], f[16] = (4, 4, -2, -2, box(4, 4, 0xFFFFFF)), (4, 4, -2, -2, box(4, 4, 0xFFD040))
    for p in range(5):
        f[28 + p] = (8, 8, 0, 0, box(8, 8, [0xE05050, 0x50A0E0, 0x50C050, 0xE0C040, 0xB070E0][p]))
    f[43], f[44] = (8, 8, 0, 0, box(8, 8, 0x40E040, 0xFFFFFF)), (8, 8, 0, 0, box(8, 8, 0xE04040, 0xFFFFFF))
    spots = [[(0, -16), (-12, -6), (12, -6), (-8, 10), (8, 10)], [(0, -14), (-14, 0), (14, 0), (0, 0), (0, 14)],
             [(-10, -14), (10, -14), (0, -2), (-10, 12), (10, 12)]]
    anims = []
    for a in range(18):  # formation diagrams: 3 formations x (none, player 1..5 marked)
        parts = [(10, 0, 0)] + [(16 if i + 1 == a % 6 else 15, dx, dy) for i, (dx, dy) in enumerate(spots[a // 6])]
        anims.append([(1, parts)])
    anims += [one(17)] * 12 + [one(11), one(12), one(13), one(14), one(17)]
    s[31] = sheet(f, anims)
    # [48] team logos 0-38, season panel 41, hub icons 43-48, markers, status icons 62-66
    f = [(20, 20, 0, 0, b'')] * 67
    for t in range(39):
        f[t] = (20, 20, 0, 0, box(20, 20, team_color(t), 0xFFFFFF))
    f[41] = (168, 150, -84, 0, png(168, 150, lambda x, y: 2 if y < 15 else 1, [0, 0x18306A, 0x2A4C9C], False))
    for i in range(6):
        f[43 + i] = (32, 32, 0, 0, box(32, 32, [0xC8461E, 0x3264C8, 0x32A050, 0xE0A020, 0x8040B0, 0x20A0A0][i], 0xFFFFFF))
    f[50], f[51], f[52], f[53] = ((9, 5, -5, -3, arrow('u')), (9, 5, -5, -2, arrow('d')),
                                  (5, 9, -3, -5, arrow('l')), (5, 9, -2, -5, arrow('r')))
    f[54] = (8, 8, -4, -4, disc(8, 0xFFD040))
    f[55] = (7, 7, 0, 1, disc(7, 0xFF5050, 0xFFFFFF))
    f[56] = (7, 7, 0, 1, box(7, 7, 0x606070, 0x98A8C0))
    for i in range(5):
        f[62 + i] = (12, 12, -6, -6, disc(12, [0xFFD040, 0x40E040, 0xE04040, 0x50A0E0, 0xFFFFFF][i]))
    blink = lambda fr: [(1, [(fr, 0, 0)])] * 4 + [(1, [])] * 2
    s[48] = sheet(f, [one(50), one(51), one(52), one(53), one(54), blink(55), one(57), one(57), one(56)])
    # [46] menu sheet (sprites[14]): court previews 0-3; [47] (sprites[15]) unused by the scripts
    s[46] = sheet([(56, 32, 0, 0, box(56, 32, c, 0xFFFFFF)) for c in (0xB07840, 0x9C6A3A, 0x7A5030, 0xC08850)], [one(0)])
    s[47] = blank_sheet(1, 1)
    # match sheets: blank boxes of the right size, a few plain shapes
    body = [[(1, [(234, 0, 0), (6, -5, -34)])]] * 200
    body[155] = [(20, [(234, 0, 0), (6, -5, -34)])]  # the steal: the tutorial waits for its end
    s[12] = sheet([(16, 16, 0, 0, b'')] * 234 + [(12, 24, -6, -24, box(12, 24, 0x808080))] + [(16, 16, 0, 0, b'')] * 6,
                  body, [[0x808080]])
    head = [(10, 10, 0, 0, b'')] * 6 + [(10, 10, 0, 0, disc(10, 0xE0B080))] * 44
    s[13] = sheet(head, [one(6)], [[0xE0B080], [0xC89060], [0x8C6040], [0x5A3C28]])
    s[15] = s[13]
    s[18] = blank_sheet(8, 10, 8, 8, {0: (8, 8, -4, -8, disc(8, 0xF08020))})
    s[19] = blank_sheet(8, 4, 24, 24, {0: (24, 8, -12, -8, box(24, 8, 0xFF6020, 0xFFFFFF))})
    # [36] in-match markers (sprites[16]): blank but for animation 21, the free-throw marker, whose
    # step k (GameCanvas.panelRow) puts the tick k places along a bar; the middle place, 7, scores
    meter = [(34, 6, -17, 0, png(34, 6, lambda x, y, k=k: 3 if x // 2 == k else 2 if x // 2 == 7 else 1,
                                 [0, 0x303040, 0x38C048, 0xFFFFFF], False)) for k in range(16)]
    s[36] = sheet([(16, 16, 0, 0, b'')] * 4 + meter,
                  [one(a if a < 4 else 0) for a in range(21)] + [[(1, [(4 + k, 0, 0)]) for k in range(16)]] + [one(0)] * 3)
    s[26] = sheet([(40, 24, -20, -12, box(40, 24, team_color(t), 0xFFFFFF)) for t in range(39)], [one(t) for t in range(39)])
    s[34] = blank_sheet(33, 20, 156, 60)
    # [20] score panel: 0 the whole bar, 2/3 gauge backs, 4-8 patches that erase clock, shot
    # clock, home score, away score and period (positions from GameCanvas's HUD drawing)
    hud = 0x101828
    f = [(176, 24, -88, 0, box(176, 24, hud, 0x2A4C9C)), (4, 4, 0, 0, b'')]
    f += [(4, 20, dx, 2, box(4, 20, 0x303040)) for dx in (-58, 54)]
    f += [(w, h, dx, dy, box(w, h, hud)) for w, h, dx, dy in ((38, 9, -18, 14), (16, 9, -10, 4), (28, 11, -49, 4),
                                                            (28, 11, 24, 4), (12, 9, -27, 14))]
    f += [(4, 20, dx, 2, box(4, 20, c)) for dx, c in ((-58, 0x38C048), (-58, 0xE02020), (54, 0x38C048), (54, 0xE02020))]
    s[20] = sheet(f, [one(11), one(9), one(12), one(10)])
    # IGP portal sheet: frames 0-24, arrows as animations 0 and 1
    igp = dict((i, (16, 16, 0, 0, box(16, 16, team_color(i), 0xFFFFFF))) for i in range(10, 25))
    igp.update({0: (176, 20, 0, 0, b''), 1: (176, 20, 0, 0, b''), 2: (8, 8, 0, 0, box(8, 8, 0x2A4C9C)),
                4: (8, 8, 0, 0, box(8, 8, 0x2A4C9C)), 5: (5, 9, -3, -5, arrow('l')), 6: (5, 9, -2, -5, arrow('r')),
                9: (120, 2, 0, 0, box(120, 2, 0x98A8C0))})
    s['igp'] = sheet([igp.get(i, (16, 16, 0, 0, b'')) for i in range(25)], [one(5), one(6)])
    return s


# ---------------------------------------------------------------- texts and scripts
def read_strings():
    table = {}
    for line in open(os.path.join(ROOT, 'strings.txt'), encoding='utf-8'):
        line = line.rstrip('\n')
        if line and not line.startswith('#'):
            i, _, text = line.partition(' ')
            table[int(i)] = text
    for i, n in NAME.items():
        table[i] = n
    return table


class Script:
    """Compiles scripts.txt; free string slots (54+) receive the literal texts."""
    def __init__(self, table):
        self.table, self.lit, self.vars = table, {}, {}
        self.free = (i for i in range(54, 1000) if i not in table)
        self.screens = {}

    def text(self, tok):
        if tok == '-':
            return -1
        if tok.startswith('#'):
            return int(tok[1:])
        s = tok[1:-1]
        if s not in self.lit:
            self.lit[s] = next(self.free)
            self.table[self.lit[s]] = s
        return self.lit[s]

    def num(self, tok):
        return int(self.vars.get(tok, tok), 0)

    def compile(self, path):
        cur = None
        for raw in open(path, encoding='utf-8'):
            toks = [] if raw.startswith('#') else re.findall(r'"[^"]*"|\S+', raw)
            if not toks:
                continue
            if toks[0].startswith('$'):
                k, v = toks[0].split('=')
                self.vars[k] = v
            elif toks[0] == '=':
                cur = self.screens[int(toks[1])] = [int(toks[2]), []]
            else:
                if toks[0].startswith('@'):
                    want = int(toks.pop(0)[1:])
                    assert len(cur[1]) <= want, raw
                    cur[1] += [b'\x03\x00\x00\x10'] * (want - len(cur[1]))
                cur[1] += self.macro(toks)
        out, ends = b'', []
        for n in range(45):
            items, entries = self.screens[n]
            assert 1 <= len(entries) <= 127, n
            out += bytes([items - 1, len(entries)]) + b''.join(entries)
            ends.append(len(out))
        assert len(out) <= 32767
        return u16(90 + len(out)) + b''.join(u16(e) for e in ends) + out

    def entry(self, typ, frame, flags, payload):
        fl, head = 0, b''
        for f in flags:
            if f == 'h': fl |= 0x10
            elif f == 's': fl |= 0x20
            elif f[0] == 'c':
                fl |= 0x04
                head = bytes([int(f[1:]), 0, 0, 0, 0])
        body = struct.pack('>bbb', typ, frame, fl) + head + payload
        assert len(body) <= 127
        return bytes([len(body)]) + body

    def macro(self, t):
        n = self.num
        k = t[0]
        if k == 'F':
            return [b'\x03\x00\x00\x10']
        if k == 'L':
            return [self.entry(0, 0, t[6:], s16(n(t[1])) + s16(n(t[2])) + u32(n(t[3])) + s16(n(t[4])) + s16(n(t[5])))]
        if k == 'B':
            return [self.entry(1, 0, t[7:], s16(n(t[1])) + s16(n(t[2])) + u32(n(t[3])) + u32(n(t[4]))
                               + s16(n(t[5])) + s16(n(t[6])) + b'\x08\x00')]
        if k in 'TU':
            pal = [int(f[1:]) for f in t[8:] if f[0] == 'p'] or [n(t[3])]
            return [self.entry(2 if k == 'T' else 3, 0, t[8:], s16(n(t[1])) + s16(n(t[2])) + bytes(pal[-1:])
                               + s16(self.text(t[4])) + s16(n(t[5])) + bytes([n(t[6]), n(t[7])]))]
        if k == 'S':
            return [self.entry(n(t[1]), n(t[2]), t[6:], s16(n(t[3])) + s16(n(t[4])) + bytes([n(t[5])]))]
        if k == 'BG':
            return self.macro(['B', '0', '0', '$bg', '-1', '176', '204'])
        if k == 'TITLE':
            return self.macro(['B', '0', '0', '$bar', '-1', '176', '22']) + self.macro(['U', '88', '6', '1', t[1], '172', '12', '1'])
        if k == 'KEYS':
            r = self.macro(['B', '0', '188', '$key', '-1', '176', '16'])
            if t[1] != '-': r += self.macro(['U', '4', '191', '0', t[1], '80', '12', '0'])
            if t[2] != '-': r += self.macro(['U', '172', '191', '0', t[2], '80', '12', '2'])
            return r
        if k == 'HI':  # HI x y w h dy n [first]
            first = n(t[7]) if len(t) > 7 else 0
            return sum((self.macro(['B', t[1], str(n(t[2]) + i * n(t[5])), '$hi', '-1', t[3], t[4], 'c%d' % (first + i)])
                        for i in range(n(t[6]))), [])
        if k == 'COL':  # COL T|U x y dy al "a" ...
            return sum((self.macro([t[1], t[2], str(n(t[3]) + i * n(t[4])), '0', s, '170', '12', t[5]])
                        for i, s in enumerate(t[6:])), [])
        if k == 'HT':  # HT T|U x y [dx,]dy al w n [text]
            dx, dy = ([0] + [int(v) for v in t[4].split(',')])[-2:]
            text = [v for v in t[8:] if v[0] in '"#']
            return sum((self.macro([t[1], str(n(t[2]) + i * dx), str(n(t[3]) + i * dy), '0', (text or ['-'])[0],
                                    t[6], '12', t[5], 'h'] + [v for v in t[8:] if v[0] == 'p'])
                        for i in range(n(t[7]))), [])
        if k == 'AR':  # AR x1 x2 y dy n
            return sum((self.macro(['S', '5', '30', t[1], str(n(t[3]) + i * n(t[4])), '0', 'h'])
                        + self.macro(['S', '5', '31', t[2], str(n(t[3]) + i * n(t[4])), '0', 'h'])
                        for i in range(n(t[5]))), [])
        if k == 'GB':  # GB x y dy w h n fill
            return sum((self.macro(['B', t[1], str(n(t[2]) + i * n(t[3])), t[7], '-1', t[4], t[5], 'h'])
                        for i in range(n(t[6]))), [])
        if k == 'SP':  # SP type frame x y dx dy n
            return sum((self.macro(['S', t[1], t[2], str(n(t[3]) + i * n(t[5])), str(n(t[4]) + i * n(t[6])), '0', 'h'])
                        for i in range(n(t[7]))), [])
        raise ValueError(' '.join(t))


# ---------------------------------------------------------------- data tables, sound, images
def teams():
    """40 team records of 19 bytes: 12 header bytes (0), 7 ratings 0-100."""
    return b''.join(bytes(12) + bytes(45 + (t * 7 + r * 11) % 40 for r in range(7)) for t in range(40))


def players():
    """400 player records of 14 bytes: position 0-4, 4 appearance bytes (0), 9 ratings."""
    return b''.join(bytes([p % 10 % 5, 0, 0, 0, 0]) + bytes(40 + (p * 13 + r * 17) % 50 for r in range(9))
                    for p in range(400))


def midi(note):
    trk = bytes([0, 0xC0, 0, 0, 0x90, note, 80, 48, 0x80, note, 0, 0, 0xFF, 0x2F, 0])
    return b'MThd' + u32(6) + struct.pack('>HHH', 0, 1, 96) + b'MTrk' + u32(len(trk)) + trk


def wrap(data):
    """Tile image for GameCanvas.loadImage: whole PNG as the head, no tail, no variants."""
    return struct.pack('<HHH', len(data), 0, 0) + data + b'\0\0'


def splash():
    def pix(x, y):
        q = ((x - 88) ** 2 + (y - 60) ** 2) ** .5
        if q < 34:
            return 3 if abs(x - 88) < 2 or abs(y - 60) < 2 or abs(q - 20) < 1.2 else 2
        return 4 if y > 150 and (y - 150) % 12 < 2 else 1
    return png(176, 204, pix, [0, 0x212B69, 0xF08020, 0x201008, 0x2A4C9C], False)


def main():
    os.makedirs(OUT, exist_ok=True)
    table = read_strings()
    sc = Script(table)
    files = {NAME[52]: sc.compile(os.path.join(ROOT, 'scripts.txt'))}
    assert max(table) < 65536
    lines = [table.get(i, '') for i in range(max(max(table) + 1, 406))]
    for i in (380, 381, 382):
        assert lines[i].endswith('^')
    files['/0str.bin'] = strtable(lines)
    sh = sheets()
    for i in (0, 12, 18, 19, 20, 22, 26, 31, 34, 36, 42, 46, 47, 48):
        files[NAME[i]] = pack([sh[i]])
    files[NAME[40]] = pack([sh[40]] + [pal_list(TEXT_PALETTES)] * 3)
    kits = pal_list([[team_color(t // 2) if t % 2 == 0 else 0xF0F0F0] for t in range(80)])
    for i in (13, 15):
        files[NAME[i]] = pack([sh[i], kits, pal_list([[0xE0B080]]), kits])
    files['/IGP.bin'] = pack([sh['igp']])
    files[NAME[10]] = pack([teams()])
    files[NAME[11]] = pack([players()])
    files[NAME[50]] = strtable(['Player %d' % (p + 1) for p in range(400)])
    files[NAME[51]] = strtable(sum((['Team %d' % (t + 1), 'T%02d' % (t + 1), 'Team %d' % (t + 1)] for t in range(40)), []))
    igp = ['More games'] * 9 + ['Get it'] * 2 + ['Game %d' % i for i in range(1, 16)] + [''] * 6
    igp[25] = 'OPER'
    igp += ['PR1', 'PR2', 'PR3', 'WN1', 'WN2', 'WN3', 'WN4', 'BS1', 'BS2', 'BS3', 'BS4', 'DEMO', 'Try the demo']
    files['/IGP0.bin'] = strtable(igp)
    files['/s_g.bin'] = pack([midi(60 + 2 * t) for t in range(11)])
    wood = png(16, 16, lambda x, y: 1 + ((x + y * 3) % 16 < 2), [0, 0xB07840, 0x9C6A3A], False)
    lines_png = png(16, 16, lambda x, y: 1 + (y == 0 or x == 0), [0, 0xB07840, 0xFFFFFF], False)
    for f in range(3):
        files[NAME[1 + 2 * f]] = wrap(wood)
        files[NAME[2 + 2 * f]] = wrap(lines_png)
        files[NAME[7 + f]] = pack([u16(58) + u16(30) + bytes(58 * 30 * 2)])
    blank = png(96, 48, lambda x, y: 1, [0, 0x212B69], False)
    for n in ('/SP0.png', '/SP1.png', '/SP2.png', '/DEMO.png'):
        files[n] = blank
    files['/splash.png'] = splash()
    for name, data in sorted(files.items()):
        assert b'\0' in data[:8000], name  # binaries stay out of the text-size count
        with open(os.path.join(OUT, name[1:]), 'wb') as f:
            f.write(data)
    print('%d files, %d bytes, %d strings' % (len(files), sum(map(len, files.values())), len(lines)))


if __name__ == '__main__':
    main()
