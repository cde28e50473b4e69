#!/usr/bin/env python3
"""Writes res/data/enemyInfoSkip and res/data/enemyInfo (the enemy rows of stages 0-20) as Enemy.loadInfo reads them.

enemyInfoSkip: int 10 (shorts a row), int 21 (stages), 21 ints: byte offset of each stage's table in enemyInfo.
enemyInfo: per stage an int (count of shorts) then the shorts, rows of 10:
  kind, side (0 left, 1 right, 2 dropped at x), mode (1 one at a time `count` times, 2 without end), count,
  x, y, depth (written +90: 130..180 here, FightCanvas adds 90 more: 220..270 on the belt), max hp, confined (-1 no, >= 0 boss), trigger x.
FightCanvas locks the screen to stageBounds {0,250,600,900,1200,1530} while enemies live; a row starts when
scrollX + 240 reaches its trigger, so the waves use triggers whose scrollX (trigger - 240) falls inside a segment's
scroll range: 240/250 -> [0,10], 540 -> [250,360], 860 -> [600,660], 1160 -> [900,960].
The stages of one mid tile (ARENAS) are 256-px arenas: all their rows start at once.
Only 4 rows run at once (FightCanvas.nodeStatus); the others wait for a free one. An endless (mode 2) row holds
its slot and the screen lock until QuestEngine completes the quest (FightCanvas.clearMapStates()).
"""
import os
import struct
import sys

W0, W1, W2, W3, W4 = 240, 250, 540, 860, 1160
# where a row of side 2 is dropped: inside the screen its wave locks
DROP_X = {W0: 120, W1: 130, W2: 420, W3: 740, W4: 1040}

GOBLIN = 2
# type 0 is never used: its row of Enemy.drops (what a dead enemy leaves) is empty
CRYSTAL_DROPPER = 5   # Enemy.drops: its last entry is Pickup kind 2 (green crystal, quest 1)
MUSHROOM_DROPPER = 4  # last entry Pickup kind 3 (white-spotted mushroom, quest 6)
ROCK_ORC = 10         # boss, its own HP icon
DRAGON = 12           # flying boss, its own HP icon


def row(kind, side, count, hp, trigger, depth=70, mode=1, confined=-1):
    x = DROP_X[trigger] if side == 2 else 0
    return [kind, side, mode, count, x, 0, depth + 90, hp, confined, trigger]  # on the belt: 225..270 after the offset


def endless(kind, side, hp, trigger, depth=70):
    return row(kind, side, 1, hp, trigger, depth, mode=2)


def boss(kind, hp, trigger):
    return row(kind, 1, 1, hp, trigger, 70, confined=0)


STAGES = {
    # quest 0 (stages 1, 2): kill 15 goblins; 9 + 8 goblins, then goblins without end
    1: [row(GOBLIN, 1, 2, 40, W1, 60), row(GOBLIN, 0, 1, 40, W1, 90),
        row(GOBLIN, 1, 1, 40, W2, 50), row(7, 0, 2, 50, W2, 80), row(GOBLIN, 2, 1, 40, W2, 70),
        row(GOBLIN, 1, 2, 40, W3, 60), row(1, 0, 2, 60, W3, 90),
        row(GOBLIN, 0, 2, 40, W4, 50), row(7, 1, 2, 50, W4, 80)],
    2: [row(GOBLIN, 1, 2, 40, W1, 60), row(GOBLIN, 0, 1, 40, W1, 90), row(1, 1, 1, 60, W1, 50),
        row(GOBLIN, 1, 2, 40, W2, 70), row(7, 0, 2, 50, W2, 50),
        row(GOBLIN, 1, 2, 40, W3, 60), row(GOBLIN, 2, 1, 40, W3, 80), row(3, 0, 2, 50, W3, 50),
        endless(GOBLIN, 1, 45, W4, 60), endless(GOBLIN, 0, 45, W4, 90), row(7, 1, 2, 55, W4, 50)],
    # quest 1 (stages 3, 4): 17 green crystals from the crystal droppers; 12 + 9, then droppers without end
    3: [row(CRYSTAL_DROPPER, 1, 3, 50, W1, 60), row(GOBLIN, 0, 2, 50, W1, 90),
        row(CRYSTAL_DROPPER, 0, 3, 50, W2, 50), row(7, 1, 2, 60, W2, 80),
        row(CRYSTAL_DROPPER, 1, 3, 55, W3, 70), row(1, 0, 2, 60, W3, 50),
        row(CRYSTAL_DROPPER, 2, 3, 55, W4, 60), row(GOBLIN, 1, 3, 50, W4, 90)],
    4: [row(CRYSTAL_DROPPER, 1, 3, 55, W1, 60), row(1, 0, 2, 60, W1, 90),
        row(CRYSTAL_DROPPER, 0, 3, 55, W2, 50), row(GOBLIN, 1, 3, 55, W2, 80),
        row(CRYSTAL_DROPPER, 1, 3, 60, W3, 70), row(3, 0, 2, 60, W3, 50),
        endless(CRYSTAL_DROPPER, 1, 60, W4, 60), endless(CRYSTAL_DROPPER, 0, 60, W4, 90), row(1, 1, 2, 65, W4, 50)],
    # quest 2 (stages 5, 6): the rock half-orc on the last wave of stage 6
    5: [row(7, 1, 2, 60, W1, 60), row(GOBLIN, 0, 2, 55, W1, 90),
        row(6, 1, 2, 60, W2, 50), row(7, 0, 2, 65, W2, 80),
        row(8, 1, 2, 70, W3, 70), row(GOBLIN, 2, 2, 55, W3, 50),
        row(7, 1, 2, 70, W4, 60), row(8, 0, 2, 70, W4, 90), row(6, 1, 1, 65, W4, 50)],
    6: [row(8, 1, 2, 70, W1, 60), row(7, 0, 2, 65, W1, 90),
        row(6, 1, 2, 65, W2, 50), row(GOBLIN, 0, 3, 60, W2, 80),
        row(8, 1, 2, 75, W3, 70), row(7, 0, 2, 70, W3, 50),
        boss(ROCK_ORC, 800, W4), endless(7, 0, 70, W4, 90)],
    # quest 3 (stage 7): hold the pass 60 s against goblins without end, from the start
    7: [endless(GOBLIN, 1, 60, W0, 60), endless(GOBLIN, 0, 60, W0, 90), endless(GOBLIN, 1, 60, W0, 45),
        row(1, 1, 5, 75, W0, 80), row(7, 0, 5, 70, W0, 50), row(3, 0, 4, 65, W0, 70)],
    # quest 4 (stages 8, 9): reach the end of stage 9, where the ranger is
    8: [row(9, 1, 2, 75, W1, 60), row(11, 0, 2, 80, W1, 90),
        row(8, 1, 2, 80, W2, 50), row(GOBLIN, 0, 3, 65, W2, 80),
        row(9, 1, 2, 80, W3, 70), row(11, 0, 2, 85, W3, 50),
        row(8, 1, 3, 85, W4, 60), row(9, 0, 2, 80, W4, 90)],
    9: [row(11, 1, 2, 85, W1, 60), row(9, 0, 2, 80, W1, 90),
        row(8, 1, 3, 85, W2, 50), row(11, 0, 2, 85, W2, 80),
        row(9, 1, 2, 85, W3, 70), row(GOBLIN, 2, 3, 70, W3, 50), row(8, 0, 2, 90, W3, 90),
        row(11, 1, 3, 90, W4, 60), row(9, 0, 2, 90, W4, 80)],
    # quest 5 (stages 10, 11): the red dragon on the last wave of stage 11
    10: [row(7, 1, 2, 80, W1, 60), row(1, 0, 2, 85, W1, 90),
         row(3, 1, 2, 80, W2, 50), row(GOBLIN, 0, 3, 70, W2, 80),
         row(1, 1, 2, 90, W3, 70), row(6, 0, 2, 85, W3, 50),
         row(7, 1, 3, 90, W4, 60), row(3, 0, 2, 85, W4, 90)],
    11: [row(1, 1, 2, 90, W1, 60), row(6, 0, 2, 85, W1, 90),
         row(7, 1, 3, 90, W2, 50), row(3, 0, 2, 85, W2, 80),
         row(1, 1, 2, 95, W3, 70), row(GOBLIN, 2, 3, 75, W3, 50),
         boss(DRAGON, 600, W4), endless(3, 0, 85, W4, 90)],
    # quest 6 (stages 12, 13): 10 mushrooms from the mushroom droppers; 7 + 6, then droppers without end
    12: [row(MUSHROOM_DROPPER, 1, 2, 90, W1, 60), row(7, 0, 2, 90, W1, 90),
         row(MUSHROOM_DROPPER, 0, 2, 90, W2, 50), row(6, 1, 2, 90, W2, 80),
         row(MUSHROOM_DROPPER, 1, 2, 95, W3, 70), row(8, 0, 2, 95, W3, 50),
         row(MUSHROOM_DROPPER, 2, 1, 95, W4, 60), row(7, 1, 3, 95, W4, 90)],
    13: [row(MUSHROOM_DROPPER, 1, 2, 95, W1, 60), row(8, 0, 2, 95, W1, 90),
         row(MUSHROOM_DROPPER, 0, 2, 95, W2, 50), row(6, 1, 2, 95, W2, 80),
         row(MUSHROOM_DROPPER, 1, 2, 100, W3, 70), row(7, 0, 3, 100, W3, 50),
         endless(MUSHROOM_DROPPER, 1, 100, W4, 60), endless(MUSHROOM_DROPPER, 0, 100, W4, 90), row(8, 1, 2, 100, W4, 50)],
    # quest 7 (stages 14, 15): reach the end of stage 15, where Hendes waits
    14: [row(11, 1, 2, 100, W1, 60), row(GOBLIN, 0, 3, 85, W1, 90),
         row(7, 1, 2, 100, W2, 50), row(1, 0, 2, 105, W2, 80),
         row(11, 1, 2, 105, W3, 70), row(9, 0, 2, 100, W3, 50),
         row(1, 1, 3, 110, W4, 60), row(11, 2, 2, 105, W4, 90)],
    15: [row(1, 1, 2, 110, W1, 60), row(11, 0, 2, 110, W1, 90),
         row(9, 1, 2, 105, W2, 50), row(7, 0, 3, 110, W2, 80),
         row(11, 1, 2, 115, W3, 70), row(GOBLIN, 2, 3, 90, W3, 50), row(1, 0, 2, 115, W3, 90),
         row(11, 1, 3, 120, W4, 60), row(9, 0, 2, 115, W4, 80)],
    # quest 8 (stages 16, 17): a way up, then hold the mountaintop 90 s, from the start of stage 17
    16: [row(8, 1, 2, 110, W1, 60), row(GOBLIN, 0, 3, 90, W1, 90),
         row(9, 1, 2, 110, W2, 50), row(11, 0, 2, 115, W2, 80),
         row(8, 1, 2, 115, W3, 70), row(3, 0, 2, 110, W3, 50),
         row(11, 1, 3, 120, W4, 60), row(9, 0, 2, 115, W4, 90)],
    17: [endless(GOBLIN, 1, 95, W0, 60), endless(11, 0, 120, W0, 90), endless(9, 1, 110, W0, 45),
         row(8, 0, 6, 120, W0, 80), row(1, 1, 6, 120, W0, 50), row(3, 0, 5, 110, W0, 70)],
    # quest 9 (stages 19, 20): the black dragon on the last wave of stage 20
    19: [row(11, 1, 2, 120, W1, 60), row(8, 0, 2, 125, W1, 90),
         row(9, 1, 2, 120, W2, 50), row(1, 0, 3, 125, W2, 80),
         row(11, 1, 2, 130, W3, 70), row(6, 0, 2, 120, W3, 50), row(GOBLIN, 2, 3, 100, W3, 90),
         row(8, 1, 3, 130, W4, 60), row(11, 0, 2, 130, W4, 80)],
    20: [row(8, 1, 2, 130, W1, 60), row(11, 0, 2, 135, W1, 90),
         row(9, 1, 3, 130, W2, 50), row(1, 0, 2, 135, W2, 80),
         row(11, 1, 2, 140, W3, 70), row(8, 0, 2, 140, W3, 50), row(6, 0, 2, 130, W3, 90),
         boss(DRAGON, 900, W4), endless(11, 0, 140, W4, 90)],
    # stage 0 (the camp) and 18 (the tutorial: DemoScript.enemyInfo) have no rows
}

ROW = 10
STAGE_COUNT = 21
# stages whose map is one mid tile (MapScene.midLayerCounts 1: a 256-px arena): all their rows start at once
ARENAS = (2, 6, 7, 9, 15, 17, 20)
for arena in ARENAS:
    for r in STAGES[arena]:
        r[9] = W0
        if r[1] == 2:
            r[4] = DROP_X[W0]


def check():
    for stage, rows in STAGES.items():
        for r in rows:
            assert len(r) == ROW
            kind, side, mode, count, x, y, depth, hp, confined, trigger = r
            assert 0 <= kind <= 12 and side in (0, 1, 2) and mode in (1, 2) and count >= 1
            assert 130 <= depth <= 190 and hp > 0 and 0 <= trigger <= 1300, (stage, r)
            assert (confined >= 0) == (kind in (ROCK_ORC, DRAGON)), (stage, r)
            # Enemy.isFlying: a flyer hit before it lands from a drop (side 2) would never come down
            assert not (side == 2 and kind in (3, 6, 9, DRAGON)), (stage, r)


def build():
    info = bytearray()
    offsets = []
    for stage in range(STAGE_COUNT):
        shorts = [v for r in STAGES.get(stage, []) for v in r]
        offsets.append(len(info))
        info += struct.pack('>i', len(shorts))
        info += struct.pack('>%dh' % len(shorts), *shorts)
    skip = struct.pack('>ii', ROW, STAGE_COUNT) + struct.pack('>%di' % STAGE_COUNT, *offsets)
    return skip, bytes(info)


def main():
    out = sys.argv[1] if len(sys.argv) > 1 else os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources', 'res', 'data')
    check()
    skip, info = build()
    os.makedirs(out, exist_ok=True)
    with open(os.path.join(out, 'enemyInfoSkip'), 'wb') as f:
        f.write(skip)
    with open(os.path.join(out, 'enemyInfo'), 'wb') as f:
        f.write(info)
    print('wrote %d + %d bytes to %s' % (len(skip), len(info), out))


if __name__ == '__main__':
    main()
