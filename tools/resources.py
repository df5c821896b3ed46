#!/usr/bin/env python3
"""Writes the game's data files into src/main/resources: the numbered resources /r/<id> (all
multi-byte values little-endian), "/hdr", "/moregames", the splash images and the placeholder art.
Art is blank: single-colour PNGs of the sizes the game draws. The font (/r/1, /r/2, /r/3) was drawn
once from a system font and is not made here. Run: python3 tools/resources.py"""
import math
import os
import struct
import zlib

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")


def u8(*v):
    return bytes(x & 255 for x in v)


def s16(*v):
    return b"".join(struct.pack("<h", x) for x in v)


def u16(*v):
    return b"".join(struct.pack("<H", x) for x in v)


def s32(*v):
    return b"".join(struct.pack("<i", x) for x in v)


def png(width, height, rgb):
    """A single-colour PNG."""
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    row = b"\0" + bytes(rgb) * width
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(row * height)) + chunk(b"IEND", b""))


def write(path, data):
    full = os.path.join(ROOT, path.lstrip("/"))
    os.makedirs(os.path.dirname(full), exist_ok=True)
    with open(full, "wb") as f:
        f.write(data)


def resource(rid, data):
    write("/r/%d" % rid, data)


def sheet(frames, anims):
    """A sheet definition: frames are (x, y, w, h, dx, dy); anims are lists of (frame, ticks)."""
    out = u16(len(frames))
    for x, y, w, h, dx, dy in frames:
        out += u16(x, y) + u8(w, h) + s16(dx, dy)
    out += u16(len(anims))
    for steps in anims:
        out += u8(len(steps)) + b"".join(u8(f, t) for f, t in steps)
    return out


def silent_wav(millis=200):
    samples = 8000 * millis // 1000
    return (b"RIFF" + struct.pack("<I", 36 + samples) + b"WAVEfmt " + struct.pack("<IHHIIHH", 16, 1, 1, 8000, 8000, 1, 8)
            + b"data" + struct.pack("<I", samples) + b"\x80" * samples)


def startup():
    # 0: cos of 0..90 degrees in 16.16, descending
    resource(0, s32(*[int(round(65536 * math.cos(math.radians(i)))) for i in range(91)]))
    write("/hdr", b"en\n")
    write("/moregames", u8(1) + struct.pack(">H", 10) + b"More games" + struct.pack(">H", 17) + b"http://localhost/")
    for rid in (149, 150, 151):
        resource(rid, silent_wav())


if __name__ == "__main__":
    startup()
    import sheets
    sheets.make()
    import chapters
    chapters.make()
