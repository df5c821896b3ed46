"""Placeholder art for the 32 sprite sheets (GameLogic.sprites) and the two splash sheets.

Sheet i is loaded with load(resId) from the pair (resId, i) of GameLogic.assetOrder: definition in
/r/<resId>, PNG in /r/<resId + 1>. At boot, sheets 0 and 1 instead take their definitions from /r/4
and /r/5 and their images from /logo.png and /wb.png (frame 0 drawn at (64, 74)).

Every sheet is one plain single-colour PNG; all frames are cut from its top-left corner, so the
image is only as big as the largest frame. Frame (x, y, w, h, dx, dy) is drawn at anchor + (dx, dy).
Frame and animation counts cover the highest ids the code draws or sets on each sheet (see each sheet's use text in SHEETS)."""
import colorsys

from resources import png, resource, sheet, write

# (resource id, sheet index), GameLogic.assetOrder
RESOURCE_MAP = [(34, 0), (36, 1), (38, 2), (40, 3), (44, 4), (46, 5), (48, 6), (50, 7), (52, 8), (54, 9),
                (56, 10), (58, 11), (60, 12), (62, 13), (64, 14), (66, 15), (70, 16), (74, 17), (76, 18),
                (80, 19), (72, 20), (78, 21), (82, 22), (84, 23), (86, 24), (88, 25), (42, 26), (68, 27),
                (6, 28), (90, 29), (92, 30), (94, 31)]


def same(count, w, h, dx, dy):
    """count frames of one size, all cut at (0, 0)."""
    return [(0, 0, w, h, dx, dy)] * count


def cycle(count, nframes, ticks=3):
    """count animations; animation a has 1 + a % 4 steps over frames a, a+1, ... (mod nframes)."""
    return [[((a + s) % nframes, ticks) for s in range(1 + a % 4)] for a in range(count)]


ENTITY = (16, 24, -8, -24)     # characters, anchored at the feet
SCENERY = (24, 24, -12, -24)   # objects placed by the area files (types 3/5/16 name sheet + frame)

# sheet index: (frames, animations, use)
SHEETS = {
    0: (same(8, 8, 8, -4, -4), cycle(8, 8),
        "shots (type 11, anims 1, 2), hit/death puffs (type 5, anims 4, 7), summon (type 5, anim 0)"),
    1: (same(8, *ENTITY), cycle(56, 8),
        "player (type 0, anims up to 52+facing = 55) and type-9 variant 1 (anims up to 35)"),
    2: ([(0, 0, 128, 3, -64, -1),   # 0: separator bar (y 28/62/118/129 ..., also mirrored)
         (0, 0, 5, 5, -2, -2),      # 1: current page dot
         (0, 0, 3, 3, -1, -1),      # 2: page dot
         (0, 0, 7, 4, -3, -2),      # 3: scroll up arrow
         (0, 0, 5, 5, -2, -2),      # 4: spare
         (0, 0, 4, 7, -2, -3),      # 5: next page arrow
         (0, 0, 5, 5, -2, -2),      # 6: spare
         (0, 0, 7, 4, -3, -2),      # 7: scroll down arrow
         (0, 0, 5, 5, -2, -2),      # 8: spare
         (0, 0, 4, 7, -2, -3)],     # 9: previous page arrow
        [[(1, 4), (2, 4)], [(2, 1)]],
        "menu/panel parts: bar frame 0, arrows 3/5/7/9, page dots anim 0 (current) and anim 1"),
    3: (same(1, 7, 7, -3, -7), [[(0, 1)]], "marker over a type-9 character (frame 0)"),
    4: (same(16, *SCENERY), cycle(16, 16), "not named by the code (area-file scenery)"),
    5: (same(8, 4, 4, -2, -2), cycle(16, 8),
        "guidance trail marks (type 5, anims (direction 0..7 << 1) + phase = 0..15)"),
    6: (same(16, *SCENERY), cycle(16, 16), "not named by the code (area-file scenery)"),
    7: (same(14, 5, 5, -2, -2), [[(6, 3), (7, 3)], [(8, 3), (9, 3)]],
        "target marks: type 202 frames 0..5 and anims 0/1, type 201 corners frames 12/13"),
    8: (same(9, *SCENERY), cycle(8, 9),
        "breakable objects (type 2: anim 0..3 + variant, box frame 8)"),
    9: (same(4, 28, 20, 0, 0), [[(0, 1)]],
        "HUD quick-option icon slid in at (-29..0, 129): frames option*2 (+1), options 0/1"),
    10: (same(8, 12, 12, -6, -12), cycle(8, 8), "pickups (type 19, anims 0, 2, 3, 4)"),
    11: ([(0, 0, 62, 14, 0, 0),     # 0: inventory tab 1 at (2, 23)
          (0, 0, 62, 14, 62, 0),    # 1: inventory tab 2
          (0, 0, 124, 14, 0, 0),    # 2: tab strip
          (0, 0, 16, 16, -8, -8),   # 3, 4: selection box (anim 0)
          (0, 0, 14, 14, -7, -7),
          (0, 0, 7, 5, 0, 0),       # 5: list up arrow at (115, y)
          (0, 0, 7, 5, 0, 0)],      # 6: list down arrow
         [[(3, 3), (4, 3)]],
         "inventory tabs 0..2, list arrows 5/6, selection box anim 0 (also the boss-phase count)"),
    12: (same(4, *SCENERY), cycle(2, 4), "type-204 effects of the wizard (anims 0, 1)"),
    13: (same(12, 15, 14, 0, 0), [[(0, 1)]],
         "soft-key icons at (0 / 113, 135): frames 0..5, 10, 11"),
    14: (same(8, 16, 16, -8, -16), cycle(12, 8), "type-32 creature (anims up to 8+facing = 11)"),
    15: (same(8, 8, 8, -4, -8), cycle(11, 8), "type-33 thrown pieces (anims 0..10; 10 = hit burst)"),
    16: (same(8, *ENTITY), cycle(52, 8), "type-12 wizard (anims up to 48+facing = 51)"),
    17: (same(16, *SCENERY), cycle(16, 16), "not named by the code (area-file scenery)"),
    18: (same(8, *SCENERY), cycle(5, 8), "type-40 spawner (anims 0..4)"),
    19: (same(8, *ENTITY), cycle(36, 8), "type-9 variant 2 (anims up to 32+facing = 35)"),
    20: (same(8, *ENTITY), cycle(36, 8), "type-9 variant 0 (anims up to 32+facing = 35)"),
    21: (same(16, *SCENERY), cycle(16, 16), "not named by the code (area-file scenery)"),
    22: (same(16, *SCENERY), cycle(16, 16), "not named by the code (area-file scenery)"),
    23: (same(8, *ENTITY), cycle(36, 8), "type-9 variant 3 (anims up to 32+facing = 35)"),
    24: (same(16, *SCENERY), cycle(16, 16), "not named by the code (area-file scenery)"),
    25: (same(8, 112, 48, 8, 8), [[(0, 1)]], "title logo, frame = language (GameLogic.lastKey2), at (0, 0)"),
    26: (same(16, *SCENERY), cycle(16, 16), "not named by the code (area-file scenery)"),
    27: (same(8, 16, 16, -8, -16), cycle(18, 8), "type-31 creature (anims up to 16+1 = 17)"),
    28: (same(1, 128, 149, 0, 0), [[(0, 1)]], "title/menu background, frame 0 at (0, 0)"),
    29: (same(32, 24, 24, 0, 0), [[(0, 1)]], "tile set 0 (24x24 tiles)"),
    30: (same(32, 24, 24, 0, 0), [[(0, 1)]], "tile set 1 (24x24 tiles)"),
    31: (same(32, 24, 24, 0, 0), [[(0, 1)]], "tile set 2 (24x24 tiles)"),
}

# splash sheets: (definition resource, image path, sheet index)
SPLASH = [(4, "/logo.png", 0), (5, "/wb.png", 1)]


def colour(i):
    """A muted colour, distinct per sheet index (32, 33 for the splash images)."""
    r, g, b = colorsys.hsv_to_rgb((i * 0.618034) % 1.0, 0.35, 0.55 + 0.15 * (i % 3) / 2)
    return (int(r * 255), int(g * 255), int(b * 255))


def image(frames, rgb):
    return png(max(x + w for x, y, w, h, dx, dy in frames), max(y + h for x, y, w, h, dx, dy in frames), rgb)


def make():
    for rid, index in RESOURCE_MAP:
        frames, anims, _ = SHEETS[index]
        assert all(0 <= f < len(frames) and t >= 1 for steps in anims for f, t in steps)
        resource(rid, sheet(frames, anims))
        resource(rid + 1, image(frames, colour(index)))
    for n, (rid, path, index) in enumerate(SPLASH):
        frames = same(1, 96, 40, -48, -20)
        resource(rid, sheet(frames, [[(0, 1)]]))
        write(path, image(frames, colour(32 + n)))


if __name__ == "__main__":
    make()
