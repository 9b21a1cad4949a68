#!/usr/bin/env python3
"""Writes the sample game's data and placeholder art into src/main/resources.

Run from the repository root: python3 src/test/tools/make_data.py
Formats are the ones the game's loaders read (GameMIDlet, FlagStore, Assets, DataUtil,
StoryEngine.loadScene, TileMap.load). A pack (.bin) is an int entry count, then per entry a UTF
name, an int byte count and the bytes. Art is flat colour; music is a silent MIDI.
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "..", "main", "resources")


# ---- binary helpers (big-endian, as DataInputStream reads) ----

def i32(v):
    return struct.pack(">i", v)


def i16(v):
    return struct.pack(">h", v)


def u8(v):
    return struct.pack(">B", v)


def i8(v):
    return struct.pack(">b", v)


def boolean(v):
    return b"\x01" if v else b"\x00"


def utf(s):
    data = s.encode("utf-8")
    return struct.pack(">H", len(data)) + data


def ints(values):
    return i32(len(values)) + b"".join(i32(v) for v in values)


def shorts(values):
    if values is None:
        return i32(-1)
    return i32(len(values)) + b"".join(i16(v) for v in values)


def pack(entries):
    """entries: list of (name, bytes)."""
    out = i32(len(entries))
    for name, data in entries:
        out += utf(name) + i32(len(data)) + data
    return out


def png(width, height, rgba):
    """rgba is one colour, or a function of the row giving its colour."""
    raw = b"".join(b"\x00" + bytes(rgba(y) if callable(rgba) else rgba) * width for y in range(height))

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xffffffff)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def write(path, data):
    full = os.path.join(OUT, path.lstrip("/"))
    os.makedirs(os.path.dirname(full), exist_ok=True)
    with open(full, "wb") as f:
        f.write(data)


# ---- game tables ----

HELP = ("(操作说明)|方向键或2/4/6/8键移动，5键或左软键确定，右软键返回。|"
        "地图上按右软键打开菜单，按9键使用隐身斗篷。|"
        "(菜单)|任务、属性、装备、法术、道具、存档、读档、音量、帮助、退出。|"
        "(战斗)|为每名队员选择攻击、法术或道具，再选择目标。|"
        "击败全部敌人即获胜，全队倒下即失败。|"
        "(提示)|在村庄中可以存档，野外不能存档。|与村民交谈可以获得帮助。|"
        "(说明较长)|本页超过一屏时，用上下键滚动，右侧的滚动条显示当前位置。|"
        "第一行|第二行|第三行|第四行|第五行|第六行|第七行|第八行|最后一行")
ABOUT = ("(关于本游戏)|这是一个小小的示例游戏。|所有图片都是占位图，音乐是静音的。|感谢游玩！|"
         "一|二|三|四|五|六|七|八|九|十|十一|十二|十三|十四|十五|十六|(完)")
PAY_TEXTS = ["复活需要付费，仅需[$]元。", "突破等级上限需要付费，仅需[$]元。", "开启存档需要付费，仅需[$]元。",
             "付费说明三", "开启更多金钱需要付费，仅需[$]元。", "已开启更多金钱上限。",
             "金钱已达上限。", "存档功能已开启。"]
NAMES = [HELP, ABOUT, "1"] + PAY_TEXTS
MESSAGES = ["这是一条系统消息。", "村庄的北面是野外。"]
# title menu: text, action code, list that confirm opens
ENTRIES = [("新游戏", 1, -1), ("继续游戏", 2, 1), ("声音设置", 3, 3), ("游戏帮助", 9, 2),
           ("关于游戏", 12, 5), ("退出游戏", 0, 6)]
# flag groups: group -> (enabled, initially triggered, values)
FLAGS = {0: (True, False, [10]), 1: (True, False, [9999]), 2: (False, False, [0]),
         3: (True, False, [0]), 4: (False, False, [0]), 5: (True, False, [0])}
# learn tables per player (1-based): pairs of level, item id
LEARN = [[1, 21, 2, 22, 3, 23, 4, 25], [1, 21, 3, 23]]
DESCRIPTIONS = ["主角", "同伴"]


def growth(hp, mp, atk, agi, de):
    table = [1]
    for level in range(1, 11):
        table += [level * 20, hp, mp, atk, agi, de, 0, 0]
    return table


GROWTH = [growth(10, 5, 3, 1, 2), growth(8, 8, 2, 2, 1)]


def gamedata():
    body = i32(len(NAMES)) + b"".join(utf(s) for s in NAMES)
    body += i32(len(MESSAGES)) + b"".join(utf(s) for s in MESSAGES)
    body += i32(len(ENTRIES)) + b"".join(utf(t) + i32(a) + i32(e) for t, a, e in ENTRIES)
    body += u8(len(FLAGS)) + u8(len(FLAGS))
    for group, (enabled, initial, values) in sorted(FLAGS.items()):
        body += u8(group) + boolean(enabled) + boolean(initial) + u8(len(values)) + b"".join(i32(v) for v in values)
    body += i32(len(LEARN)) + b"".join(shorts(t) for t in LEARN)
    body += i32(len(DESCRIPTIONS)) + b"".join(utf(s) for s in DESCRIPTIONS)
    body += i32(len(GROWTH)) + b"".join(ints(t) for t in GROWTH)
    return i32(len(body)) + body


def stats(level, exp, hp, mp, atk, agi, de, money=0):
    """The 19 stat rows' bases: 0 level, 1 experience, 2/3 max and current HP, 4/5 max and current
    MP, 6 attack, 7 agility, 8 defence, 9 money."""
    rows = [level, exp, hp, hp, mp, mp, atk, agi, de, money]
    return rows + [0] * (19 - len(rows))


# index: (values = id, speed, stat rows), title, skill ids, passives
FIGHTERS = [
    ([0, 10] + stats(1, 0, 100, 30, 20, 10, 5), "无", None, None),
    ([1, 10] + stats(1, 0, 100, 30, 20, 10, 5), "剑客", [21], None),
    ([2, 8] + stats(1, 0, 80, 50, 12, 8, 3), "医师", [21, 23], None),
    ([3, 5] + stats(1, 15, 40, 0, 14, 5, 2, 20), "史莱姆", None, None),
    ([4, 12] + stats(2, 25, 30, 10, 16, 12, 1, 30), "蝙蝠", [22], None),
]


def properties():
    out = i32(len(FIGHTERS))
    for values, title, skills, passives in FIGHTERS:
        out += ints(values) + utf(title) + shorts(skills) + shorts(passives)
    return out


# id, type, name, description, amount, attrs, effect list
ITEMS = [
    (1, 0, "草药", "恢复30点生命", 10, [1, 0, 1, 30, 1, 0], None),
    (2, 2, "回魂丹", "复活倒下的队员并恢复一半生命", 50, [2, 0, 0, 50, 1, 0], None),
    (3, 1, "清心露", "全体恢复10点法力", 20, [3, 0, 1, 0, 1, 10], None),
    (101, 0, "避邪香", "一段时间内不遇敌", 30, [4, 0, 1, 0, 1, 0], None),
    (11, 10, "木剑", "攻击+5", 11, [5, 0, 0, 6, 0, 5], None),
    (12, 11, "布衣", "防御+3", 12, [6, 0, 0, 8, 0, 3], None),
    (13, 12, "护身符", "生命上限+20", 13, [7, 0, 0, 2, 0, 20], None),
    (14, 10, "铁剑", "攻击+10，剑客专用", 14, [8, 1, 0, 6, 0, 10], None),
    (31, 30, "旧钥匙", "一把生锈的钥匙", 0, [9], None),
    (21, 20, "回春术", "恢复一名队员40点生命", 21, [10, 0, 5, 0, 1, 40, 1, 0], None),
    (22, 24, "火球术", "对一名敌人造成火焰伤害", 22, [11, 0, 8, 0, 2, 150, 1, 0], None),
    (23, 21, "群疗术", "恢复全体队员20点生命", 23, [12, 0, 10, 0, 1, 20, 1, 0], None),
    (25, 22, "复苏术", "复活一名倒下的队员", 25, [13, 0, 12, 0, 0, 50, 1, 0], [6, 1, 5, 3]),
]


def items():
    out = i32(len(ITEMS))
    for item_id, kind, name, desc, amount, attrs, effects in ITEMS:
        out += i32(item_id) + i8(kind) + utf(name) + utf(desc) + i16(amount) + shorts(attrs) + shorts(effects)
    return out


EVENTS = [
    # 0: the opening
    "aplayer 1;item 1 3;item 2 1;item 3 2;item 101 1;item 11 1;item 12 1;item 13 1;item 14 1;item 31 1;"
    "money 200;amission 1 寻找村长;splayer 1;stage 4 0;scene 0 10 12 0;say -1 0 (旅人)来到了一个安静的村庄。",
    # 1: the key-0 feature
    "info 功能键",
    # 2: the elder's talk
    "choose 1 0 年轻人，愿意帮我赶走野外的怪物吗？ 愿意|不愿意;if choice=0;smission 1 1;amission 2 赶走怪物;"
    "say 1 0 多谢！北面出口通往野外。;end;if choice=1;say 1 0 那就算了。;end",
]


def events():
    return i32(len(EVENTS)) + b"".join(utf(s) for s in EVENTS)


def layer(cols, rows, cell):
    return bytes(cell(x, y) & 0xff for y in range(rows) for x in range(cols))


def mapdata(cols, rows, ground, blocked, detail=None, animated=()):
    out = i32(cols) + i32(rows) + i8(3)
    out += layer(cols, rows, ground)
    out += layer(cols, rows, detail or (lambda x, y: 0))
    out += layer(cols, rows, lambda x, y: 9 if blocked(x, y) else 0)
    out += i8(len(animated))
    for interval, frames in animated:
        out += i8(len(frames)) + i8(interval) + b"".join(i8(f) for f in frames)
    return out


def border(cols, rows):
    return lambda x, y: x == 0 or y == 0 or x == cols - 1 or y == rows - 1


def unit(uid, name, x, y, facing, mode, speed, kind, anim, image, controller, serial, action_mode, actions):
    return (i8(uid) + utf(name) + i16(x) + i16(y) + i8(facing) + i8(mode) + i8(speed) + i8(kind)
            + utf(anim) + utf(image) + utf(controller) + utf(serial) + i8(action_mode) + utf(actions))


def scene(background, map_id, encounters, saveable, tile_events, script, units):
    out = u8(background) + u8(map_id)
    out += i16(len(encounters)) + b"".join(i16(v) for v in encounters)
    out += boolean(saveable)
    out += utf("$".join(cells + "#" + lines for cells, lines in tile_events))
    out += utf(script)
    out += i32(len(units)) + b"".join(units)
    return out


SCENES = [
    # 0: the village, 24x24, saveable
    scene(1, 0, [], True,
          [("12,1", "say -1 0 北面是野外。;scene 1 7 17 0"),
           ("5,8/6,8", "if item[31,1];info 旧钥匙发出了微光。;end")],
          "fadein",
          [unit(1, "村长", 8, 6, 2, 0, 1, 2, "4*2*3", "2", "still", "", 0, "trigger 2"),
           unit(2, "巡逻兵", 3, 14, 1, 0, 1, 2, "4*2*3", "3", "serial", "xmove 3;wait 10;xmove -3;wait 10", 0,
                "say 2 0 村子里很安全。"),
           unit(3, "小孩", 16, 16, 2, 0, 1, 2, "4*2*3", "4", "auto", "", 0, "say 3 0 一起来玩吧！"),
           unit(4, "商人", 18, 6, 2, 0, 1, 2, "4*2*3", "5", "still", "", 0,
                "shop 0 1 1 2 3 101 11 12 13 14")]),
    # 1: the field, 15x20, random fights, not saveable
    scene(2, 1, [1, 3, 60, 60, 60, 4, 40, 40, 40], False,
          [("7,18", "scene 0 12 2 2")],
          "fadein",
          []),
]


def maps():
    # ground -1 is animated group 1 (a pond)
    village = mapdata(24, 24, lambda x, y: -1 if 3 <= x <= 5 and 3 <= y <= 4 else 1 + (x + y) % 3, border(24, 24),
                      detail=lambda x, y: 5 if (x, y) == (10, 10) else 0, animated=[(4, [6, 7, 8])])
    field = mapdata(15, 20, lambda x, y: 2, lambda x, y: border(15, 20)(x, y) and (x, y) not in ((7, 19),))
    return [village, field]


# ---- art ----

GREY = (160, 160, 160, 255)
CLEAR = (0, 0, 0, 0)
# /other/N.png: width, height, colour
# /other/3.png: one 75x22 frame per title menu entry, each its own shade; /other/39.png: the menu's
# tabs, a shade each, plain and highlighted (lighter) frames of 34x20 in turn
OTHER = {3: (75, 132, lambda y: (200, 200 - y // 22 * 25, 80, 255)), 4: (20, 12, GREY), 5: (240, 320, (90, 120, 170, 255)),
         6: (24, 8, (255, 255, 200, 255)), 11: (40, 20, GREY), 18: (16, 16, GREY), 19: (10, 8, (255, 200, 0, 255)),
         20: (512, 16, (120, 200, 120, 255)), 21: (16, 112, GREY), 22: (39, 119, GREY), 25: (60, 20, GREY),
         26: (120, 20, GREY), 27: (160, 14, GREY), 28: (68, 30, GREY), 29: (28, 28, GREY), 30: (14, 8, GREY),
         31: (65, 16, GREY), 33: (20, 12, GREY), 34: (70, 10, (60, 40, 20, 255)), 35: (56, 56, GREY),
         39: (34, 400, lambda y: (120 + y // 20 % 2 * 100, 60 + y // 40 * 14, 40, 255)), 40: (855, 18, CLEAR), 41: (77, 10, (60, 40, 20, 255)),
         47: (16, 16, (255, 210, 0, 255)), 50: (64, 16, GREY), 51: (96, 16, GREY), 53: (32, 32, CLEAR),
         60: (64, 16, (0, 0, 0, 255)), 61: (24, 12, GREY)}
SPRITES = {"sprite_1": (200, 60, 60, 255), "sprite_2": (120, 80, 160, 255), "sprite_3": (60, 120, 200, 255),
           "sprite_4": (230, 150, 60, 255), "sprite_5": (60, 160, 90, 255), "sprite_6": (150, 150, 150, 255),
           "sprite_120": (255, 255, 255, 90)}


def art():
    for n, (w, h, colour) in OTHER.items():
        write("/other/%d.png" % n, png(w, h, colour))
    write("/touch.png", png(240, 60, (255, 255, 255, 60)))
    write("/mappic/1.png", png(384, 384, (70, 110, 60, 255)))
    # unit sheets: 24 frames of 18x32 ("4*2*3" needs them all)
    write("/sprite.bin", pack([(name, png(432, 32, colour)) for name, colour in sorted(SPRITES.items())]))
    # battle art (MissionModule): the background named by the fight's title, each fighter (party:
    # three 24x32 frames, enemies: two 32x32 frames), the miss sign and the 8x10 digit strips
    fight = [("back_1", png(240, 246, (110, 130, 90, 255))), ("miss", png(24, 10, (255, 255, 255, 255))),
             ("addhp", png(80, 10, (80, 220, 80, 255))), ("subhp", png(80, 10, (230, 60, 60, 255))),
             ("addmp", png(80, 10, (80, 140, 240, 255))), ("submp", png(80, 10, (170, 80, 200, 255)))]
    for values, _, _, _ in FIGHTERS:
        enemy = values[0] >= 3
        fight.append(("fighter_%d" % values[0], png(64 if enemy else 72, 32, (140, 60, 160, 255) if enemy else (200, 60, 60, 255))))
    write("/fight.bin", pack(fight))
    # tile sheets: 16 tiles of 16x16
    write("/mappic.bin", pack([("mappic_1", png(256, 16, (90, 150, 80, 255))),
                               ("mappic_2", png(256, 16, (150, 140, 90, 255)))]))
    faces = []
    for n in range(60):
        faces.append(("Face_%d" % n, png(120 if n > 30 else 40, 40, (220, 190, 160, 255))))
    write("/face.bin", pack(faces))
    # a silent MIDI: one track holding only its end
    track = b"\x00\xff\x2f\x00"
    write("/0.mid", b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", len(track)) + track)


def main():
    write("/gamedata.bin", gamedata())
    write("/property.bin", properties())
    write("/item.bin", items())
    write("/event.bin", events())
    write("/scene.bin", pack([(str(i), s) for i, s in enumerate(SCENES)]))
    write("/mapdata.bin", pack([(str(i), m) for i, m in enumerate(maps())]))
    art()


if __name__ == "__main__":
    main()
