#!/usr/bin/env python3
"""Self-check of src/main/resources: parses every data file with the layout the game's readers
use (a Python reading of GameLogic, DataReader, SpriteSheet, SpriteSet, GameCanvas.3/.6) and
fails on anything they could not read. Run: python3 tools/checkdata.py (or gendata.py --check).
"""
import os
import struct
import sys
import zlib

sys.dont_write_bytecode = True
sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
import gendata  # noqa: E402  (tables, expected counts)

OUT = gendata.OUT
errors = []


def fail(msg):
    errors.append(msg)


def load(name):
    path = os.path.join(OUT, name)
    if not os.path.exists(path):
        fail("missing resource /%s" % name)
        return None
    return open(path, "rb").read()


def pack_entry(base, offsets, index):
    """DataReader.readChunk: file base+n, k LE u32 sizes then the entries in order."""
    n = gendata.chunk_of(offsets, index)
    data = load(base + str(n))
    if data is None:
        return None
    k = offsets[n + 1] - offsets[n]
    sizes = struct.unpack_from("<%dI" % k, data, 0)
    if 4 * k + sum(sizes) != len(data):
        fail("%s%d: sizes %s do not add up to the file length %d" % (base, n, sizes, len(data)))
    pos = 4 * k + sum(sizes[:index - offsets[n]])
    return data[pos:pos + sizes[index - offsets[n]]]


class Reader:
    def __init__(self, data):
        self.d, self.p = data, 0

    def u8(self):
        v = self.d[self.p]
        self.p += 1
        return v

    def s8(self):
        v = self.u8()
        return v - 256 if v > 127 else v

    def le16(self):
        v = struct.unpack_from("<h", self.d, self.p)[0]
        self.p += 2
        return v

    def le32(self):
        v = struct.unpack_from("<i", self.d, self.p)[0]
        self.p += 4
        return v

    def be16(self):
        v = struct.unpack_from(">H", self.d, self.p)[0]
        self.p += 2
        return v

    def bytes(self, n):
        v = self.d[self.p:self.p + n]
        if len(v) != n:
            raise IndexError("read past the end")
        self.p += n
        return v


def check_png(data, what):
    if data[:8] != b"\x89PNG\r\n\x1a\n":
        fail("%s: not a PNG" % what)
        return None
    pos, idat, w, h = 8, b"", 0, 0
    while pos < len(data):
        ln, kind = struct.unpack_from(">I4s", data, pos)
        body = data[pos + 8:pos + 8 + ln]
        crc = struct.unpack_from(">I", data, pos + 8 + ln)[0]
        if zlib.crc32(kind + body) & 0xFFFFFFFF != crc:
            fail("%s: bad CRC in %s" % (what, kind))
        if kind == b"IHDR":
            w, h = struct.unpack_from(">II", body)
        if kind == b"IDAT":
            idat += body
        pos += 12 + ln
    raw = zlib.decompress(idat)
    if len(raw) != h * (w + 1):
        fail("%s: pixel data %d bytes for %dx%d" % (what, len(raw), w, h))
    return w, h


def image_set(data, what):
    """SpriteSheet.load: returns (format, frames, width, height, palettes)."""
    r = Reader(data)
    info = r.u8()
    frames, fmt = info & 15, info & 48
    if frames < 1:
        fail("%s: no frames" % what)
    if fmt == 32:
        size = r.u8() or 256
        pals = [[r.le32() for _ in range(size)] for _ in range(frames)]
        w = r.le16() & 0xFFFF
        h = r.le16() & 0xFFFF
        pix = r.bytes(w * h)
        if max(pix) >= size:
            fail("%s: pixel index beyond the palette" % what)
        return fmt, frames, w, h, pals
    if fmt == 0:
        size = r.le32()
        r.le16()
        png = r.bytes(size)
        w, h = check_png(png, what)
        return fmt, frames, w, h, None
    fail("%s: unknown format %d" % (what, fmt))
    return fmt, frames, 0, 0, None


def check_font(t):
    cmap = pack_entry("fn", t["keyTable"], 0)
    hdr = pack_entry("fn", t["keyTable"], 1)
    sheet = pack_entry("fn", t["keyTable"], 2)
    count = struct.unpack_from(">H", cmap)[0]
    chars = [chr(struct.unpack_from(">H", cmap, 2 + 2 * i)[0]) for i in range(count)]
    if chars[0] != " ":
        fail("fn0: glyph 0 is %r, not the space" % chars[0])
    chars.append("\u00b6")                     # loadCharMap appends the pilcrow
    fmt, frames, sw, sh, pals = image_set(sheet, "fn2")
    off = 3
    if hdr[:3] == b"FAC":
        fail("fn1: FAC variant not expected")
    off += 1
    gcount = struct.unpack_from(">H", hdr, off)[0]
    off += 4
    for _ in range(gcount):
        gid = struct.unpack_from(">H", hdr, off)[0]
        w, h, sx, sy, yo = hdr[off + 2:off + 7]
        off += 7
        if gid >= len(chars):
            fail("fn1: glyph id %d beyond the char map" % gid)
        if h and (sx + w > sw or sy + h > sh):
            fail("fn1: glyph %d cell outside the %dx%d sheet" % (gid, sw, sh))
    if off != len(hdr):
        fail("fn1: %d trailing bytes" % (len(hdr) - off))
    if hdr[0] < 1:
        fail("fn1: font height 0")
    return chars


def check_texts(chars):
    lang = load("I")
    r = Reader(lang)
    n, maxid = r.u8(), r.u8()
    ids = []
    for _ in range(n):
        lid = r.u8()
        names = []
        for _ in range(2):
            ln = struct.unpack(">H", r.bytes(2))[0]
            names.append(r.bytes(ln).decode("utf-8"))
        if any(c not in chars for c in names[1]):
            fail("I: language name %r has characters the font lacks" % names[1])
        ids.append(lid)
        if lid > maxid:
            fail("I: language id above the max id")
    texts = {}
    for lid in ids:
        for chunk in range(6):
            data = load("PACK%d_%d" % (lid, chunk))
            if data is None:
                continue
            r = Reader(data)
            first, cnt = struct.unpack(">hh", r.bytes(4))
            for i in range(cnt):
                ln = struct.unpack(">h", r.bytes(2))[0]
                codes = struct.unpack(">%dH" % ln, r.bytes(2 * ln))
                for c in codes:
                    if c not in (0xFFFE, 0xFFFF) and c >= len(chars):
                        fail("PACK%d_%d: text %d uses glyph %d" % (lid, chunk, first + i, c))
                if first + i >= 330:
                    fail("PACK%d_%d: text id %d >= 330" % (lid, chunk, first + i))
                texts[first + i] = "".join("\n" if c == 0xFFFE else chars[c] for c in codes)
            if r.p != len(data):
                fail("PACK%d_%d: trailing bytes" % (lid, chunk))
        missing = [i for i in range(330) if i not in texts]
        if missing:
            fail("language %d lacks texts %s" % (lid, missing))
    return texts


def sprite_set(data, what):
    """SpriteSet.load as tools/FORMATS.md gives it."""
    r = Reader(data)
    flags = r.le16() & 0xFFFF
    rd = {True: r.le16, False: r.s8}
    C = r.le16()
    cells = [tuple(r.le16() for _ in range(4)) for _ in range(C)]
    S = r.le16()
    seqs = [[r.le16() for _ in range(C)] for _ in range(S)]
    F = r.le16()
    frames = []
    for _ in range(F):
        ox = rd[bool(flags & 0x1000)]()
        oy = rd[bool(flags & 0x2000)]()
        w, h = r.le16(), r.le16()
        frames.append((ox, oy, w, h, r.u8()))
    parts = []
    for f in frames:
        fp = []
        for _ in range(f[4]):
            pid = r.le16()
            px = rd[bool(flags & 0x4000)]()
            py = rd[bool(flags & 0x8000)]()
            fp.append((pid, px, py, r.u8()))
        parts.append(fp)
    A = r.le16()
    lens = [r.u8() for _ in range(A)]
    elems = [[(r.le16(), r.le16(), r.le16(), r.u8(), r.u8()) for _ in range(n)] for n in lens]
    if r.p != len(data):
        fail("%s: %d trailing bytes" % (what, len(data) - r.p))
    for s in seqs:
        if any(not 0 <= v < C for v in s):
            fail("%s: sequence entry outside the cells" % what)
    for fi, fp in enumerate(parts):
        for pid, px, py, pf in fp:
            if pf & 4 and not 0 <= pid < F or not pf & 4 and not 0 <= pid < C:
                fail("%s: frame %d part id %d out of range" % (what, fi, pid))
    for ai, el in enumerate(elems):
        if not el or len(el) > 127:
            fail("%s: animation %d has %d elements" % (what, ai, len(el)))
        for fid, dx, dy, dur, ef in el:
            if not 0 <= fid < F:
                fail("%s: animation %d element frame %d out of range" % (what, ai, fid))
    for fi, (ox, oy, w, h, n) in enumerate(frames):
        if w <= 0 or h <= 0:
            fail("%s: frame %d size %dx%d" % (what, fi, w, h))
    return {"cells": cells, "seqs": seqs, "frames": frames, "parts": parts, "anims": elems}


def check_sprites_and_images(t):
    sets = {}
    for sid in range(21):
        data = pack_entry("s", t["frameIds"], sid)
        if data is not None:
            sets[sid] = sprite_set(data, "sprite set %d" % sid)
            if len(sets[sid]["anims"]) < gendata.ANIMS:
                fail("sprite set %d: too few animations" % sid)
    images = {}
    for i in range(22):
        data = pack_entry("i", t["frameIdsExtended"], i)
        if data is None:
            continue
        if i < 2:
            images[i] = check_png(data, "image %d (raw PNG)" % i)
        else:
            images[i] = image_set(data, "image set %d" % i)
    fmt, frames, w, h, pals = images[2]
    if fmt != 32 or len(pals[0]) < 2:
        fail("image set 2 (logo) must be palette format with >= 2 colours")
    for sid, imgs in gendata.IMAGE_OF_SET.items():
        for i in imgs:
            fmt, frames, w, h, pals = images[i]
            for (sx, sy, cw, ch) in sets[sid]["cells"]:
                if cw and (sx + cw > w or sy + ch > h):
                    fail("sprite set %d: cell %s outside image set %d (%dx%d)"
                         % (sid, (sx, sy, cw, ch), i, w, h))
            if frames < gendata.IMAGE_FRAMES:
                fail("image set %d: %d frames" % (i, frames))
    # What the callers index (GameCanvas/GameScreen/BonusGame): parts and elements.
    if len(sets[18]["parts"][2]) < 3:
        fail("sprite set 18: frame 2 needs 3 reel anchors")
    if len(sets[14]["parts"][0]) < 3:
        fail("sprite set 14: frame 0 needs 3 podium anchors")
    if len(sets[7]["parts"][34]) < 2 or len(sets[8]["parts"][34]) < 2:
        fail("sprite sets 7/8: frame 34 needs anchors 0 and 1")
    if len(sets[16]["anims"][1]) < 32:
        fail("sprite set 16: animation 1 needs an element per direction")
    return sets, images


def build_segments(records):
    """GameCanvas.3 loadLevel (points) + GameCanvas.6 mergeNodes/buildSegments."""
    nodes = []          # [x, y, flags, box]
    for r in records:
        typ = r["type"]
        if 160 <= typ <= 164:
            for j, (x, y) in enumerate(r["points"]):
                if typ == 162:
                    flag = 2052 if j == 0 else 2048
                    box = r if j == 0 else None
                else:
                    flag = {160: 1, 161: 2, 163: 8, 164: 16}[typ]
                    box = r
                nodes.append([x, y, flag, box])
    # mergeNodes: path nodes first (swap), then same-position nodes collapse
    n = len(nodes)
    for i in range(n):
        if nodes[i][2] & 2048 == 0:
            for j in range(i + 1, n):
                if nodes[j][2] & 2048:
                    nodes[i], nodes[j] = nodes[j], nodes[i]
                    break
    for i2 in range(len(nodes) - 1, 0, -1):
        for j2 in range(i2):
            if nodes[j2][:2] == nodes[i2][:2]:
                nodes[j2][2] |= nodes[i2][2]
                if nodes[j2][3] is None:
                    nodes[j2][3] = nodes[i2][3]
                n -= 1
                nodes[i2] = nodes[n]
                break
    nodes = nodes[:n]
    total, (px, py) = 0, nodes[0][:2]
    for x, y, f, b in nodes:
        if f & 2048:
            total += max(abs(x - px), abs(y - py))
            px, py = x, y
    count = 1 + total // 16
    flags, boxes = [0] * count, [None] * count
    flags[0] = nodes[0][2]
    pending = [False]

    def add(seg, sx, sy, ex, ey, j):
        s = seg + max(abs(ex - sx), abs(ey - sy)) // 16
        flags[s] |= nodes[j][2]
        if nodes[j][3] is not None:
            boxes[s] = nodes[j][3]
        return s

    def mark(seg, sx, sy, ex, ey):
        dx, dy = ex - sx, ey - sy
        if dx == 0:
            flags[seg] |= 65536 if dy > 0 else 32768
            pending[0] = False
        elif dy == 0:
            flags[seg] |= 262144 if dx > 0 else 131072
            pending[0] = False
        else:
            if pending[0]:
                flags[seg] |= 524288
            pending[0] = True
            flags[seg] |= 262144 if dx > 0 else 131072
            flags[seg] |= 65536 if dy > 0 else 32768
    seg, (cx, cy) = 0, nodes[0][:2]
    for i2 in range(1, len(nodes)):
        if nodes[i2][2] & 2048:
            nx, ny = nodes[i2][:2]
            if cx == nx or cy == ny:
                for j in range(1, len(nodes)):
                    if nodes[j][2] & 2048 == 0:
                        x, y = nodes[j][:2]
                        if (min(cx, nx) == max(cx, nx) == x and min(cy, ny) <= y <= max(cy, ny)
                                or min(cy, ny) == max(cy, ny) == y
                                and min(cx, nx) <= x <= max(cx, nx)):
                            add(seg, cx, cy, x, y, j)
                            nodes[j][2] &= 2048
            mark(seg, cx, cy, nx, ny)
            prev = seg
            seg = add(seg, cx, cy, nx, ny, i2)
            for k in range(prev + 1, seg):
                flags[k] |= flags[prev] & 1015808
            cx, cy = nx, ny
    mark(seg, cx, cy, nodes[0][0], nodes[0][1])
    pos, (x, y) = [], nodes[0][:2]
    for i in range(count):
        pos.append((x, y))
        if flags[i] & 1015808 and not flags[i] & 524288 and not flags[i] & 31:
            flags[i] |= 64
        dx = dy = 0
        if flags[i] & 32768:
            dy = -16
        if flags[i] & 65536:
            dy = 16
        if flags[i] & 131072:
            dx = -16
        if flags[i] & 262144:
            dx = 16
        if dx and dy:
            dy >>= 1
        x, y = x + dx, y + dy
    return flags, boxes, pos, (x, y)


def check_boards(t):
    tile_counts = {}
    for k in range(3):
        data = pack_entry("t", t["phaseTable"], k)
        if data is None:
            continue
        r = Reader(data)
        variants = r.u8() & 0x7F
        plen = r.le16() & 0xFFFF
        pals = [r.bytes(plen) for _ in range(variants)]
        prefix, trailer = r.bytes(33), r.bytes(12)
        n = r.u8()
        for i in range(n):
            ln = r.le16() & 0xFFFF
            body = r.bytes(ln)
            check_png(prefix + pals[0] + body + trailer, "t%d tile %d" % (k, i))
        if r.p != len(data):
            fail("t%d: trailing bytes" % k)
        tile_counts[k] = n
    kinds = {4: "payout", 64: "cookie", 1: "bonus (160)", 2: "choice (161)", 8: "choice (163)",
             16: "castle (164)", 524288: "free square"}
    for k in range(3):
        layers = pack_entry("l", t["stepTable"], 2 * k)
        objs = pack_entry("l", t["stepTable"], 2 * k + 1)
        if layers is None or objs is None:
            continue
        r = Reader(layers)
        r.bytes(4)
        r.bytes(r.u8())
        for li in range(r.u8()):
            has_mask = r.u8() == 1
            w, h = r.le16(), r.le16()
            r.bytes(2)
            tiles = r.bytes(w * h)
            if has_mask:
                r.bytes((w * h) >> 2)
            if li == 0:
                bad = [v for v in tiles if v != 255 and v >= tile_counts.get(k, 0)]
                if bad:
                    fail("board %d: tile ids %s beyond the tile set" % (k, sorted(set(bad))))
                size = (w * 8, h * 8)
        if r.p != len(layers):
            fail("board %d tile layers: trailing bytes" % k)
        r = Reader(objs)
        r.bytes(6)
        records = []
        for _ in range(r.u8()):
            rec = {"type": r.u8(), "x": r.le16(), "y": r.le16(), "points": []}
            if rec["type"] != 150:
                rec["anim"], key = r.u8(), r.u8()
                r.u8()
                rec["param"] = r.u8()
                if 2 * key + 1 >= 8:
                    fail("board %d: key %d outside GameCanvas.3 keyTable" % (k, key))
            if 160 <= rec["type"] <= 164:
                for _ in range(r.s8()):
                    rec["points"].append((r.le16(), r.le16()))
            records.append(rec)
        if r.p != len(objs):
            fail("board %d objects: trailing bytes" % k)
        flags, boxes, pos, end = build_segments(records)
        if end != pos[0]:
            fail("board %d: the track does not close (last step ends at %s, start %s)"
                 % (k, end, pos[0]))
        for bit, name in kinds.items():
            if not any(f & bit for f in flags):
                fail("board %d: no %s square" % (k, name))
        for i, f in enumerate(flags):
            if f & 16 and boxes[i] is None:
                fail("board %d: castle slot %d has no box" % (k, i))
            if not 0 <= pos[i][0] < size[0] or not 0 <= pos[i][1] < size[1]:
                fail("board %d: slot %d at %s outside the %s map" % (k, i, pos[i], size))


def check_music():
    for n in range(7):
        data = load("a%d" % n)
        if data is None:
            continue
        if data[:4] != b"MThd" or struct.unpack_from(">I", data, 4)[0] != 6:
            fail("a%d: no MIDI header" % n)
            continue
        ntrk = struct.unpack_from(">H", data, 10)[0]
        pos = 14
        for _ in range(ntrk):
            if data[pos:pos + 4] != b"MTrk":
                fail("a%d: no track chunk" % n)
                break
            ln = struct.unpack_from(">I", data, pos + 4)[0]
            if data[pos + 8 + ln - 3:pos + 8 + ln] != b"\xFF\x2F\x00":
                fail("a%d: track does not end with end-of-track" % n)
            pos += 8 + ln
        if pos != len(data):
            fail("a%d: trailing bytes" % n)


def main():
    t = gendata.read_tables()
    chars = check_font(t)
    texts = check_texts(chars)
    check_sprites_and_images(t)
    check_boards(t)
    check_music()
    cp = load("c.p")
    if cp is not None and len(cp) < 5:
        fail("c.p: shorter than 5 bytes")
    for e in errors:
        print("FAIL:", e)
    print("%d problems; %d texts, %d glyphs" % (len(errors), len(texts), len(chars)))
    return 1 if errors else 0


if __name__ == "__main__":
    sys.exit(main())
