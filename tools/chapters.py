"""Chapter data: per chapter its guide-path file, quest tree and script banks, per area its map and
object list (numbered resources /r/<id>, all multi-byte values little-endian). Called by
resources.py. Layouts (as the game reads them):

* Area map (8-16): u8 tileset (0..2 -> sheets 29..31), u8 n, n x s16 tile frame (negative = black),
  u8 width, u8 height (24-px tiles), width*height x {u8 cell (index into the frame list, 255 =
  empty), u8 transform bits}.
* Area objects (17-25): records to the end, each u8 type then: 1 = collision rect {s16 left, s16 top,
  u8 value-1, s16 width, s16 height}; 50 = script entry {s16 quest key, s16 entry, u8 mode (0 = only
  on a first visit, 1 = always), u8 argc, argc x s16}; any other type = an entity {s16 id, s16 x,
  s16 y} + the type's tail (see the obj_* helpers).
* Guide-path file (26/28/30/32): 7-byte records {s16 key, u8 area index in the chapter's area table,
  s16 x, s16 y}; script opcode 19 picks a key.
* Quest tree (27/29/31/33): s16 words. Node: [id, sub-state, kind, groups offset, first child
  offset, events offset, event count, 0, next sibling offset] (offsets relative to the node, 0 =
  none); events are (4, key, target) triples (kind 1: collect target of item key; kind 17: destroy
  target of entity type key); a group is [sub-state, offset to next group or 0, (3, entry, arg)
  triples that run script entry when the node reaches that sub-state; (5, key, entry) triples that
  replace the entry of an area's script record with that key while the node is in that sub-state].
  Events sit before the groups so that the group scan (which runs to the node's end) never reads
  them.
* Script bank (96-148): u16 n, n x {s16 entry id, u16 code offset in the bank}, code. Instruction =
  u8 opcode + operands; an argument is u8 source (0 value, 1 call argument k, 2 shared variable k) +
  s16; a byte argument is one u8.

Area graph for the guidance trail: script opcode 18 records {node, 4, four neighbours, -1 none};
nodes are area entry ids. An exit is a type-7 area whose enter entry is 2011 (the common exit script
in bank 96) with data words [destination entry, arrival object id]; entry 2011 and data word 0 also
make it the trail's waypoint towards that area. Arrival points are type-10 waypoints (they carry the
facing the player takes).
"""
from resources import resource, u8, s16, u16, s32

# ---------------------------------------------------------------- scripts

END, WAIT = 0, 7


def A(v):
    """An immediate argument."""
    return u8(0) + s16(v)


def P(k):
    """Call argument k."""
    return u8(1) + s16(k)


def op(code, *args):
    return u8(code) + b"".join(args)


def wait(ticks):
    return op(WAIT, A(ticks))


def dialog(text, kind=1, title=-1):
    """Opcode 9 (title, text, type, mode 0), then wait until it is closed (scripts only run in play)."""
    return op(9, A(title), A(text), A(kind), A(0)) + wait(1)


def talk(speaker, text, bottom=False):
    """Opcode 13 sets the speaker of the top (0) or bottom (2) panel, then that panel's dialog."""
    panel = 2 if bottom else 0
    return op(13, A(speaker), A(panel)) + dialog(text, panel)


def objective(text):
    """Opcode 10: the objective text on the inventory's first page."""
    return op(10, A(0), A(text), A(0), A(0), A(0))


def edge(node, *neighbours):
    """Opcode 18: one area-graph record, always four neighbours (-1 none)."""
    n = list(neighbours) + [-1] * (4 - len(neighbours))
    return op(18, A(node), A(4), *[A(x) for x in n])


def bank(entries):
    """entries: list of (entry id, code)."""
    offset = 2 + 4 * len(entries)
    head, body = u16(len(entries)), b""
    for entry, code in entries:
        head += s16(entry) + u16(offset + len(body))
        body += code + u8(END)
    return head + body


# ---------------------------------------------------------------- areas


def area_map(tileset, width, height, blocks=()):
    """Floor (cells 0/1 alternating), a wall ring (cell 2; right wall mirrored, bottom wall
    mirrored vertically), blocks = (col, row) pillar tiles (cell 3)."""
    frames = [0, 1, 2, 3]
    cells = b""
    for row in range(height):
        for col in range(width):
            if (col, row) in blocks:
                cells += u8(3, 0)
            elif row == 0 or col == 0:
                cells += u8(2, 0)
            elif col == width - 1:
                cells += u8(2, 1)
            elif row == height - 1:
                cells += u8(2, 2)
            else:
                cells += u8((col + row) & 1, 0)
    return u8(tileset, len(frames)) + s16(*frames) + u8(width, height) + cells


def rect(left, top, width, height, value=0):
    return u8(1) + s16(left, top) + u8(value) + s16(width, height)


def walls(width, height, blocks=()):
    w, h = width * 24, height * 24
    out = rect(0, 0, w, 24) + rect(0, h - 24, w, 24) + rect(0, 0, 24, h) + rect(w - 24, 0, 24, h)
    for col, row in blocks:
        out += rect(col * 24, row * 24, 24, 24)
    return out


def script50(entry, mode=0, args=(), key=0):
    return u8(50) + s16(key, entry) + u8(mode, len(args)) + s16(*args)


def head(kind, oid, x, y):
    return u8(kind) + s16(oid, x, y)


def obj_player(x, y, facing):
    """Type 0: u8 facing (0 up, 1 right, 2 down, 3 left)."""
    return head(0, 16000, x, y) + u8(facing)


def obj_waypoint(oid, x, y, facing):
    """Type 10: u8 facing, s16 wait, s16 script entry (-1 none), s16 next waypoint (-1 none)."""
    return head(10, oid, x, y) + u8(facing) + s16(0, -1, -1)


def obj_area(oid, x, y, w, h, kind, enter, data=(), argc=None, leave=0):
    """Type 7: u8 n, s16 width, s16 height, u8 state (1 = off), u8 kind (0 once, 1 every time),
    s16 enter entry, u8 enter argc (first data words), s16 leave entry, n x s16 data."""
    argc = len(data) if argc is None else argc
    return (head(7, oid, x, y) + u8(len(data)) + s16(w, h) + u8(0, kind) + s16(enter) + u8(argc)
            + s16(leave) + s16(*data))


def obj_exit(oid, x, y, w, h, dest, arrival):
    return obj_area(oid, x, y, w, h, 1, 2011, (dest, arrival))


def obj_ally(oid, x, y, facing, talk_entry):
    """Type 9: u8 facing, u8 variant 0, u8 look 0 (sheet 20), s16 health 100, u8 behaviour 1
    (talks), s16 first waypoint 0 (none), u8 fire pattern 0, u8 0, s16 talk entry."""
    return head(9, oid, x, y) + u8(facing, 0, 0) + s16(100) + u8(1) + s16(0) + u8(0, 0) + s16(talk_entry)


def obj_wizard(oid, x, y, facing, defeat_entry):
    """Type 12: u8 facing, u8 moves row 0, u8 look 0, u8 0, u8 state 1 (active), u8 wide shots 2,
    u8 react chance 20, u8 cooldown 40, s16 health 40, u8 reactions 11 (1 sidestep, 2 summon,
    8 reposition), u8 targets 1 (the player; 0 would target nobody), s16 entry run when beaten,
    s32 drop mask 1 (a potion)."""
    return (head(12, oid, x, y) + u8(facing, 0, 0, 0, 1, 2, 20, 40) + s16(40) + u8(11, 1)
            + s16(defeat_entry) + s32(1))


def obj_creature31(oid, x, y, facing):
    return head(31, oid, x, y) + u8(facing, 0)


def obj_creature32(oid, x, y, facing):
    return head(32, oid, x, y) + u8(facing)


def obj_pickup(oid, x, y, item):
    """Type 19: u8 item, u8 flag bits 0, s16 script hook -1 (none)."""
    return head(19, oid, x, y) + u8(item, 0) + s16(-1)


def obj_breakable(oid, x, y):
    """Type 2: u8 0 (drops), u8 state 0, u8 0, u8 anim 0, u8 row 0, s32 pickup kinds 1 (item 0),
    u8 debris chance 0, s16 x3 0."""
    return head(2, oid, x, y) + u8(0, 0, 0, 0, 0) + s32(1) + u8(0) + s16(0, 0, 0)


def path_file(records):
    """records: (key, area index, x, y)."""
    return b"".join(s16(k) + u8(a) + s16(x, y) for k, a, x, y in records)


def node(nid, kind, events, groups, sibling=0):
    """One quest node without children; groups: (sub-state, [(entry, arg) or (5, key, entry), ...])."""
    words = [nid, 0, kind, 9 + 3 * len(events), 0, 9, len(events), 0, sibling]
    for key, target in events:
        words += [4, key, target]
    for i, (state, calls) in enumerate(groups):
        size = 2 + 3 * len(calls)
        words += [state, size if i < len(groups) - 1 else 0]
        for call in calls:
            words += list(call) if len(call) == 3 else [3] + list(call)
    return words


def tree(nodes):
    """Siblings in a row; each node's sibling offset is its own length."""
    words = []
    for i, n in enumerate(nodes):
        if i < len(nodes) - 1:
            n[8] = len(n)
        words += n
    return s16(*words)


# ---------------------------------------------------------------- chapter 1

# Chapter 1 (path 26, quest tree 27, script 2401, banks 109-122, texts in bank 1).
# Area entry 0 = map 10 / objects 19 (12x10 tiles): player start, ally (talk -> 2402), 2 quest items
#   (item 3) and a potion (item 0), a breakable object, a pillar, a one-shot story trigger (-> 2404),
#   a save-point trigger (-> 2406), exit east to entry 1; first-visit script 2403 (smash spell, hint,
#   guidance).
# Area entry 1 = map 9 / objects 18 (14x10): exits west to entry 0 and east to entry 2, a quest item,
#   a revive item (item 2), two type-32 creatures (11, 12: hidden by 2410 whenever the area loads,
#   unless node 2 is on, which shows them through 2411), a type-31 creature, the enemy wizard (beaten
#   -> 2407, which ends the chapter); first-visit script 2408 (dialog box, the disarm spell, targeting
#   hint).
# Area entry 2 = map 8 / objects 17 (10x8): exit west to entry 1, a potion.
# Quest: node 1 = collect 3 of item 3 (done -> 2405: dialog, node 2, new objective, guidance);
#   node 2 = destroy 2 creatures of type 32 (on -> 2411, and 2411 for area 1's record of key 1;
#   done -> 2409: dialog, last objective, guidance).

# The scripts' texts (bank 1: 5..15; banks 2-4: 31/32, 64/65, 79/80) are in src/main/resources/t/en;
# speaker names are 99 (the player) and 100 (the ally).


def chapter1():
    # area 0: 12x10 tiles = 288x240 px, pillar at tile (5,3)
    resource(10, area_map(0, 12, 10, blocks=[(5, 3)]))
    resource(19, obj_player(60, 120, 1) + walls(12, 10, [(5, 3)])
             + script50(2403)
             + obj_waypoint(1, 216, 120, 3)            # arrival from entry 1
             + obj_ally(2, 96, 72, 2, 2402)
             + obj_pickup(3, 72, 192, 3)
             + obj_pickup(4, 168, 192, 3)
             + obj_pickup(5, 216, 48, 0)
             + obj_breakable(6, 168, 120)
             + obj_area(7, 120, 24, 48, 48, 0, 2404)    # story page, once
             + obj_area(8, 24, 168, 36, 48, 1, 2406)    # save point
             + obj_exit(9, 240, 96, 24, 48, 1, 1))      # east -> entry 1, arriving at its object 1
    # area 1: 14x10 tiles = 336x240 px, pillars at (6,4) and (7,5)
    resource(9, area_map(0, 14, 10, blocks=[(6, 4), (7, 5)]))
    resource(18, obj_player(72, 120, 1) + walls(14, 10, [(6, 4), (7, 5)])
             + script50(2408)
             + script50(2410, 1, key=1)                # creatures hidden, or shown while node 2 is on
             + obj_waypoint(1, 72, 120, 1)             # arrival from entry 0
             + obj_waypoint(2, 264, 120, 3)            # arrival from entry 2
             + obj_exit(3, 24, 96, 24, 48, 0, 1)       # west -> entry 0, its object 1
             + obj_exit(4, 288, 96, 24, 48, 2, 1)      # east -> entry 2, its object 1
             + obj_pickup(5, 120, 48, 3)
             + obj_pickup(6, 120, 192, 2)
             + obj_creature32(11, 168, 72, 2)
             + obj_creature32(12, 192, 168, 0)
             + obj_creature31(9, 120, 144, 3)
             + obj_wizard(10, 264, 60, 2, 2407))
    # area 2: 10x8 tiles = 240x192 px
    resource(8, area_map(0, 10, 8))
    resource(17, obj_player(72, 96, 1) + walls(10, 8)
             + obj_waypoint(1, 72, 96, 1)              # arrival from entry 1
             + obj_exit(2, 24, 72, 24, 48, 1, 2)       # west -> entry 1, its object 2
             + obj_pickup(3, 168, 96, 0))
    resource(26, path_file([(1, 0, 96, 72),            # the ally
                            (2, 1, 180, 120),          # the creatures
                            (3, 1, 264, 60)]))         # the wizard
    resource(27, tree([node(1, 1, [(3, 3)], [(2, [(2405, 0)])]),
                       node(2, 17, [(32, 2)], [(1, [(2411, 0), (5, 1, 2411)]), (2, [(2409, 0)])])]))
    code = [
        # init (run while the chapter loads: no dialogs, no entities): area graph, quest node 1,
        # first objective
        (2401, edge(0, 1) + edge(1, 0, 2) + edge(2, 1) + op(21, A(1), A(1)) + objective(8)),
        # talking to the ally, who then joins: opcode 36 adds behaviour flags 0x10 (follow the
        # player), 4 (fight) and 8 (take hits) to object 2
        (2402, talk(3, 5) + talk(1, 6, bottom=True) + talk(3, 7) + op(36, A(2), A(28))),
        # first visit of entry 0: the smash spell (opcode 15, bit 9; chapter 1's spell mask lacks
        # it) for the breakable object, exploring hint, guidance to the ally
        (2403, op(15, u8(9)) + wait(15) + op(49, A(16)) + op(19, A(1))),
        # story page trigger
        (2404, op(33, A(9)) + wait(1)),
        # quest node 1 done
        (2405, dialog(10) + op(21, A(2), A(1)) + objective(11) + op(19, A(2))),
        # save point
        (2406, op(53)),
        # wizard beaten: end of chapter
        (2407, dialog(14) + op(17)),
        # first visit of entry 1: dialog box, the disarm spell (opcode 43, mask 2: a second duel
        # spell for key 0, with its notice), enemy-wizard hint
        (2408, wait(15) + dialog(15) + op(43, u8(2)) + wait(1) + op(49, A(11))),
        # quest node 2 done
        (2409, dialog(13) + objective(12) + op(19, A(3))),
        # the creatures of node 2 out of the way (opcode 4: flags 8 no update, 16 not drawn or hit,
        # 1024 not a target), and back (opcode 5)
        (2410, op(4, A(11), A(1048)) + op(4, A(12), A(1048))),
        (2411, op(5, A(11), A(1048)) + op(5, A(12), A(1048))),
    ]
    return code


# ---------------------------------------------------------------- chapters 2-4

# Each: two areas (10x8 tiles), both with a player record and an exit to the other; the first area
# (entry levelTable[+3]) has a first-visit script (guidance to the end trigger), the other a one-shot
# trigger that shows a dialog and ends the chapter (opcode 17). Quest tree: one node, never entered.

SMALL = {  # chapter index: (tileset, base entry, first entry, (map, objects) per entry, bank, text)
    1: (1, 2601, 0, {0: (11, 20), 1: (12, 21)}, 123, 31),
    2: (2, 2701, 1, {0: (13, 22), 1: (14, 23)}, 134, 64),
    3: (0, 2801, 0, {0: (15, 24), 1: (16, 25)}, 138, 79),
}
PATHS = {1: (28, 29), 2: (30, 31), 3: (32, 33)}


def small_chapter(ch):
    tileset, base, first, areas, bank_id, text = SMALL[ch]
    other = 1 - first
    for entry, (map_id, obj_id) in areas.items():
        resource(map_id, area_map(tileset, 10, 8, blocks=[(4, 3)]))
        back = 1 - entry
        objs = (obj_player(72, 96, 1) + walls(10, 8, [(4, 3)])
                + obj_waypoint(1, 72, 96, 1)           # arrival
                + obj_exit(2, 192, 72, 24, 48, back, 1))
        if entry == first:
            objs += script50(base + 2)
        else:
            objs += obj_area(3, 120, 144, 48, 24, 0, base + 1)   # end trigger
        resource(obj_id, objs)
    path_id, tree_id = PATHS[ch]
    resource(path_id, path_file([(1, other, 144, 156)]))
    resource(tree_id, tree([node(1, 0, [], [(2, [])])]))
    code = [
        (base, edge(0, 1) + edge(1, 0) + objective(text)),
        (base + 1, dialog(text + 1) + op(17)),
        (base + 2, wait(15) + op(19, A(1))),
    ]
    return bank_id, code


def make():
    banks = {i: [] for i in range(96, 149)}
    # 2011: leave the area (opcode 11: destination entry, arrival object, no companion points)
    banks[96].append((2011, op(11, P(0), P(1), A(0), A(0))))
    banks[109] = chapter1()
    for ch in (1, 2, 3):
        bank_id, code = small_chapter(ch)
        banks[bank_id] = code
    for i, entries in banks.items():
        resource(i, bank(entries))

