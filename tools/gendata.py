#!/usr/bin/env python3
"""Generates the data files the game reads into src/main/resources/.

Run from the repository root:   python3 tools/gendata.py

Python 3 standard library only; the font glyphs are rasterised from the machine's standard
"SansSerif" font by tools/FontRaster.java (run with `java`, headless).

Every file is laid out as the game's readers read it (GameLogic, DataReader, SpriteSheet,
SpriteSet, GameCanvas board loaders); tools/FORMATS.md (team notes) and the comments below
give the layouts. All art is a blank flat-colour placeholder; all texts are short plain labels
where the code shows what a text is for, else "Text <id>".
"""
import os
import re
import struct
import subprocess
import zlib

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
OUT = os.path.join(ROOT, "src", "main", "resources")
SRC = os.path.join(ROOT, "src", "main", "java")

# ---------------------------------------------------------------------------------------------
# Pack tables (GameLogic): file base+n holds entries offsets[n] .. offsets[n+1]-1.
# ---------------------------------------------------------------------------------------------
TABLES = {
    "fontPackOffsets": [0, 1, 2, 3],               # "fn" (fonts)
    "spritePackOffsets": [0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 14, 15, 17, 19, 20, 21, 22, 23, 24,
                         26, 27, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39],          # "s"
    "imagePackOffsets": [0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 14, 15, 16, 17,
                         18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34,
                         35, 36, 37, 38, 39],                                  # "i"
    "boardPackOffsets": [0, 2, 4, 5, 6],          # "l" (boards)
    "tilePackOffsets": [0, 1, 2, 3],               # "t" (tiles)
}


def read_tables():
    """Takes the tables from GameLogic.java when it is there, so the files follow the code."""
    path = os.path.join(SRC, "GameLogic.java")
    tables = dict(TABLES)
    try:
        text = open(path, encoding="utf-8").read()
    except OSError:
        return tables
    for name in list(tables):
        m = re.search(r"\b" + name + r"\s*=\s*(?:new\s+int\s*\[\s*\]\s*)?\{([^}]*)\}", text)
        if m:
            tables[name] = [int(v) for v in m.group(1).replace("\n", " ").split(",") if v.strip()]
    return tables


def chunk_of(offsets, index):
    for n in range(len(offsets) - 1):
        if offsets[n] <= index < offsets[n + 1]:
            return n
    raise ValueError("index %d outside the pack table" % index)


def write_pack(files, base, offsets, entries):
    """entries: dict global index -> bytes. Writes base+n = k LE u32 sizes, then the entries."""
    used = sorted(entries)
    for n in range(len(offsets) - 1):
        ids = list(range(offsets[n], offsets[n + 1]))
        if not ids or not any(i in entries for i in ids):
            continue
        missing = [i for i in ids if i not in entries]
        if missing:
            raise ValueError("%s%d lacks entries %s" % (base, n, missing))
        body = b"".join(struct.pack("<I", len(entries[i])) for i in ids)
        body += b"".join(entries[i] for i in ids)
        files[base + str(n)] = body
    for i in used:
        chunk_of(offsets, i)


# ---------------------------------------------------------------------------------------------
# PNG and image sets (SpriteSheet.load)
# ---------------------------------------------------------------------------------------------
def png_chunk(kind, data):
    return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xFFFFFFFF)


def png_indexed(width, height, pixels, palette, alpha=None):
    """8-bit palette PNG. pixels: list of rows of indices; palette: list of (r,g,b)."""
    sig = b"\x89PNG\r\n\x1a\n"
    ihdr = png_chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 3, 0, 0, 0))
    plte = png_chunk(b"PLTE", b"".join(bytes(c) for c in palette))
    trns = png_chunk(b"tRNS", bytes(alpha)) if alpha else b""
    raw = b"".join(b"\x00" + bytes(row) for row in pixels)
    idat = png_chunk(b"IDAT", zlib.compress(raw, 9))
    iend = png_chunk(b"IEND", b"")
    return sig + ihdr + plte + trns + idat + iend


def png_flat(width, height, rgb):
    return png_indexed(width, height, [[0] * width for _ in range(height)], [rgb])


def argb(r, g, b, a=255):
    return (a << 24) | (r << 16) | (g << 8) | b


def image_set_palette(width, height, pixels, palettes):
    """Palette image set (format 0x20): byte 0x20|frames, u8 palette size (0 = 256),
    frames x size x u32 LE ARGB, u16 LE width, u16 LE height, width*height index bytes."""
    frames = len(palettes)
    size = len(palettes[0])
    assert 1 <= frames <= 15 and 1 <= size <= 256 and all(len(p) == size for p in palettes)
    out = bytearray([0x20 | frames, size & 0xFF])
    for pal in palettes:
        for c in pal:
            out += struct.pack("<I", c & 0xFFFFFFFF)
    out += struct.pack("<HH", width, height)
    for row in pixels:
        out += bytes(row)
    assert len(pixels) == height and all(len(r) == width for r in pixels)
    return bytes(out)


HUES = [(230, 80, 60), (60, 160, 230), (80, 200, 90), (240, 200, 50), (200, 90, 220),
        (250, 140, 40), (60, 210, 200), (160, 160, 160), (120, 90, 230), (230, 110, 160),
        (150, 210, 60), (90, 120, 150), (210, 170, 120), (110, 200, 150), (190, 60, 90)]


def flat_image_set(width, height, frames, base=0, stripe_w=None, stripes=1, backdrop=None):
    """A blank flat-colour sheet: index 0 transparent, then one colour per stripe (columns of
    stripe_w px, the variant stripes of the sprite set drawn from it); one palette per frame,
    each frame shifting the colours (frames of a palette set are colour variants of one
    picture). backdrop: an extra colour at index 1 that no pixel uses (the logo's background)."""
    first = 1 if backdrop is None else 2
    pals = []
    for f in range(frames):
        pal = [0x00000000] + ([] if backdrop is None else [argb(*backdrop)])
        for st in range(stripes):
            pal.append(argb(*HUES[(base + st + 4 * f) % len(HUES)]))
        pals.append(pal)
    pixels = []
    for y in range(height):
        row = []
        for x in range(width):
            st = x // stripe_w if stripe_w and x < stripe_w * stripes else 0
            row.append(first + st)
        pixels.append(row)
    return image_set_palette(width, height, pixels, pals)


# ---------------------------------------------------------------------------------------------
# Font: fn0 char map, fn1 header + glyph table, fn2 glyph sheet (GameLogic.loadCharMap /
# loadFontData)
# ---------------------------------------------------------------------------------------------
FONT_NAME, FONT_STYLE, FONT_SIZE = "SansSerif", 1, 11   # java.awt.Font BOLD 11 px
# Glyph id 0 must be ' ' (the soft wrap point); ids 0 and 1 both advance by the space width, so
# id 1 is the no-break space. Then printable ASCII. loadCharMap appends the pilcrow itself.
CHARS = [" ", "\u00a0"] + [chr(c) for c in range(0x21, 0x7F)]


def rasterise(chars):
    cmd = ["java", "-Djava.awt.headless=true", os.path.join(ROOT, "tools", "FontRaster.java"),
           FONT_NAME, str(FONT_STYLE), str(FONT_SIZE)] + [str(ord(c)) for c in chars]
    out = subprocess.run(cmd, check=True, capture_output=True, text=True).stdout.splitlines()
    asc, desc = map(int, out[0].split()[1:])
    glyphs = {}
    i = 1
    while i < len(out):
        _, cp, adv = out[i].split()
        rows = out[i + 1:i + 1 + asc + desc]
        glyphs[chr(int(cp))] = (int(adv), [[ch == "1" for ch in r] for r in rows])
        i += 1 + asc + desc
    return asc, desc, glyphs


def build_font():
    asc, desc, glyphs = rasterise([c for c in CHARS if c != "\u00a0"])
    # Crop the rows no glyph uses, keep one row of outline above and below.
    inked = [y for c, (adv, rows) in glyphs.items() for y, r in enumerate(rows) if any(r)]
    top, bottom = min(inked), max(inked)
    ascent = asc - top + 1               # baseline, measured from the line top
    height = bottom - top + 3            # line height = font height
    space = glyphs[" "][0]
    letter_spacing = -1                  # cells carry a 1 px outline each side; they overlap
    cells = []                           # (glyph id, width, pixels)
    for gid, ch in enumerate(CHARS):
        if ch in (" ", "\u00a0"):
            continue
        adv, rows = glyphs[ch]
        w = adv + 2
        ink = [[False] * w for _ in range(height)]
        for y in range(top, bottom + 1):
            for x in range(adv):
                if rows[y][x]:
                    ink[y - top + 1][x + 1] = True
        pix = [[0] * w for _ in range(height)]
        for y in range(height):
            for x in range(w):
                if ink[y][x]:
                    pix[y][x] = 1
                elif any(0 <= y + dy < height and 0 <= x + dx < w and ink[y + dy][x + dx]
                         for dy in (-1, 0, 1) for dx in (-1, 0, 1)):
                    pix[y][x] = 2
        cells.append((gid, w, pix))
    # Shelf-pack the cells into a sheet at most 255 px wide (srcX/srcY are read as bytes).
    sheet_w = 250
    placed, x, y = [], 0, 0
    for gid, w, pix in cells:
        if x + w > sheet_w:
            x, y = 0, y + height
        placed.append((gid, w, x, y, pix))
        x += w
    sheet_h = y + height
    assert sheet_h <= 255
    sheet = [[0] * sheet_w for _ in range(sheet_h)]
    for gid, w, sx, sy, pix in placed:
        for yy in range(height):
            sheet[sy + yy][sx:sx + w] = pix[yy]
    fn0 = struct.pack(">H", len(CHARS)) + b"".join(struct.pack(">H", ord(c)) for c in CHARS)
    hdr = bytearray([height, ascent, space + 1, letter_spacing & 0xFF])
    recs = [(0, space + 1, 0, 0, 0, 0), (1, space + 1, 0, 0, 0, 0)]
    recs += [(gid, w, height, sx, sy, ascent) for gid, w, sx, sy, pix in placed]
    hdr += struct.pack(">HH", len(recs), 0)      # glyph count, line gap
    for gid, w, h, sx, sy, yo in recs:
        hdr += struct.pack(">H", gid) + bytes([w, h, sx, sy, yo])
    fn2 = image_set_palette(sheet_w, sheet_h, sheet,
                            [[0x00000000, argb(255, 255, 255), argb(24, 24, 40)]])
    return fn0, bytes(hdr), fn2


# ---------------------------------------------------------------------------------------------
# Texts: language list I and string packs PACK<lang>_<chunk> (GameLogic.loadLanguages,
# loadPackChunk)
# ---------------------------------------------------------------------------------------------
TEXT_COUNT = 330   # GameLogic.initPacks: stringsOfPack = new short[330][]

# Where the code shows what a text is for, a short plain label (the comment names the place in
# the code); every other id 0..329 is "Text <id>".
LABELS = {
    103: "Results",          # GameCanvas results dialog title (board, gameMode 80)
    105: "Press 5",          # GameScreen.drawTitle prompt; updateTitle leaves on key 5 (mask 32)
    107: "Paused",           # GameLogic.drawPauseScreen: the paused screen text
    115: "Up",               # GameLogic.buildSystemString: "2 <121> <115>" ... key 2
    116: "Down",             # key 8
    117: "Left",             # key 4
    118: "Right",            # key 6
    119: "Fire",             # key 5
    121: "or",               # the word between a key digit and its direction
    123: "Yes",              # confirm rows of menus 14..16, 24, 26, 28, 29; board yes/no box
    124: "No",
    126: "Options",          # main menu row, menu 3 title, help row (menu 10), pause row
    127: "Help",             # main menu row, menu 4 title, pause row
    128: "Exit",             # main menu row (command 22 -> menu 15); soft-key icon 4
    129: "Quit",             # pause menu row (command 26 -> menu 16)
    131: "Select",           # left soft key (command 1)
    133: "Back",             # right soft key (command 2)
    134: "Sound",            # menu 1 title, options row, drawn as "Sound: <148..151>"
    136: "Language",         # options row (command 24 -> menu 0)
    137: "Info link",        # main menu row shown when MIDlet-Info-URL is set
    138: "Quit?",            # menu 14 question (Yes runs openInfoUrl)
    139: "Exit?",            # menu 15 question (Yes saves and ends the MIDlet)
    140: "Quit?",            # menu 16 question (minigame from a party game)
    141: "Quit?",            # menu 16 question (otherwise)
    142: "New game?",        # menu 24 question (Yes starts a new game over the saved one)
    143: "Reset progress?",  # menu 26 question (Yes runs resetAll)
    144: "Restart?",         # menu 28 question (minigame)
    145: "Restart?",         # menu 29 question (board)
    146: "Reset progress",   # options row (command 10 -> menu 26)
    148: "Off",              # audio mode 0
    149: "On",               # audio mode 1 (music)
    150: "Effects",          # audio mode 2 (sound effects only)
    151: "Music and effects",  # audio mode 3
    152: "Loading",          # GameCanvas drawLoadingText (dots are appended)
    153: "Continue",         # menus 20/21 row (saved game)
    154: "",                 # blank: no title / no soft key / empty line in text pages
    155: "Play",             # main menu row, menu 18 title
    156: "Resume",           # pause menu row (command 30)
    157: "Restart",          # pause menu row (command 31)
    174: "Mode A",           # menu 18 row (command 32) and menu 20 title
    175: "Mode B",           # menu 18 row (command 33) and menu 21 title
    176: "Free play",        # menu 19 title
    177: "Free play",        # menu 18 row (command 34 -> menu 19)
    178: "New game",         # menus 20/21 row (command 35)
    180: "Select board",     # menu 23 title (board select)
    181: "Results",          # GameCanvas results dialog title (minigame)
    182: "1st place",        # results: 182 + place of player 0
    183: "2nd place",
    184: "3rd place",
    185: "Results",          # GameCanvas results dialog title (game type 10)
    193: "Time",             # GameCanvas timer label "<193>:45"
    199: "Achievement unlocked",  # GameCanvas achievement popup title
    201: "Board 1",          # menu 23 rows (command 37: board 0..2)
    202: "Board 2",
    203: "Board 3",
    204: "Achievements",     # main menu row, menu 13 title
    205: "Progress:",        # achievements list: "<205> <counter>" under a locked one
    210: "Exit",             # main menu right soft key (command 22 -> menu 15); icon 4
    212: "OK",               # confirm soft key (menus 22, 25)
}
for _i in range(13):       # menu 19 rows 158..170 = free-play minigames 0..12 (command 29)
    LABELS[158 + _i] = "Minigame %d" % (_i + 1)


def text_of(tid):
    return LABELS.get(tid, "Text %d" % tid)


def encode(text):
    out = []
    for ch in text:
        if ch == "\n":
            out.append(0xFFFE)
        else:
            out.append(CHARS.index(ch))   # raises on a character the font lacks
    return out


def build_texts():
    body = struct.pack(">hh", 0, TEXT_COUNT)
    for tid in range(TEXT_COUNT):
        codes = encode(text_of(tid))
        body += struct.pack(">h", len(codes)) + b"".join(struct.pack(">H", c) for c in codes)
    packs = {"PACK0_0": body}
    # Chunks 1..5 exist (loadPackSet may read all six) and hold no strings: every id sits in
    # chunk 0, so loading chunk 0 alone already makes every text present.
    for n in range(1, 6):
        packs["PACK0_%d" % n] = struct.pack(">hh", 0, 0)
    # I: byte count, byte max id, {byte id, UTF name (matched to MIDlet-Languages), UTF shown}
    lang = struct.pack(">bb", 1, 0) + struct.pack(">b", 0)
    for s in ("en", "English"):
        b = s.encode("utf-8")
        lang += struct.pack(">H", len(b)) + b
    encode("English")
    packs["I"] = lang
    return packs


# ---------------------------------------------------------------------------------------------
# Music a0..a6 (GameLogic.createPlayer: "a" + (id & 0x1ff), ids 32768..32774), idle timeout c.p
# ---------------------------------------------------------------------------------------------
def vlq(n):
    out = [n & 0x7F]
    n >>= 7
    while n:
        out.append(0x80 | (n & 0x7F))
        n >>= 7
    return bytes(reversed(out))


def midi(notes, program, tempo_us=500000):
    """Format 0, one track, 96 ticks per quarter; notes: list of (pitch, quarters)."""
    ev = vlq(0) + b"\xFF\x51\x03" + tempo_us.to_bytes(3, "big")
    ev += vlq(0) + bytes([0xC0, program])
    for pitch, q in notes:
        ev += vlq(0) + bytes([0x90, pitch, 90])
        ev += vlq(int(96 * q)) + bytes([0x80, pitch, 0])
    ev += vlq(0) + b"\xFF\x2F\x00"
    return b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", len(ev)) + ev


MUSIC = [
    [(60, 1), (64, 1), (67, 1), (72, 1), (67, 1), (64, 1), (60, 2)],   # a0 menu
    [(57, 1), (60, 1), (64, 1), (60, 1), (57, 2)],                     # a1
    [(62, .5), (66, .5), (69, .5), (74, .5), (69, .5), (66, .5), (62, 1)],
    [(65, 1), (69, 1), (72, 1), (69, 1), (65, 2)],
    [(67, .5), (71, .5), (74, .5), (71, .5), (67, 1)],
    [(72, .5), (76, .5), (79, 1.5)],                                   # a5 short jingle
    [(67, .5), (64, .5), (60, 1.5)],                                   # a6 short jingle
]


# ---------------------------------------------------------------------------------------------
# Sprite (animation) sets s<n>: SpriteSet.load, layout in tools/FORMATS.md ("s<n> sprite sets").
# Placeholder form used here: frame k = the one element of animation k (so a frame index and an
# animation index name the same picture); every frame has ANCHORS empty anchor parts (0x0 cell)
# then its visible cell as the last part (drawn first); one visible cell per frame per colour
# stripe; sequence s draws stripe s % stripes (so palette/variant values pick a colour).
# ---------------------------------------------------------------------------------------------
ANIMS = 64          # every set: more animations (and frames) than any index the code uses
SEQUENCES = 8       # more than any palette/variant value the code sets (0..5)
ANCHORS = 3         # parts 0..2 are anchor points (getPartX/getPartY(frame, 0..2))
DEFAULT_FRAME = (16, 16, "c")   # 16 px board step; origin "c" centre, "tl" top-left, ...


def origin(w, h, where):
    return {"c": (w // 2, h // 2), "tl": (0, 0), "tr": (w, 0), "bl": (0, h), "br": (w, h),
            "b": (w // 2, h), "t": (w // 2, 0)}[where] if isinstance(where, str) else where


# set id -> {"frames": {anim: (w, h, origin[, anchors])}, "elems": {anim: n}, "stripes": n}
# Sizes follow what the callers lay out by (comments name them); everything else is 16x16.
SPRITE_SETS = {
    # 0: logo (GameScreen.initLogo: UnitActor(0, 0) centred on the screen; image set i2)
    0: {"frames": {0: (96, 48, "c")}},
    # 2: board effects (UnitActor(0, 2)): anim 9 the dice roll and 10 its landing (UnitActor
    # states 3/4 act at the middle element and go on at the end), 8/9 the castle effects
    # (GameCanvas.updateMode: performAction on the one tick at the middle element). They need
    # more than two elements, each lasting one tick, then an end hold (duration 0).
    2: {"elems": {8: 5, 9: 5, 10: 5}, "ticks": {8: [1, 1, 1, 1, 0], 9: [1, 1, 1, 1, 0],
                                                 10: [1, 1, 1, 1, 0]}},
    # 7/8: board pieces and HUD icons (players: sheet 7 for character 0, 8 for the others,
    # palette = config[4t+2]: 0 on sheet 7, 1..4 on sheet 8, one stripe each). initBoard:
    # findFrame(34,0) with anchors 0 and 1 (tokens);
    # anim 40 HUD/dialog icon, 42 the "x" sign, 44 the route arrow (GameCanvas).
    7: {"frames": {34: (16, 16, "c", [(4, 4), (12, 4), (8, 12)]), 40: (14, 14, "c"),
                   42: (8, 8, "c"), 44: (8, 8, "c"), 1: (14, 16, "b")}, "stripes": 4},
    8: {"frames": {34: (16, 16, "c", [(4, 4), (12, 4), (8, 12)]), 40: (14, 14, "c"),
                   42: (8, 8, "c"), 44: (8, 8, "c"), 1: (14, 16, "b")}, "stripes": 5},
    # 10: GameScreen two-slot picker bars (palettes 1..4, anim 1)
    10: {"frames": {1: (16, 24, "b")}, "stripes": 5},
    # 11: menu widgets (GameScreen.drawFrameBox 0..8, highlight box 14..25, arrows 10..13,
    # meter 9, border/arrow size 26, marker 27)
    11: {"frames": {0: (8, 8, "tl"), 1: (8, 4, "tl"), 2: (4, 4, "tr"), 3: (4, 8, "tr"),
                    4: (4, 4, "br"), 5: (8, 4, "bl"), 6: (4, 4, "bl"), 7: (4, 8, "tl"),
                    8: (4, 4, "tl"), 9: (8, 8, "c"), 10: (8, 8, "c"), 11: (8, 8, "c"),
                    12: (8, 8, "c"), 13: (8, 8, "c"), 14: (4, 4, "tl"), 15: (4, 4, "tr"),
                    16: (4, 4, "br"), 17: (4, 4, "bl"), 18: (4, 4, "tl"), 19: (4, 4, "tr"),
                    20: (4, 4, "br"), 21: (4, 4, "bl"), 22: (4, 4, "tl"), 23: (4, 4, "tr"),
                    24: (4, 4, "br"), 25: (4, 4, "bl"), 26: (4, 4, "c"), 27: (8, 8, "c")}},
    # 12: menu background ground tile (GameScreen.drawGround: tiled from the centre at the
    # bottom line by getFrameWidth(0, 0))
    12: {"frames": {0: (32, 24, "b")}},
    # 13: soft keys (GameScreen.drawSoftKey: tiles 0..2 drawn at x 0 / centre / right edge on
    # the bottom line, icons 3 ok, 4 exit, 5 back centred in the tile); also minigame 0's
    # playfield set (BonusGame: frameWidths[0] = platform size; the ground strip steps by the width
    # of anim 5, the ceiling strip by the width of anim 6 minus 8, so anim 6 is wider than 8)
    13: {"frames": {0: (24, 16, "bl"), 1: (24, 16, "b"), 2: (24, 16, "br"),
                    3: (12, 12, (6, 14)), 4: (12, 12, (6, 14)), 5: (12, 12, (6, 14)),
                    6: (32, 8, "tl")}, "columns": {3: 1, 4: 2, 5: 3}},
    # 14: results podium (GameScreen.drawResults: frame of anim 0, players on anchors 0..2);
    # also minigame 1's set (BonusGame.layoutIcons: the width of frame 0 is labelWidth; the
    # marker steps (60 - labelWidth / 2) / 8 px a frame, so it is under 120; the label scrolls
    # out until it is labelWidth past the left edge, and the swept units with it must get two
    # of their widths past it, so it is over 52 with the 16 px units)
    14: {"frames": {0: (64, 48, "c", [(32, 0), (10, 14), (54, 22)])}},
    # 16: minigame 2 (BonusGame: frame 0 is the ground tile drawn from its top-left in steps
    # of its size over the whole screen; stepX/stepY of frames 0..2 are offsets/limits stored
    # as bytes; UnitActor draws anim 1 with element = direction 0..31)
    16: {"frames": {0: (16, 16, "tl"), 1: (16, 16, "tl"), 2: (16, 16, "tl")}, "elems": {1: 32}},
    # 17: minigame 3 (BonusGame.startWheel: the wheel's x and y radii are half of frame 0's
    # width and height; the sectors sit 10 px inside them, the players 6 px outside; the pivot
    # is 67 px above the bottom, so the y radius stays under 60)
    17: {"frames": {0: (112, 64, "c")}},
    # 18: slot machine (GameCanvas: anim 1 the frame, anim 2 a reel with the three reels at
    # anchors of frame 2 measured from the frame's top-left, 3 and 7 borders)
    18: {"frames": {1: (180, 64, "tl"), 2: (48, 48, "tl", [(10, 8), (66, 8), (122, 8)]),
                    3: (6, 6, "tl"), 7: (4, 4, "tl")}},
    # 19: HUD numbers and reel symbols (0..3 countdown, 10..19 digits, 20/21 signs; symbols)
    19: {"frames": dict([(k, (32, 32, "c")) for k in range(4)] +
                        [(10 + d, (8, 12, "c")) for d in range(12)])},
}


def sprite_set(spec):
    frames = []
    for k in range(ANIMS):
        f = spec.get("frames", {}).get(k, DEFAULT_FRAME)
        w, h, where = f[0], f[1], f[2]
        ox, oy = origin(w, h, where)
        anchors = f[3] if len(f) > 3 else [((2 * i + 1) * w // (2 * ANCHORS), h // 2)
                                         for i in range(ANCHORS)]
        frames.append((w, h, ox, oy, anchors))
    stripes = spec.get("stripes", 1)
    cols = spec.get("columns", {})      # anim -> colour column (a frame in its own colour)
    ncol = 1 + max(cols.values(), default=0)
    sw = max(w for w, h, ox, oy, a in frames)
    sh = max(h for w, h, ox, oy, a in frames)
    F = len(frames)
    # cell rows: for each stripe s: F visible cells then the empty anchor cell
    cells = []
    for s in range(stripes):
        for k, (w, h, ox, oy, a) in enumerate(frames):
            cells.append(((s * ncol + cols.get(k, 0)) * sw, 0, w, h))
        cells.append((0, 0, 0, 0))
    C = len(cells)
    out = bytearray(struct.pack("<HH", 0xF000, C))
    for c in cells:
        out += struct.pack("<hhhh", *c)
    out += struct.pack("<H", SEQUENCES)
    for s in range(SEQUENCES):
        base = (s % stripes) * (F + 1)
        seq = [base + i for i in range(F + 1)] + list(range(F + 1, C))
        out += b"".join(struct.pack("<h", v) for v in seq[:C])
    out += struct.pack("<H", F)
    for w, h, ox, oy, a in frames:
        out += struct.pack("<hhhhB", ox, oy, w, h, len(a) + 1)
    for k, (w, h, ox, oy, a) in enumerate(frames):
        for px, py in a:
            out += struct.pack("<hhhB", F, px, py, 0)      # the empty cell: an anchor point
        out += struct.pack("<hhhB", k, 0, 0, 0)            # the visible cell, at the top-left
    elems = spec.get("elems", {})
    ticks = spec.get("ticks", {})
    out += struct.pack("<H", ANIMS)
    out += bytes(elems.get(k, 1) for k in range(ANIMS))
    for k in range(ANIMS):
        for e in range(elems.get(k, 1)):
            # frame k, no offset, duration 0 (hold: the animation rests there and reports done)
            # unless "ticks" gives the element's duration
            out += struct.pack("<hhhBB", k, 0, 0, ticks.get(k, [0] * 64)[e], 0)
    return bytes(out), (stripes * ncol * sw, sh)


# Which image set each sprite set draws from (GameCanvas.loadSpriteImages /
# overlays / the minigame load queues); an image set serving several sprite sets
# takes the first one's colour stripes.
IMAGE_OF_SET = {0: [2], 2: [3], 3: [4], 4: [5], 5: [6], 7: [8], 8: [9], 9: [10], 11: [11], 12: [12], 13: [13, 14], 14: [14, 15],
                15: [16], 16: [17], 17: [18], 18: [19], 19: [20], 20: [21]}
IMAGE_FRAMES = 5     # > every UnitActor frame / SpriteSet.sheetFrame value the code sets (0..3)
LOGO_BACKDROP = (16, 24, 48)   # GameScreen.drawLogo fills the screen with palette[0][1]


def build_images_and_sprites(tables):
    files = {}
    sprites, extents, stripe = {}, {}, {}
    for sid in range(21):
        spec = SPRITE_SETS.get(sid, {})
        data, ext = sprite_set(spec)
        sprites[sid] = data
        extents[sid] = ext
    write_pack(files, "s", tables["spritePackOffsets"], sprites)
    # One sheet size for every image set: large enough for the cells of any sprite set, so a
    # sprite set drawn from another image set than the one listed still shows whole.
    uw = max(w for w, h in extents.values())
    uh = max(h for w, h in extents.values())
    owner = {}
    for pass_ in (0, 1):                  # an image set's colours follow its first user
        for sid, imgs in sorted(IMAGE_OF_SET.items()):
            for i in imgs[:1] if pass_ == 0 else imgs:
                owner.setdefault(i, sid)
    images = {
        0: png_flat(240, 320, (40, 60, 120)),      # title picture (GameScreen.initTitle)
        1: png_flat(160, 100, (60, 120, 60)),      # splash picture (GameScreen.initSplash)
    }
    for i in range(2, 22):
        sid = owner.get(i)
        spec = SPRITE_SETS.get(sid, {}) if sid is not None else {}
        stripes = spec.get("stripes", 1) * (1 + max(spec.get("columns", {}).values(), default=0))
        sw = extents[sid][0] // stripes if sid is not None else uw
        images[i] = flat_image_set(uw, uh, IMAGE_FRAMES, base=i, stripe_w=sw, stripes=stripes,
                                   backdrop=LOGO_BACKDROP if i == 2 else None)
    write_pack(files, "i", tables["imagePackOffsets"], images)
    return files



# ---------------------------------------------------------------------------------------------
# Boards l<n> and tiles t<n> (GameCanvas.loadTileLayers reads l-entry 2k, the tile layers;
# loadLevel reads l-entry 2k+1, the object records (GameCanvas loadMap); loadTileImages reads
# t-entry k). Board k uses entries 2k / 2k+1 of "l" (boardPackOffsets) and entry k of "t".
# ---------------------------------------------------------------------------------------------
TILE = 8
STEP = 16            # GameCanvas buildSegments: one track slot per 16 px of path
# Object record types (GameCanvas loadLevel, GameCanvas typeToFlag): 162 the path (its
# first point is the start square, flag 2048|4 = payout), 160 flag 1 bonus square, 161 flag 2
# choice (3 choices), 163 flag 8 choice (4 choices), 164 flag 16 castle. Plain slots become
# cookie squares (0x40); the corner between two diagonal legs becomes a free square (0x80000).
# Record: u8 type, s16 LE x, s16 LE y, u8 anim, u8 key (GameCanvas keyTable pair: sprite set,
# image set), u8 unused, u8 param, and for 160..164: s8 point count, points x (s16 LE x, y).
KEYS = {162: (0, 0), 160: (1, 1), 161: (2, 2), 163: (2, 3), 164: (3, 0)}   # type: (key, anim)

# Three closed tracks (pixel corners, walked in order; the last corner is one step from the
# first, which closes the loop; diagonal legs go 16 px across per 8 px down or up, and two
# diagonal legs in a row make a free square at their corner). Squares: (type, corner index of
# the straight leg it sits on, steps from that corner).
BOARDS = [
    {"size": (40, 50),
     "corners": [(48, 64), (272, 64), (272, 336), (192, 336), (160, 352), (128, 336),
                 (48, 336), (48, 80)],
     "squares": [(164, 0, 3), (161, 0, 7), (164, 0, 11), (160, 1, 4), (164, 1, 9),
                 (163, 1, 13), (160, 2, 2), (164, 6, 3), (161, 6, 9), (160, 6, 13)]},
    {"size": (44, 44),
     "corners": [(48, 48), (304, 48), (304, 176), (176, 176), (176, 304), (144, 320),
                 (112, 304), (48, 304), (48, 64)],
     "squares": [(164, 0, 4), (161, 0, 9), (164, 0, 13), (160, 1, 4), (164, 2, 3),
                 (163, 3, 4), (160, 6, 2), (164, 7, 3), (161, 7, 8), (160, 7, 12)]},
    {"size": (40, 50),
     "corners": [(64, 48), (240, 48), (240, 160), (272, 176), (240, 192), (240, 352),
                 (64, 352), (64, 64)],
     "squares": [(164, 0, 4), (161, 0, 8), (160, 1, 3), (164, 4, 3), (163, 4, 7),
                 (164, 5, 4), (161, 5, 8), (160, 6, 5), (164, 6, 12), (160, 6, 16)]},
]


def track_slots(corners):
    """Slot positions and flags as GameCanvas buildSegments makes them (path nodes only)."""
    legs = list(zip(corners, corners[1:] + corners[:1]))
    slots = []
    for (x0, y0), (x1, y1) in legs[:-1]:
        dx, dy = x1 - x0, y1 - y0
        n = max(abs(dx), abs(dy)) // STEP
        sx = (dx > 0) - (dx < 0)
        sy = (dy > 0) - (dy < 0)
        for i in range(n):
            if dx and dy:
                slots.append((x0 + sx * STEP * i, y0 + sy * STEP // 2 * i))
            else:
                slots.append((x0 + sx * STEP * i, y0 + sy * STEP * i))
    slots.append(corners[-1])
    return slots


def board_records(board):
    corners = board["corners"]
    recs = []
    key, anim = KEYS[162]
    x, y = corners[0]
    body = struct.pack("<BhhBBBBb", 162, x, y, anim, key, 0, 0, len(corners))
    body += b"".join(struct.pack("<hh", cx, cy) for cx, cy in corners)
    recs.append(body)
    squares = []
    for kind, corner, steps in board["squares"]:
        (x0, y0), (x1, y1) = corners[corner], corners[(corner + 1) % len(corners)]
        assert x0 == x1 or y0 == y1, "squares sit on straight legs"
        sx = (x1 > x0) - (x1 < x0)
        sy = (y1 > y0) - (y1 < y0)
        px, py = x0 + sx * STEP * steps, y0 + sy * STEP * steps
        assert min(x0, x1) <= px <= max(x0, x1) and min(y0, y1) <= py <= max(y0, y1)
        key, anim = KEYS[kind]
        body = struct.pack("<BhhBBBBb", kind, px, py, anim, key, 0, 0, 1)
        body += struct.pack("<hh", px, py)
        recs.append(body)
        squares.append((kind, px, py))
    data = b"\x00" * 6 + bytes([len(recs)]) + b"".join(recs)
    return data, squares


def board_tiles(board, squares):
    """Tile layer: 0 ground, 1 path, 2 special square, 3 castle (8 px tiles; a 16 px square
    covers the 2x2 tiles around its centre)."""
    w, h = board["size"]
    grid = [[0] * w for _ in range(h)]

    def paint(px, py, t):
        for ty in (py // TILE - 1, py // TILE):
            for tx in (px // TILE - 1, px // TILE):
                if 0 <= tx < w and 0 <= ty < h:
                    grid[ty][tx] = t
    for px, py in track_slots(board["corners"]):
        paint(px, py, 1)
    for kind, px, py in squares:
        paint(px, py, 3 if kind == 164 else 2)
    size = w * h
    # 4 bytes skipped, byte 4 = count of further bytes to skip (0), byte 5 = layer count (1);
    # layer: u8 has-mask (1), u16 LE width, u16 LE height, 2 bytes skipped, width*height tile
    # ids (255 reads as 0), then size/4 mask bytes (2 bits per cell, all 0 = no transform).
    data = b"\x00" * 4 + bytes([0, 1])
    data += bytes([1]) + struct.pack("<HH", w, h) + b"\x00\x00"
    data += bytes(v for row in grid for v in row)
    data += b"\x00" * (size >> 2)
    return data


TILE_COLOURS = [(70, 130, 60), (200, 180, 120), (230, 120, 60), (150, 60, 160)]


def tile_set():
    """t-entry: u8 variant count, u16 LE palette block length, the blocks (a PLTE chunk each),
    33 bytes PNG signature + IHDR, 12 bytes IEND, u8 tile count, per tile u16 LE length + its
    IDAT chunk; GameCanvas joins prefix + palette + IDAT + IEND into one 8x8 PNG per tile."""
    png = png_indexed(TILE, TILE, [[0] * TILE] * TILE, TILE_COLOURS)
    prefix, trailer = png[:33], png[-12:]
    plte = png_chunk(b"PLTE", b"".join(bytes(c) for c in TILE_COLOURS))
    out = bytearray([1]) + struct.pack("<H", len(plte)) + plte + prefix + trailer
    out.append(len(TILE_COLOURS))
    for t in range(len(TILE_COLOURS)):
        raw = b"".join(b"\x00" + bytes([t] * TILE) for _ in range(TILE))
        idat = png_chunk(b"IDAT", zlib.compress(raw, 9))
        out += struct.pack("<H", len(idat)) + idat
    return bytes(out)


def build_boards(tables):
    files = {}
    levels, tiles = {}, {}
    for k, board in enumerate(BOARDS):
        records, squares = board_records(board)
        levels[2 * k] = board_tiles(board, squares)
        levels[2 * k + 1] = records
        tiles[k] = tile_set()
    write_pack(files, "l", tables["boardPackOffsets"], levels)
    write_pack(files, "t", tables["tilePackOffsets"], tiles)
    return files


def build_all():
    tables = read_tables()
    files = {}
    fn0, fn1, fn2 = build_font()
    write_pack(files, "fn", tables["fontPackOffsets"], {0: fn0, 1: fn1, 2: fn2})
    files.update(build_texts())
    files["c.p"] = b"\x00\x00\x00" + struct.pack(">h", 3000)   # idle timeout 3000 ms
    for n, notes in enumerate(MUSIC):
        files["a%d" % n] = midi(notes, program=[0, 0, 11, 24, 73, 56, 56][n])
    files.update(build_images_and_sprites(tables))
    files.update(build_boards(tables))
    return files


def main():
    files = build_all()
    os.makedirs(OUT, exist_ok=True)
    for name, data in sorted(files.items()):
        with open(os.path.join(OUT, name), "wb") as f:
            f.write(data)
    print("wrote %d files to %s" % (len(files), os.path.relpath(OUT, ROOT)))


if __name__ == "__main__":
    main()
