import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import javax.imageio.ImageIO;

/**
 * Writes every /res/*.bin the game loads, as placeholders: flat-colour boxes, short neutral text
 * lines and silent sounds. Run as {@code java data/MakeResources.java <outdir>}.
 *
 * <p>Every file is a packed container (big-endian): int entry count N, N int entry lengths, then
 * the entries back to back. Absent entries are written with length 0.
 */
public class MakeResources {

  /**
   * Sprite kinds: kind, key (the t.bin entry of its frame sheet), frames, ticks per frame,
   * width, height, colour (12-bit RGB). Each kind has one frame more than the highest frame index
   * its class sets. Kind 4 cannot use key 4 (GameObject sends type 4 to EffectFactory), so it
   * takes key 84, which PackedFrame reads from t1.bin entry 4.
   */
  static final int[][] SPRITES = {
    {0, 0, 65, 6, 16, 32, 0x36C},  // Player
    {1, 1, 20, 6, 16, 16, 0xFFC},  // FollowSprite: effect
    {2, 2, 23, 4, 16, 32, 0xC33},  // ChaserEnemy
    {3, 3, 23, 4, 16, 32, 0xC63},  // ChaserEnemy that throws kind 4
    {4, 84, 12, 4, 8, 8, 0xFF3},   // BulletActor: returning shot
    {5, 5, 6, 4, 24, 16, 0x3A3},   // Companion
    {6, 6, 20, 4, 12, 12, 0xF9C},  // FollowSprite: health pickup
    {7, 7, 36, 4, 16, 16, 0x963},  // Tower: hurting block
    {8, 8, 12, 4, 8, 8, 0xF80},    // BulletActor: shot of kind 9
    {9, 9, 36, 4, 16, 16, 0xA52},  // Tower: shooter
    {10, 10, 2, 4, 48, 16, 0x999}, // Obstacle: moves once when stood on
    {11, 11, 36, 4, 24, 32, 0x777}, // Tower: hurting block
    {12, 12, 36, 4, 16, 16, 0x5A5}, // Tower: shooter
    {13, 13, 12, 4, 8, 8, 0x8F8},  // BulletActor: shot of kind 12
    {14, 14, 2, 4, 48, 16, 0xAAA}, // Obstacle: moves once when a script starts it
    {15, 15, 2, 4, 48, 16, 0xBBB}, // Obstacle: shuttles once a script starts it
    {16, 16, 36, 4, 16, 32, 0x669}, // Tower: swinging arm
    {17, 17, 36, 4, 24, 48, 0x558}, // Tower: lifting arm
    {18, 18, 13, 6, 32, 48, 0x939}, // BossActor
    {19, 19, 36, 4, 32, 32, 0x444}, // Tower: countdown with the stage 9 bar
    {20, 20, 23, 4, 16, 32, 0xE5E}, // ChaserEnemy: runner of stage 8
    {21, 21, 2, 4, 16, 24, 0x6CC}, // plain Sprite: sign whose frame a script sets
    {28, 28, 12, 4, 24, 24, 0x39F}, // TerrainWalker
    {31, 31, 5, 4, 12, 12, 0x864}, // Carrier
    {33, 33, 20, 4, 16, 16, 0xFF0}, // FollowSprite: hint and key prompt
    {34, 34, 36, 4, 32, 8, 0x4AA}, // Tower: sliding plate
    {35, 35, 36, 4, 16, 16, 0xD44}, // Tower: spike
    {36, 36, 36, 4, 16, 16, 0xA44}, // Tower: spike
    {38, 22, 18, 1, 32, 48, 0x36C}, // menu hero
  };

  /**
   * Strike frames (and the player's dash, 7, which grabs): kind, then the frames whose alt box
   * reaches STRIKE_REACH px ahead of the hit box, where the sweeps stop two sprites (a tile ahead
   * of the leading edge) and where enemies stalk; every other alt box is the hit box plus 4 px.
   */
  static final int[][] STRIKES = {{0, 7, 39, 40, 41}, {2, 4, 13}, {3, 4, 13}, {20, 4, 13}};
  static final int STRIKE_REACH = 32;

  /** What a placed kind spawns while it runs: kind, spawned kind, how many at once. */
  static final int[][] SPAWNS = {
    {0, 1, 4}, {0, 33, 3}, {3, 4, 2}, {9, 8, 4}, {12, 13, 4}, {18, 1, 2}, {20, 35, 8}, {28, 31, 4},
  };

  /**
   * Tile maps (m.bin): columns, rows, pixel y of the ground where things are placed, and on map 3
   * a block standing on the ground: first column, columns, rows. The floor fills every row from
   * the ground down, four deep: the ledge test (Player.canClimbLedge) reads two rows below a
   * landing, and a floor it finds there is ground, not a ledge. The block's sides are walls to
   * hang from and climb, and its far edge a drop.
   */
  static final int[][] MAPS = {
    {40, 46, 672}, {90, 100, 1480}, {80, 86, 1312}, {40, 46, 672, 12, 10, 3},
  };

  /**
   * Takes the output directory as the only argument and creates it with any parents. Files of the
   * same names already there are overwritten.
   */
  public static void main(String[] args) throws IOException {
    Path dir = Path.of(args[0]);
    Files.createDirectories(dir);

    // Sized one past the highest kind, 38. Kinds absent from SPRITES stay null and are written as
    // empty entries.
    byte[][] a = new byte[39][];
    // Keys below 80 index t directly, and the highest is 36.
    byte[][] t = new byte[37][];
    // Key 84 lands in t1 entry 4, so t1 needs five entries.
    byte[][] t1 = new byte[5][];
    for (int[] s : SPRITES) {
      a[s[0]] = spriteData(s[0], s[1], s[2], s[3], s[4], s[5]);
      byte[] sheet = sheet(s[2], s[4], s[5], s[6]);
      if (s[1] < 80) {
        t[s[1]] = sheet;
      } else {
        t1[s[1] - 80] = sheet;
      }
    }
    // No kind in SPRITES writes key 4, so this sheet is the only one there.
    t[4] = sheet(32, 8, 8, 0xFE8);     // type-4 sheet: panel corners, arrows, HUD (EffectFactory)
    // Must stay after the loop. Kind 38 (key 22) first writes an 18-frame sheet here, and only
    // this 20-frame sheet has frames 18 and 19.
    t[22] = sheet(20, 32, 48, 0x36C);  // the menu paints frames 18 and 19 of pool[22] itself
    pack(dir, "a.bin", a);
    // With no entries the file holds only a zero count, four bytes.
    pack(dir, "a1.bin");
    pack(dir, "t.bin", t);
    pack(dir, "t1.bin", t1);

    // Entry 0 is read by Player, entry 1 by BossActor.
    pack(dir, "cstt.bin", playerSequences(), bossSequences());
    pack(dir, "capData.bin", captureData());
    // The entry index is the map number a Stage is built with.
    pack(dir, "m.bin", map(0), map(1), map(2), map(3));
    pack(dir, "s.bin", stages());

    pack(dir, "string.bin",
        text("帮助", 30, 12, 24, 24, 20),
        text("关于", 30, 12, 24, 24, 20),
        text("剧情", 25, 11, 36, 36, 20));
    pack(dir, "dialog.bin",
        dialog("楚留香", "对话0 第1句", "胡铁花", "对话0 第2句"),
        dialog("姬冰雁", "对话1 第1句", "楚留香", "对话1 第2句"),
        dialog("一点红", "对话2 第1句", "楚留香", "对话2 第2句"));
    pack(dir, "otherPng.bin", png(196, 300, 0x446688), png(160, 60, 0x886644));
    pack(dir, "moreGame.bin", png(120, 90, 0x884444), png(120, 90, 0x448844), png(120, 90, 0x444488));
    byte[] wav = silentWav();
    // Entries 0 and 1 are written with length 0. Entries 2 to 6 all hold the same bytes.
    pack(dir, "snd.bin", null, null, wav, wav, wav, wav, wav);
  }

  /**
   * The stages. A new game starts at 10, which leads to 0, 1, ... 9; the boss of 9 sends the
   * game to 29, and 30 ends it. 11 to 29 are plain stages, each leading to the next.
   */
  static byte[][] stages() {
    // Every index from 0 to 30 must be filled before the loop below, which calls bytes() on each
    // slot.
    Stage[] s = new Stage[31];
    // 10: opens with the story page; a dialog, a walk the script steers, a health pickup.
    s[10] = new Stage(0).player()
        .script(1, 100, 160, 0)
        .script(0, 260, 340, 6, 5)
        .put(6, 200)
        .enemy(2, 480, 0, 0, 0)
        .exit(0);
    // 0: a block to climb, hang from and drop off (map 3); an enemy that walks, one that throws
    // its returning shot; a hint sprite, a marker script.
    s[0] = new Stage(3).player()
        .enemy(2, 400, 1, 0, 0)
        .enemy(3, 520, 0, 1, 0)
        .script(5, 100, 180, 0, 0, -1, 60, 12)
        .script(4, 300, 340)
        .exit(1);
    // 1: script 7 starts capture record 0 on the two waiting enemies 1 and 2 (capData.bin).
    s[1] = new Stage(0).player()
        .enemy(2, 400, 0, 0, 1)
        .enemy(2, 440, 0, 1, 1)
        .script(1, 100, 160, 1)
        .script(7, 300, 340, 0)
        .exit(2);
    s[2] = walkerStage(600, 1000, 3);
    // 3: platforms whose bottom is 2 px above a standing player's head, as hitHead puts the head
    // 2 px below it; kinds 10 and 14 rise, as only kind 15 carries its rider across. Script 2
    // turns sign 1 to frame 1; script 6 starts entities 6, 7 and 8 (bytes 19 to 26), a
    // shooter a tile above the ground (a shot starting on the ground ends at once).
    s[3] = new Stage(0).player()
        .put(21, 120)
        .putAt(10, 220, 638, 0, 0, -2, 2, 10)
        .put(6, 300)
        .enemy(2, 340, 1, 0, 0)
        .enemy(3, 600, 0, 0, 0)
        .putAt(15, 440, 638, 0, 2, -2, 1, 0)
        .putAt(14, 520, 638, 0, 0, -3, 1, 0)
        .putAt(9, 620, 656, 0, 3, 2, 20, 0)
        .script(2, 80, 140, 1, 1, -1)
        .script(6, 380, 420, 6, 7, 8, 0, 0, 0, 0, 0)
        .exit(4);
    // 4: hurting blocks that change frame on a timer, shooters on timers a tile above the ground
    // shooting left, a spike; script 8 holds the camera at a fixed offset while inside.
    s[4] = new Stage(0).player()
        .put(7, 200, 0, 0, 1, 0)
        .putAt(12, 250, 656, 0, 3, 0, 30, 0)
        .put(11, 300, 0, 1, 30, 1)
        .put(36, 440)
        .putAt(9, 600, 656, 0, 3, 0, 40, 0)
        .script(8, 340, 420, 7, 12)
        .exit(5);
    s[5] = walkerStage(400, 1200, 6);
    // 6: a companion waiting to be caught, which carries the player to (352, 576), short of the
    // swinging arm; the lifting arm hangs 32 px over the ground, as Tower.swingVertical sets the
    // player's feet 32 px below it; script 9 closes the bars while inside, opens them on leaving.
    s[6] = new Stage(0).player()
        .putAt(5, 200, 620, 5, 0, 11, 18, 0, 0, 0, 0)
        .put(16, 400)
        .putAt(17, 544, 640, 0)
        .script(9, 300, 360)
        .exit(7);
    // 7: a sliding plate, a placed spike turret, a patrolling enemy and a walking one.
    s[7] = new Stage(0).player()
        .put(34, 200, 1, 3, 0, 0)
        .put(35, 340, 0, 0, 0, 0)
        .enemy(2, 460, 2, 1, 0)
        .enemy(3, 560, 1, 0, 0)
        .script(1, 60, 100, 2)
        .exit(8);
    // 8: the player runs on by itself; the runner ahead drops spike turrets (kind 35). The kind 19
    // pool is for Engine.render, which reads it once the exit has set stage 9.
    s[8] = new Stage(2).player()
        .enemy(20, 300, 1, 0, 0)
        .pool(19)
        .exit(9);
    // 9: the boss (its death loads 29) and the countdown tower whose bar the engine draws; the
    // tower stands against the player, so the boss's attacks hold the player on it.
    s[9] = new Stage(0).player()
        .put(19, 64, 0, 0, 0, 0)
        .put(18, 420, 1);
    // Stage 29's exit names 30. The mode i % 3 cycles through stand, walk and a patrol of two
    // double tiles, and the grip alternates between 0 and 1.
    for (int i = 11; i <= 29; i++) {
      s[i] = new Stage(0).player().put(6, 200).enemy(2, 400, i % 3, i % 2, 0).exit(i + 1);
    }
    // 30: the purchase dialog (while unpaid), then the end of the game. Its type 3 names 30, not
    // 2 or 5: the ending screen asks Engine.getPlayer, which wants group 28 on those.
    s[30] = new Stage(0).player().purchase(300, 340).exit(30);

    byte[][] out = new byte[31][];
    for (int i = 0; i < 31; i++) {
      out[i] = s[i].bytes();
    }
    return out;
  }

  /** Stages 2 and 5: the terrain walker (entity 0) on the track, with two rocks on it. */
  static Stage walkerStage(int rock1, int rock2, int next) {
    // There is no player() here: the walker is entity 0, the one the init list names. The rocks
    // take frames 3 and 4.
    return new Stage(1).put(28, 40)
        .putAt(31, rock1, trackY(rock1), 3)
        .putAt(31, rock2, trackY(rock2), 4)
        .exit(next);
  }

  /** Pixel y inside the track tile under x on map 1. */
  static int trackY(int x) {
    // Gives the middle of the tile row. x 600 is column 37, row 92, so y is 1480, the ground y of
    // map 1. x 1000 is column 62, clamped to row 96, so y is 1544.
    return trackRow(x / 16) * 16 + 8;
  }

  /** Track row of map 1: row 92, stepping down a row every two columns from column 40 to 96. */
  static int trackRow(int column) {
    // Columns 38 and 39 give row 92 and column 40 gives 93. From column 46 on the row stays 96,
    // inside map 1's 100 rows.
    return Math.min(92 + Math.max(column - 38, 0) / 2, 96);
  }

  static byte[] map(int m) {
    int cols = MAPS[m][0];
    int rows = MAPS[m][1];
    byte[] tiles = new byte[cols * rows];
    for (int c = 0; c < cols; c++) {
      // Map 1 has no floor, only one track tile per column.
      if (m == 1) {
        tiles[trackRow(c) * cols + c] = 2;
      } else {
        boolean block = MAPS[m].length > 3 && c >= MAPS[m][3] && c < MAPS[m][3] + MAPS[m][4];
        // Fills from the ground row to the last row. Map 0 has ground y 672, which is row 42, and
        // 46 rows, so rows 42 to 45 are filled. Map 3's block columns 12 to 21 start three rows
        // higher, at row 39.
        for (int r = MAPS[m][2] / 16 - (block ? MAPS[m][5] : 0); r < rows; r++) {
          tiles[r * cols + c] = 1;
        }
      }
    }
    // Two big-endian shorts, then one byte per tile row by row, which is the layout Controller
    // reads with tiles from offset 4.
    return new Buf().s(cols, rows).a(tiles).get();
  }

  /**
   * One s.bin entry. The whole map is one cell, so every script and entity is listed once and
   * stays loaded. Trigger rects are bytes 10-17 in the order Engine.runEnterScript hands them to
   * overlapsRect: left, top, right, bottom; each spans the whole map height.
   */
  static final class Stage {
    final int map;
    final List<int[]> entities = new ArrayList<>();
    final List<int[]> scripts = new ArrayList<>();
    final List<Integer> pools = new ArrayList<>();

    Stage(int map) {
      this.map = map;
    }

    Stage player() {
      return put(0, 40);
    }

    /** Entity standing on the ground, frame 0; extra are its type bytes from [7] on. */
    Stage put(int kind, int x, int... extra) {
      return putAt(kind, x, MAPS[map][2], 0, extra);
    }

    Stage putAt(int kind, int x, int y, int frame, int... extra) {
      int[] e = new int[4 + extra.length];
      e[0] = kind;
      e[1] = x;
      e[2] = y;
      e[3] = frame;
      System.arraycopy(extra, 0, e, 4, extra.length);
      entities.add(e);
      return this;
    }

    /**
     * Kind 2, 3 or 20: [7] 0 stand, 1 walk, else patrol that many double tiles (kind 20: runs
     * when non-zero); [8] how the player holds it (0 or 1); [10] non-zero waits until it sees the
     * player; [11] flag raised when it stops waiting; [13] 0: no bonus after a capture.
     */
    Stage enemy(int kind, int x, int mode, int grip, int wait) {
      return put(kind, x, mode, grip, 0, wait, 0, 0, 0, 0);
    }

    /** A pool of one of kind, loaded but not placed. */
    Stage pool(int kind) {
      pools.add(kind);
      return this;
    }

    /** Armed record of the given type for the rect x1..x2; params fill bytes 19 on, [25] -1. */
    Stage script(int type, int x1, int x2, int... params) {
      // At least 26 slots, so [25] exists. Params start at [19], so a seventh param lands on [25]
      // and replaces the -1. Stage 3's script 6 puts 0 there.
      int[] r = new int[Math.max(26, 19 + params.length)];
      r[10] = x1;
      r[12] = 0;
      r[14] = x2;
      r[16] = 32767;
      r[18] = type;
      r[25] = -1;
      System.arraycopy(params, 0, r, 19, params.length);
      scripts.add(r);
      return this;
    }

    /** Type 3 at the right end of the map: names the next stage (on 30 it ends the game). */
    Stage exit(int next) {
      // Map width in pixels. Map 0 gives 640, so the trigger spans x 592 to 632.
      int right = MAPS[map][0] * 16;
      return script(3, right - 48, right - 8, next);
    }

    /** Byte 0 = 100: the purchase dialog while saveData[4] is 0; [19..21] its billing values. */
    Stage purchase(int x1, int x2) {
      script(4, x1, x2, 0, 0, 0);
      // Set after script(), which leaves byte 0 at 0.
      scripts.get(scripts.size() - 1)[0] = 100;
      return this;
    }

    byte[] bytes() {
      // The map size goes first, in pixels rather than tiles.
      Buf o = new Buf().s(MAPS[map][0] * 16, MAPS[map][1] * 16).b(1, 0, map, 0);
      // Schedule: (kind, free slots, pool size); kind 0 is loaded by Engine.setup.
      Map<Integer, Integer> pool = new TreeMap<>();
      // Both maps are TreeMaps, so the schedule is written in ascending kind order. free counts
      // only the slots kept for spawned objects; placed entities add to the pool alone.
      Map<Integer, Integer> free = new TreeMap<>();
      for (int[] e : entities) {
        if (e[0] != 0) {
          pool.merge(e[0], 1, Integer::sum);
        }
        for (int[] sp : SPAWNS) {
          if (sp[0] == e[0]) {
            // On stage 0 the player spawns 4 of kind 1 and 3 of kind 33. The kind-3 enemy spawns 2
            // of kind 4, so kind 4 gets 2 free slots in a pool of 2.
            pool.merge(sp[1], sp[2], Integer::sum);
            free.merge(sp[1], sp[2], Integer::sum);
          }
        }
      }
      // A pool() kind adds one slot and no free slot. Stage 8's kind 19 gives the triple (19, 0,
      // 1).
      pools.forEach(kind -> pool.merge(kind, 1, Integer::sum));
      o.b(pool.size());
      pool.forEach((kind, n) -> o.b(kind, free.getOrDefault(kind, 0), n));
      o.b(scripts.size());
      for (int[] r : scripts) {
        // The leading byte counts the bytes from [18] on. Then come byte 0, nine zero bytes, the
        // rect as four shorts (bytes 10 to 17) and [18] onward. A 26-slot record gives a count of
        // 8.
        o.b(r.length - 18, r[0], 0, 0, 0, 0, 0, 0, 0, 0, 0).s(r[10], r[12], r[14], r[16]);
        for (int i = 18; i < r.length; i++) {
          o.b(r[i]);
        }
      }
      o.b(entities.size());
      for (int[] e : entities) {
        // The leading byte counts the type bytes. Then come the kind, x and y as shorts, the frame
        // and a zero, so the extras start at byte 7.
        o.b(e.length - 4, e[0]).s(e[1], e[2]).b(e[3], 0);
        for (int i = 4; i < e.length; i++) {
          o.b(e[i]);
        }
      }
      o.b(scripts.size());                 // the one cell runs every script
      for (int i = 0; i < scripts.size(); i++) {
        o.b(i);
      }
      // Entity 0 is the first one placed. It is the walker on stages 2 and 5.
      o.b(1, 0);                           // init: entity 0, the player
      o.b(entities.size() - 1);            // the one cell holds every other entity
      for (int i = 1; i < entities.size(); i++) {
        o.b(i);
      }
      return o.get();
    }
  }

  /**
   * a.bin entry: one group per frame, showing the sheet frame of the same index with the box's
   * bottom centre on the sprite position. Hit box (left, right, top, bottom) is the box; the alt
   * box reaches 4 px further on each side, a strike frame's (STRIKES) further ahead. The returning
   * shot (kind 4) hits with its alt box but has a flat hit box, which no strike reaches: a strike
   * holds what it reaches as a creature. The closing four values are the draw extents (left,
   * right, top, bottom) Sprite.draw culls with.
   */
  static byte[] spriteData(int kind, int key, int frames, int ticks, int w, int h) {
    // The header is a zero byte, the t.bin key and the frame count. Each group draws sheet frame
    // f, offset so the box's bottom centre sits on the position: a 16 x 32 box gives -8, -32.
    Buf o = new Buf().b(0, key).s(frames);
    for (int f = 0; f < frames; f++) {
      o.s(1, f).b(-w / 2, -h);
    }
    o.s(frames);
    for (int f = 0; f < frames; f++) {
      int reach = isStrike(kind, f) ? STRIKE_REACH : 4;
      // Bytes wrap to their low eight bits, so negative offsets are written in two's complement.
      // Player frame 7, 16 px wide, has hit box -8..8 by -32..0 and alt box -12..40.
      o.b(-w / 2, w / 2, kind == 4 ? 0 : -h, 0, 1, -w / 2 - 4, w / 2 + reach, -h, 0).s(ticks);
      // One group index per tick, so each frame stays up for ticks ticks.
      for (int i = 0; i < ticks; i++) {
        if (kind == 0) {
          o.s(f);   // entry 0 stores its group indices as shorts
        } else {
          o.b(f);
        }
      }
    }
    return o.s(-w / 2, w / 2, -h, 0).get();
  }

  static boolean isStrike(int kind, int frame) {
    for (int[] s : STRIKES) {
      for (int i = 1; i < s.length; i++) {
        if (s[0] == kind && s[i] == frame) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * t.bin entry: every frame is the same w x h box of the sheet, filled with colour 1 inside a
   * one-pixel border of colour 2 (half as bright); colour 0 is transparent.
   */
  static byte[] sheet(int frames, int w, int h, int rgb) {
    // Every frame's rect starts at 0, 0 of the one image, so all frames share the same pixels.
    Buf o = new Buf().b(0).s(frames);
    for (int f = 0; f < frames; f++) {
      o.b(0).s(0, 0).b(w, h);
    }
    // Sixteen palette shorts: entry 0 is transparent, 1 is the colour and 2 is its half, each with
    // top nibble F. Shift binds before & and & before |, so 0x36C halves per channel to 0x136.
    o.b(1, 1).s(0, 0xF000 | rgb, 0xF000 | rgb >> 1 & 0x777, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
    o.s(w, h);
    for (int y = 0; y < h; y++) {
      // Two 4-bit pixels per byte, with the left pixel in the high nibble. Every width used is
      // even, so a 16-wide row is 8 bytes.
      for (int x = 0; x < w; x += 2) {
        o.b(pixel(x, y, w, h) << 4 | pixel(x + 1, y, w, h));
      }
    }
    return o.get();
  }

  static int pixel(int x, int y, int w, int h) {
    // 2 on the outer ring of pixels, 1 inside.
    return x == 0 || y == 0 || x == w - 1 || y == h - 1 ? 2 : 1;
  }

  /**
   * cstt.bin 0, read by Player: no offsets; one sequence per carry frame (the states that run
   * notifyCompanion). The held creature (slot 0) takes pose 5 in front at tick 0; at tick 2 it is
   * lifted and marked to be thrown (chain: throw type, no flip), which happens on the next tick.
   * Slot 4 spawns effect frame 0 at tick 1. Frame 41, the combo's last strike, only holds it: the
   * wipe after it (Engine.runIntro) hands it on to frame 42, which throws it. Frame 56 is the
   * capture frame (capData record 0): two creatures, slots 0 and 1, placed either side.
   */
  static byte[] playerSequences() {
    int[] frames = {30, 31, 32, 33, 34, 35, 36, 37, 41, 42, 56};
    // The header is two zero bytes, the sequence count (11) and a zero. Each sequence starts with
    // its frame, then its key count.
    Buf o = new Buf().b(0, 0, frames.length, 0);
    for (int i = 0; i < frames.length; i++) {
      if (frames[i] == 41) {
        o.b(41, 1);
        key(o, 0, 0, 5, 16, 0);
      } else if (frames[i] == 56) {
        o.b(56, 5);
        key(o, 0, 0, 5, 24, 0);
        key(o, 0, 1, 5, -24, 0);
        key(o, 1, 4, 0, 0, -40);
        key(o, 2, 0, 5, 24, -16, 0, 0);
        key(o, 2, 1, 5, -24, -16, 1, 0);
      } else {
        o.b(frames[i], 3);
        key(o, 0, 0, 5, 16, 0);
        key(o, 1, 4, 0, 20, -24);
        // Throw types cycle with position in the list: frames 30 to 35 get 0 to 5, and frames 36
        // and 37 get 0 and 1.
        key(o, 2, 0, 5, 20, -16, i % 6, 0);
      }
    }
    return o.get();
  }

  /**
   * cstt.bin 1, read by BossActor: no offsets; one sequence per attack frame 2 to 11. Slot 0
   * holds the player (frame 22) 24 px in front at tick 0, drags it to 40 px at tick 3 and back to
   * 24 px at tick 5, so every attack leaves the player where the boss took it; slot 4 spawns
   * effect frame 2 at tick 2. No chains (the boss never clears one).
   */
  static byte[] bossSequences() {
    // Ten sequences, one for each frame 2 to 11, with four keys each.
    Buf o = new Buf().b(0, 0, 10, 0);
    for (int f = 2; f <= 11; f++) {
      o.b(f, 4);
      key(o, 0, 0, 22, 24, 0);
      key(o, 2, 4, 2, 20, -24);
      key(o, 3, 0, 22, 40, 0);
      key(o, 5, 0, 22, 24, 0);
    }
    return o.get();
  }

  /** Sequence entry: tick, slot, value, x, y, then the chain flag and, when given, its two bytes. */
  static void key(Buf o, int tick, int slot, int value, int x, int y, int... chain) {
    // Without chain bytes the flag is 0 and nothing follows it.
    o.s(tick).b(slot, value).s(x, y).b(chain.length > 0 ? 1 : 0).b(chain);
  }

  /**
   * capData.bin 0: one primary record, for stage 1's script 7. [1] player frame 56, [2..3] camera
   * point, [4..5] where the player stands from the anchor, [6] anchor entity 1, [7] key prompt
   * frame 15 (fire key) at [8..9], map pixels in view of the trigger and the camera point, [10] 0:
   * wait on the prompt, [11] 40 ticks, [13] effect frame 3, [14] facing after; members: entities 1
   * and 2. No secondary records (no bonus chain).
   */
  static byte[] captureData() {
    // The count of primary records, then record 0 as fifteen shorts, then its members, then the
    // count of secondary records.
    return new Buf().s(1)
        .s(0, 56, 312, 415, -40, 0, 1, 15, 360, 560, 0, 40, 0, 3, 1)
        .s(2, 1, 0, 2, 0)
        .s(0)
        .get();
  }

  /** string.bin entry: lines "name 第n行" for GameCanvas.loadText, lines split by CR LF. */
  static byte[] text(String name, int lines, int perPage, int x, int y, int lineHeight) {
    StringBuilder sb = new StringBuilder();
    for (int i = 1; i <= lines; i++) {
      sb.append(i > 1 ? "\r\n" : "").append(name).append(" 第").append(i).append("行");
    }
    // The line count as a short and four layout bytes come first. Then the text's byte length (two
    // per char) and the text as big-endian UTF-16 code units.
    return new Buf().s(lines).b(perPage, x, y, lineHeight).s(sb.length() * 2).utf16(sb).get();
  }

  /**
   * dialog.bin entry for GameCanvas.loadLines: two bytes (the line count), then the lines split by
   * CR LF, four per page: speaker, two flags, text. The last line has no CR LF after it.
   */
  static byte[] dialog(String... speakerAndText) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < speakerAndText.length; i += 2) {
      sb.append(i > 0 ? "\r\n" : "").append(speakerAndText[i]).append("\r\n0\r\n0\r\n").append(speakerAndText[i + 1]);
    }
    // Each pair makes four lines, so the count is the array length times two. Two pairs give 8.
    return new Buf().s(speakerAndText.length * 2).utf16(sb).get();
  }

  /** Flat-colour PNG with a darker one-pixel border. */
  static byte[] png(int w, int h, int rgb) throws IOException {
    BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
    for (int y = 0; y < h; y++) {
      for (int x = 0; x < w; x++) {
        // Halves each 8-bit channel; the mask drops bits shifted in from the channel above.
        // 0x446688 gives 0x223344.
        image.setRGB(x, y, pixel(x, y, w, h) == 2 ? rgb >> 1 & 0x7F7F7F : rgb);
      }
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(image, "png", out);
    return out.toByteArray();
  }

  /** A tenth of a second of silence: 8 kHz, 8-bit mono PCM. */
  static byte[] silentWav() {
    // 800 samples at 8 kHz is 0.1 s.
    int n = 800;
    // 36 + n is the RIFF size: the WAVE tag, the 24-byte fmt chunk and the 8-byte data header. The
    // format fields are PCM, one channel, 8000 Hz, 8000 bytes/s, 1-byte blocks and 8 bits.
    Buf o = new Buf().ascii("RIFF").le(36 + n, 4).ascii("WAVEfmt ").le(16, 4).le(1, 2).le(1, 2)
        .le(8000, 4).le(8000, 4).le(1, 2).le(8, 2).ascii("data").le(n, 4);
    for (int i = 0; i < n; i++) {
      // 0x80 is the zero level of unsigned 8-bit PCM.
      o.b(0x80);
    }
    return o.get();
  }

  /** Writes the packed container: count, entry lengths, entries (null: empty). */
  static void pack(Path dir, String name, byte[]... entries) throws IOException {
    Buf o = new Buf().i(entries.length);
    for (byte[] e : entries) {
      // All the lengths come first, so each entry's offset is the sum of the lengths before it.
      o.i(e == null ? 0 : e.length);
    }
    for (byte[] e : entries) {
      if (e != null) {
        o.a(e);
      }
    }
    Files.write(dir.resolve(name), o.get());
  }

  /** Big-endian byte builder. */
  static final class Buf {
    final ByteArrayOutputStream out = new ByteArrayOutputStream();

    Buf b(int... v) {
      for (int x : v) {
        // write keeps only the low eight bits, so -1 is written as 0xFF and 256 as 0.
        out.write(x);
      }
      return this;
    }

    Buf s(int... v) {
      for (int x : v) {
        out.write(x >> 8);
        out.write(x);
      }
      return this;
    }

    Buf i(int v) {
      // Two shorts, high half then low half: four big-endian bytes.
      return s(v >> 16, v);
    }

    Buf le(int v, int n) {
      for (int k = 0; k < n; k++) {
        // Low byte first, n bytes in all.
        out.write(v >> 8 * k);
      }
      return this;
    }

    /** Text as two-byte characters. */
    Buf utf16(CharSequence text) {
      // Each UTF-16 code unit is written as a big-endian short. Characters outside the BMP go as
      // their two surrogates.
      text.chars().forEach(this::s);
      return this;
    }

    /** One byte per character, for the tags of the WAV header. */
    Buf ascii(String tag) {
      tag.chars().forEach(this::b);
      return this;
    }

    Buf a(byte[] d) {
      out.write(d, 0, d.length);
      return this;
    }

    byte[] get() {
      return out.toByteArray();
    }
  }
}
