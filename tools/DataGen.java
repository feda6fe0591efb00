import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import javax.imageio.ImageIO;

/**
 * Writes the game's data files into the folder given as the argument (the class-path root):
 *    java tools/DataGen.java src/main/resources
 * The smallest set with which every job runs. Maps 1 (start, hero and villager) and 2 (reached by
 * the top edge of map 1). Npc 0 slime (monster), 1 hero, 2 villager. Classes 0 warrior, 1 mage, 2 slime, 3 villager. Skills 0, 1.
 * Items 0 gold, 1 potion, 2 wooden sword, 3 and 4 alchemy materials, 5 and 6 the map purchases, 7-10 and 18-21 the SMS goods, 22 the gift of each SMS purchase (the exchange currency), 23 a potion healing a percentage. Orz 0..2 characters, 500..502 their battle attacks, 503 the
 * battle menu rows, 507 and 508 the battle backgrounds of maps 1 and 2 (their ground), the others one grey box for every UI id (154-161, 532 included). Art is plain filled rectangles.
 * Numbers are big-endian (DataInputStream); strings are chars (UTF-16) after a byte (S8) or int (S32) length.
 */
public final class DataGen {
   static File dir;
   // /Att order; the CSV keys of /Skill and /Item are these names
   static final String[] STATS = {"生命", "法力", "力量", "敏捷", "体质", "智力", "攻击", "防御", "法攻", "法防", "命中", "闪避", "暴击", "等级", "经验"};

   public static void main(String[] args) throws IOException {
      dir = new File(args.length > 0 ? args[0] : "src/main/resources");
      new File(dir, "g").mkdirs();
      writeVar();
      writeAtt();
      writePic();
      writeOrz();
      writeMenuUI();
      writeItemNames();
      writeItems();
      writeProfession();
      writeSkill();
      writeNpc();
      writeFight();
      writeMaps();
      writeEvents();
      writeMongen();
      writeTexts();
      writeScreens();
      save("sound1.mid", midi());
      save("buluomi.mid", midi());
   }

   // ---- helpers ----

   /** a data stream into memory */
   static final class Buffer extends DataOutputStream {
      Buffer() {
         super(new ByteArrayOutputStream());
      }

      byte[] bytes() {
         return ((ByteArrayOutputStream) this.out).toByteArray();
      }
   }

   static DataOutputStream data() {
      return new Buffer();
   }

   static byte[] bytes(DataOutputStream out) {
      return ((Buffer) out).bytes();
   }

   static void save(String name, byte[] content) throws IOException {
      FileOutputStream file = new FileOutputStream(new File(dir, name));
      file.write(content);
      file.close();
   }

   static void save(String name, DataOutputStream out) throws IOException {
      save(name, bytes(out));
   }

   /** byte length, then the chars */
   static void s8(DataOutputStream out, String text) throws IOException {
      out.writeByte(text.length());
      out.writeChars(text);
   }

   /** int length, then the chars */
   static void s32(DataOutputStream out, String text) throws IOException {
      out.writeInt(text.length());
      out.writeChars(text);
   }

   static void shorts(DataOutputStream out, int[] values) throws IOException {
      out.writeShort(values.length);
      for(int i = 0; i < values.length; ++i) {
         out.writeShort(values[i]);
      }
   }

   static byte[] png(int width, int height, int rgb) throws IOException {
      BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
      java.awt.Graphics g = image.getGraphics();
      g.setColor(new Color(rgb));
      g.fillRect(0, 0, width, height);
      g.dispose();
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      ImageIO.write(image, "png", out);
      return out.toByteArray();
   }

   /** format 0, one track holding only its end */
   static byte[] midi() throws IOException {
      DataOutputStream out = data();
      out.writeBytes("MThd");
      out.writeInt(6);
      out.writeShort(0);
      out.writeShort(1);
      out.writeShort(96);
      out.writeBytes("MTrk");
      out.writeInt(4);
      out.write(new byte[] {0, (byte) 0xFF, 0x2F, 0});
      return bytes(out);
   }

   // ---- files ----

   /** GameLoop case 0: a raw int (platform 0 = 240x320), then every value as an S32 text */
   static void writeVar() throws IOException {
      DataOutputStream out = data();
      out.writeInt(0);
      String[] values = {
         "0", "0", "0", "", "", "",
         "测试RPG", "1.0", "test", "方向键移动，5键确认。", "测试数据。", "",
         "1", // startCharId: the hero, Npc 1
         "0", "0", "0",
         "0", "20", "200", "5", // listHeight, rowHeight, listWidth, rowCount
         "1", // startLevel
         "0", "0", "0", "0",
         "", "", "", "",
         "0", "0", "0", "0",
         "0", "0", "0", "0", "0", "0", "0",
         "0", "0",
         "1", "120", "252", "8", // startMap, startX, startY, startDirection
         "1,2,", // startItems
         "100", "0", // startGold, startExp
         "1", "2", "0", // altItems (the version flag: career change, the alternative SMS goods), smsPrice, smsLimit
         "0", "0", "",
         "1,2,3,4,11,12,16,17,23,", "10,50,5,", // shopItems, shopPrices
         "", "", "16,17,", "50,100,", // levelTable, skillTable, equipTable, enemyTable (refining items, their chance in %)
         "4,", "4,", "1,", // dropTables (the merge table: two items and what they make)
         "0", "0", "0", "0", "0", "0", "0", // showHints, hintDelay, textSpeed, scrollSpeed, menuDelay, idleDelay, vibration
         "0", "16777215", "8421504", "16776960", "0", "16777215", "16777215", "16777215",
         "0", "", "0", "0", "0", "0" // showFps, startTrack, startScene, 3 unused
      };
      for(int i = 0; i < values.length; ++i) {
         s32(out, values[i]);
      }
      save("Var", out);
   }

   /** GameLoop2: byte count, S8 names */
   static void writeAtt() throws IOException {
      DataOutputStream out = data();
      out.writeByte(STATS.length);
      for(int i = 0; i < STATS.length; ++i) {
         s8(out, STATS[i]);
      }
      save("Att", out);
   }

   // Pic id: width, height, colour, zHeight (0 = never collides)
   static final int[][] PICS = {
      {24, 24, 0xCC3333, 1}, // 0 slime
      {16, 24, 0x3366CC, 1}, // 1 hero
      {16, 24, 0xCCCC33, 1}, // 2 villager
      {16, 16, 0x808080, 1}, // 3 every UI animation
      {240, 320, 0x339933, 0}, // 4 map 1 ground
      {240, 320, 0x996633, 0}, // 5 map 2 ground
      {56, 20, 0x808080, 1}   // 6 battle command and list rows
   };

   /** loadPicHeaders: int, int count, 24-byte headers with absolute offsets, then the PNGs */
   static void writePic() throws IOException {
      DataOutputStream out = data();
      byte[][] images = new byte[PICS.length][];
      int offset = 8 + PICS.length * 24;
      out.writeInt(0);
      out.writeInt(PICS.length);
      for(int id = 0; id < PICS.length; ++id) {
         images[id] = png(PICS[id][0], PICS[id][1], PICS[id][2]);
         out.writeShort(id);
         out.writeInt(offset);
         out.writeInt(images[id].length);
         out.writeShort(PICS[id][0]);
         out.writeShort(PICS[id][1]);
         out.writeShort(0);
         out.writeShort(0);
         out.writeShort(PICS[id][3] == 0 ? 0 : PICS[id][0]);
         out.writeShort(PICS[id][3] == 0 ? 0 : PICS[id][1]);
         out.writeShort(PICS[id][3]);
         offset += images[id].length;
      }
      for(int id = 0; id < PICS.length; ++id) {
         out.write(images[id]);
      }
      save("Pic", out);
   }

   /**
    * loadOrzData with deviceType 0 (details inline): 533 animations of 11 frames (the digit font
    * needs frames 1-11), 100 ms, played once, each part a whole Pic image.
    */
   static void writeOrz() throws IOException {
      DataOutputStream out = data();
      out.writeShort(533);
      for(int id = 0; id < 533; ++id) {
         int pic = id >= 500 && id < 503 ? id - 500 : id == 503 ? 6 : id == 507 || id == 508 ? id - 503 : Math.min(id, 3);
         int width = PICS[pic][0];
         int height = PICS[pic][1];
         out.writeShort(id);
         out.writeShort(width);
         out.writeShort(height);
         out.writeShort(11);
         out.writeShort(100);
         out.writeShort(1);
         out.writeShort(11);
         out.writeShort(0);
         out.writeShort(0);
         out.writeShort(width);
         out.writeShort(height);
         out.writeShort(1);
         for(int k = 0; k < 11; ++k) {
            out.writeShort(k + 1);
            out.writeShort(pic);
            out.writeShort(0);
            out.writeShort(0);
            out.writeShort(width);
            out.writeShort(height);
            out.writeShort(0);
            out.writeShort(0);
            out.writeBoolean(false);
         }
      }
      save("Orz", out);
   }

   /** loadMenu: int, S8, 26 x 3 ints, int n, n x 3 ints; every UI id is Orz 3 */
   static void writeMenuUI() throws IOException {
      DataOutputStream out = data();
      out.writeInt(0);
      s8(out, "");
      for(int i = 0; i < 26; ++i) {
         out.writeInt(3);
         out.writeInt(0);
         out.writeInt(0);
      }
      out.writeInt(80);
      for(int i = 0; i < 80; ++i) {
         out.writeInt(3);
         out.writeInt(0);
         out.writeInt(0);
      }
      save("MenuUI", out);
   }

   // with /Var's version flag on, the map purchases are 黄金飞龙 (the mount) and 采集精灵
   static final String[] ITEMS = {"金币", "药水", "木剑", "铁矿石", "灵草", "黄金飞龙", "采集精灵",
      "快乐大礼包", "《碎碎神功》", "《易筋经》", "经验双倍", "法杖", "铁甲", "+1木剑", "+2木剑", "+3木剑", "精炼石", "女娲石",
      "4倍经验", "立刻升10级", "超值礼包", "无敌作弊组合", "宝石", "灵药"};

   /** GameStarter: int count, {short id, S8 name} */
   static void writeItemNames() throws IOException {
      DataOutputStream out = data();
      out.writeInt(ITEMS.length);
      for(int id = 0; id < ITEMS.length; ++id) {
         out.writeShort(id);
         s8(out, ITEMS[id]);
      }
      save("Item.Orz", out);
   }

   /**
    * One /Item record: short 17 (header length, empty byte table), 4 bytes, price, level, 2 bytes,
    * byte table, 9 S8 strings; strings 2/5 are the stat names and values, comma-terminated.
    * The byte table lists the professions that may equip the item (none: all).
    */
   static byte[] item(int kind, int price, int level, int flags, String text, String keys, String values, int... classes) throws IOException {
      DataOutputStream out = data();
      out.writeShort(17 + classes.length);
      out.writeByte(0);
      out.writeByte(0);
      out.writeByte(kind);
      out.writeByte(0);
      out.writeInt(price);
      out.writeInt(level);
      out.writeByte(0);
      out.writeByte(flags);
      out.writeByte(classes.length);
      for(int i = 0; i < classes.length; ++i) {
         out.writeByte(classes[i]);
      }
      String[] strings = {text, keys, "", "", values, "", "", "", ""};
      for(int i = 0; i < strings.length; ++i) {
         s8(out, strings[i]);
      }
      return bytes(out);
   }

   /** loadItems / ItemTable.loadItem: entry i = start of record i minus 4*i, then the records */
   static void writeItems() throws IOException {
      byte[][] records = {
         item(2, 0, 0, 0, "通用货币。", "", ""),
         item(1, 10, 1, 0, "恢复50点生命。", "生命,", "50,"),
         item(0, 50, 1, 32, "普通的木剑，攻击+5。", "攻击,", "5,"),
         item(2, 5, 0, 64, "炼制材料。", "", ""),
         item(2, 5, 0, 64, "炼制材料。", "", ""),
         item(2, 0, 0, 0, "坐骑，带在身上就不会遇到怪物。", "", ""),
         item(2, 0, 0, 0, "采集的帮手。", "", ""),
         item(2, 0, 0, 0, "大礼包。", "", ""),
         item(2, 0, 0, 0, "秘籍。", "", ""),
         item(2, 0, 0, 0, "秘籍。", "", ""),
         item(2, 0, 0, 0, "经验加倍。", "", ""),
         item(0, 5, 1, 0, "法师的法杖。", "法攻,", "5,", 1),
         item(0, 5, 5, 0, "铁甲，5级可穿。", "防御,", "5,"),
         item(0, 0, 1, 32, "精炼过的木剑。", "攻击,", "7,"),
         item(0, 0, 1, 32, "精炼过的木剑。", "攻击,", "9,"),
         item(0, 0, 1, 32, "精炼过的木剑。", "攻击,", "12,"),
         item(3, 0, 0, 32, "精炼石，一半机会提升装备。", "", ""),
         item(3, 0, 0, 32, "女娲石，必定提升装备。", "", ""),
         item(2, 0, 0, 0, "经验倍数乘4。", "", ""),
         item(2, 0, 0, 0, "等级提升10级。", "", ""),
         item(2, 0, 0, 0, "超值礼包。", "", ""),
         item(2, 0, 0, 0, "经验倍数乘4，还有更多。", "", ""),
         item(2, 0, 0, 0, "每次短信购买赠送，用于兑换神兵。", "", ""),
         item(1, 20, 1, 4, "恢复50%的生命。", "生命,", "50,") // flags 4: ItemTable.percentFlag, percent of the maximum
      };
      // the field menu (GameStateMachine): SMS goods 7-10 and 18-21 (one message each), gold prices of the
      // shop goods 4, 11, 12, 17, equipment slots (ItemTable.targetType: 12 is body armour, slot 1)
      for(int i = 7; i <= 10; ++i) {
         records[i][3] = 2;
         records[i + 11][3] = 2;
      }
      records[4][3] = 2;
      records[11][3] = 5;
      records[12][3] = 5;
      records[17][3] = 5;
      records[12][5] = 1;
      records[5][3] = 4; // SMS price in yuan (ItemTable.costs), smsPrice 2 a message: two messages
      records[6][3] = 2; // one message
      records[1][3] = 10; // gold shop prices (ItemTable.costs) of the shop items 1-3
      records[2][3] = 50;
      records[3][3] = 5;
      records[23][3] = 20; // and of the shop item 23
      records[13][3] = 1; // exchange prices (in the gift item 22) of the refined swords
      records[14][3] = 2;
      records[15][3] = 3;
      DataOutputStream out = data();
      int start = records.length * 4;
      for(int i = 0; i < records.length; ++i) {
         out.writeInt(start - i * 4);
         start += records[i].length;
      }
      for(int i = 0; i < records.length; ++i) {
         out.write(records[i]);
      }
      save("Item", out);
   }

   /**
    * loadProfessions: short id, S8 name, short list, short levels, per stat one value per level
    * (ints for stats 0, 1 and 14, shorts otherwise), short list. Value = base + step*(level-1).
    */
   static void profession(DataOutputStream out, int id, String name, int[] listA, int[] base, int[] step, int[] listB) throws IOException {
      out.writeShort(id);
      s8(out, name);
      shorts(out, listA);
      out.writeShort(10);
      for(int stat = 0; stat < STATS.length; ++stat) {
         for(int level = 0; level < 10; ++level) {
            int value = base[stat] + step[stat] * level;
            if(stat == 0 || stat == 1 || stat == 14) {
               out.writeInt(value);
            } else {
               out.writeShort(value);
            }
         }
      }
      shorts(out, listB);
   }

   static void writeProfession() throws IOException {
      DataOutputStream out = data();
      int[] both = {0, 1};
      int[] none = {};
      out.writeShort(4);
      profession(out, 0, "战士", both, new int[] {100, 20, 10, 10, 10, 10, 20, 10, 10, 8, 950, 50, 50, 1, 0}, new int[] {20, 5, 1, 1, 1, 1, 3, 2, 1, 1, 0, 0, 0, 1, 0}, both);
      profession(out, 1, "法师", both, new int[] {80, 40, 8, 10, 8, 14, 12, 8, 25, 12, 950, 50, 50, 1, 0}, new int[] {15, 10, 1, 1, 1, 2, 2, 1, 4, 2, 0, 0, 0, 1, 0}, both);
      profession(out, 2, "史莱姆", none, new int[] {40, 10, 5, 5, 5, 5, 12, 5, 5, 5, 900, 20, 20, 1, 100}, new int[] {15, 2, 1, 1, 1, 1, 2, 1, 1, 1, 0, 0, 0, 1, 20}, none);
      profession(out, 3, "村民", none, new int[] {50, 0, 5, 5, 5, 5, 5, 5, 5, 5, 900, 20, 20, 1, 0}, new int[] {5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0}, none);
      save("Profession", out);
   }

   /**
    * One /Skill record: id, S8 name, short, learn level, short, target side / whole side / magic
    * bytes, 3 animations (Orz 3) each with a byte, flash byte, the flag fields all off, 9 S8 strings.
    */
   static void skill(DataOutputStream out, int id, String name, int level, int side, int whole, int magic, String text, String mpCost) throws IOException {
      out.writeShort(id);
      s8(out, name);
      out.writeShort(0);
      out.writeShort(level);
      out.writeShort(0);
      out.writeByte(side);
      out.writeByte(whole);
      out.writeByte(magic);
      for(int i = 0; i < 3; ++i) {
         out.writeShort(3);
         out.writeByte(0);
      }
      out.writeByte(-1);
      // flags all off: 2 booleans, 2 x {boolean, byte}, 2 x {boolean, int}, {boolean, byte, byte}, {boolean, byte}
      out.write(new byte[21]);
      String[] strings = {text, "法力,", "", "", mpCost, "生命,", "", "", "0,"};
      for(int i = 0; i < strings.length; ++i) {
         s8(out, strings[i]);
      }
   }

   /** ActionHandler.startBattle: int count, records to the end */
   static void writeSkill() throws IOException {
      DataOutputStream out = data();
      out.writeInt(2);
      skill(out, 0, "重击", 1, 1, 0, 0, "对一个敌人造成伤害。", "-3,");
      skill(out, 1, "火球术", 2, 1, 1, 1, "对全体敌人造成法术伤害。", "-8,");
      save("Skill", out);
   }

   /** One /Npc record: 25 animation ids, all anim but the battle attack (6: Orz 500 + anim) and death (9: the grey box Orz 504); rank 0, then {item, rate/1e6, count} drops */
   static void npc(DataOutputStream out, int id, String name, int profession, int flags, int anim, int[][] drops) throws IOException {
      out.writeShort(id);
      s8(out, name);
      out.writeByte(profession);
      out.writeByte(flags);
      out.writeByte(1);
      out.writeInt(0);
      out.writeByte(0);
      for(int i = 0; i < 25; ++i) {
         out.writeShort(i == 6 ? 500 + anim : i == 9 ? 504 : anim);
      }
      out.writeShort(0);
      out.writeShort(drops.length);
      for(int i = 0; i < drops.length; ++i) {
         out.writeShort(drops[i][0]);
         out.writeInt(drops[i][1]);
         out.writeInt(drops[i][2]);
      }
   }

   static void writeNpc() throws IOException {
      DataOutputStream out = data();
      out.writeInt(3);
      npc(out, 0, "史莱姆", 2, 1, 0, new int[][] {{0, 1000000, 10}, {1, 500000, 1}, {3, 300000, 1}});
      npc(out, 1, "英雄", 0, 0, 1, new int[][] {});
      npc(out, 2, "村民", 3, 1, 2, new int[][] {});
      save("Npc", out);
   }

   /** initFight: 14 ints; the battle menu rows are Orz 503, the other sprite indexes Orz 10 and 3 */
   static void writeFight() throws IOException {
      DataOutputStream out = data();
      int[] values = {0, 10, 503, 503, 503, 503, 3, 99, 99, 3, 3, 3, 10, 3};
      for(int i = 0; i < values.length; ++i) {
         out.writeInt(values[i]);
      }
      save("Fight", out);
   }

   /** loadMap: header, then objects {index, kind 1 Pic / 3 Npc, x, y, z, layer, id}, background first */
   static void map(int id, String title, int[][] objects) throws IOException {
      DataOutputStream out = data();
      out.writeShort(id);
      s8(out, "m" + id);
      out.writeShort(240);
      out.writeShort(320);
      out.writeBoolean(false);
      s8(out, title);
      s8(out, "");
      out.writeShort(506 + id); // battle background: Orz 507 or 508, the ground of map 1 or 2
      out.writeShort(objects.length);
      for(int i = 0; i < objects.length; ++i) {
         out.writeShort(i);
         for(int k = 0; k < objects[i].length; ++k) {
            out.writeShort(objects[i][k]);
         }
      }
      save(id + ".map", out);
   }

   static void writeMaps() throws IOException {
      map(1, "新手村", new int[][] {{1, 0, 0, 0, 0, 4}, {3, 112, 240, 0, 1, 1}, {3, 112, 120, 0, 1, 2}});
      // map 2's own hero, where the top edge of map 1 puts him: the player of a game loaded here after a start
      map(2, "野外", new int[][] {{1, 0, 0, 0, 0, 5}, {3, 112, 268, 0, 1, 1}});
   }

   /**
    * Event page head: id, no sprite, no proximity, mode (0 map, 2 dialog, 10 choice), no map or item
    * lists, held and pressed key, no page lists, area {map, x, y, w, h, z} or none, facing an Npc or
    * not. The opcodes follow, then byte -1.
    */
   static void head(DataOutputStream out, int id, int mode, int held, int pressed, int[] area, int npc) throws IOException {
      head(out, id, mode, held, pressed, area, npc, false);
   }

   /** as above; a page run once lists itself among the pages that must never have started */
   static void head(DataOutputStream out, int id, int mode, int held, int pressed, int[] area, int npc, boolean once) throws IOException {
      out.writeShort(id);
      out.writeShort(-1);
      out.writeShort(-1);
      out.writeByte(mode);
      out.writeShort(-1);
      out.writeByte(-1);
      out.writeByte(-1);
      out.writeByte(-1);
      out.writeByte(held);
      out.writeByte(pressed);
      out.writeByte(-1);
      if(once) {
         out.writeByte(1);
         out.writeShort(id);
      } else {
         out.writeByte(-1);
      }
      if(area == null) {
         out.writeShort(-1);
      } else {
         for(int i = 0; i < 6; ++i) {
            out.writeShort(area[i]);
         }
      }
      out.writeShort(-1);
      out.writeShort(-1);
      out.writeShort(npc);
   }

   /** opcode 3 on the player: steps sx, sy times x, y, or with no step a jump to x, y (on map) */
   static void move(DataOutputStream out, int map, int sx, int sy, int x, int y) throws IOException {
      out.writeByte(3);
      out.writeShort(0);
      out.writeShort(0);
      out.writeShort(map);
      out.writeByte(0);
      out.writeShort(0);
      out.writeByte(sx);
      out.writeByte(sy);
      out.writeByte(0);
      out.writeShort(x);
      out.writeShort(y);
      out.writeShort(0);
   }

   /** opcode 0: one paragraph, waiting, no portrait */
   static void say(DataOutputStream out, String text) throws IOException {
      out.writeByte(0);
      out.writeByte(1);
      out.writeByte(0);
      out.writeShort(1);
      out.writeByte(-1);
      out.writeShort(-1);
      s32(out, text);
   }

   /** shared pages: walking (ids 2/4/6/8 = keys), dialog and choice keys, right soft key = field menu */
   static void writeEvents() throws IOException {
      DataOutputStream out = data();
      out.writeShort(9);
      out.writeShort(20);
      int[][] walks = {{2, 0, -1}, {4, -1, 0}, {6, 1, 0}, {8, 0, 1}};
      for(int i = 0; i < walks.length; ++i) {
         head(out, walks[i][0], 0, walks[i][0], -1, null, -1);
         move(out, 0, walks[i][1], walks[i][2], 4, 4);
         out.writeByte(-1);
      }
      int[][] keys = {{10, 2, 5, 5}, {11, 10, 2, 6}, {12, 10, 8, 7}, {13, 10, 5, 8}, {14, 0, 13, 14}};
      for(int i = 0; i < keys.length; ++i) {
         head(out, keys[i][0], keys[i][1], -1, keys[i][2], null, -1);
         out.writeByte(keys[i][3]);
         out.writeByte(-1);
      }
      save("Event-1", out);

      // map 1: talk to the villager (choice 20 battle, 21 gift), top edge leads to map 2, the sign at
      // the bottom-right corner runs once: shake, wait, variable 1, villager turns and is set again,
      // camera to (0, 40) and back, villager joins, map 2 unlocked, then its text
      out = data();
      out.writeShort(5);
      head(out, 40, 0, -1, -1, new int[] {1, 200, 316, 80, 8, 0}, -1, true);
      out.writeByte(20);
      out.writeShort(1);
      out.writeShort(3);
      out.writeByte(21);
      out.writeShort(300);
      out.writeByte(16);
      out.writeShort(1);
      out.writeShort(1);
      out.writeInt(1);
      out.writeShort(1000);
      out.writeByte(2);
      out.writeByte(0);
      out.writeByte(0);
      out.writeShort(2);
      out.writeByte(3);
      out.writeShort(2);
      out.writeByte(1);
      out.writeByte(0);
      out.writeByte(0);
      out.writeShort(1);
      out.writeShort(2);
      out.writeByte(3);
      out.writeShort(2);
      out.writeByte(3);
      out.writeShort(0);
      out.writeShort(1);
      out.writeShort(0);
      out.writeByte(0);
      out.writeShort(0);
      out.writeByte(0);
      out.writeByte(0);
      out.writeByte(0);
      out.writeShort(0);
      out.writeShort(40);
      out.writeShort(0);
      out.writeByte(11);
      out.writeByte(24);
      out.writeShort(2);
      out.writeShort(1);
      out.writeByte(19);
      out.writeShort(2);
      out.writeByte(20);
      out.writeShort(1);
      out.writeShort(11);
      say(out, "路牌：北边是野外。");
      out.writeByte(-1);
      head(out, 1, 0, -1, 5, null, 2);
      say(out, "村民：要切磋一下吗？\n切磋|20^算了|21^");
      out.writeByte(-1);
      head(out, 3, 0, -1, -1, new int[] {1, 120, 4, 240, 8, 0}, -1);
      move(out, 2, 0, 0, 120, 280);
      out.writeByte(-1);
      head(out, 20, -1, -1, -1, null, -1);
      out.writeByte(9);
      out.writeShort(2);
      for(int slot = 0; slot < 2; ++slot) {
         out.writeByte(0);
         out.writeByte(slot);
         out.writeShort(0);
         out.writeShort(1);
      }
      out.writeByte(-1);
      head(out, 21, -1, -1, -1, null, -1);
      out.writeByte(15);
      out.writeByte(0);
      out.writeInt(0);
      out.writeInt(0);
      out.writeByte(2);
      out.writeByte(0);
      out.writeShort(2);
      int[][] gifts = {{0, 50}, {1, 2}};
      for(int i = 0; i < gifts.length; ++i) {
         out.writeByte(0);
         out.writeShort(gifts[i][0]);
         out.writeInt(gifts[i][1]);
         out.writeInt(1000000);
      }
      say(out, "村民：这些送给你，路上小心。");
      out.writeByte(-1);
      save("Event1", out);

      // map 2: bottom edge leads back to map 1; key 1 offers the mount (opcode 22), key 3 the ticket (23)
      out = data();
      out.writeShort(3);
      head(out, 30, 0, -1, -1, new int[] {2, 120, 316, 240, 8, 0}, -1);
      move(out, 1, 0, 0, 120, 40);
      out.writeByte(-1);
      head(out, 31, 0, -1, 1, null, -1);
      out.writeByte(22);
      out.writeByte(-1);
      head(out, 32, 0, -1, 3, null, -1);
      out.writeByte(23);
      out.writeByte(-1);
      save("Event2", out);
   }

   /** loadMonsterSpawns: 12 shorts a zone {-, 1000 always on, map, x, y, w, h, z, Npc, level, min, max} */
   static void writeMongen() throws IOException {
      DataOutputStream out = data();
      int[][] zones = {{0, 1000, 2, 120, 160, 240, 320, 0, 0, 1, 1, 2}, {1, 1000, 1, 40, 290, 80, 60, 0, 0, 1, 1, 1}};
      for(int i = 0; i < zones.length; ++i) {
         for(int k = 0; k < 12; ++k) {
            out.writeShort(zones[i][k]);
         }
      }
      save("Mongen", out);
   }

   /** /Tips: int count, int per tip (its start minus the position after that int), S32 tips; text pages: one S32 */
   static void writeTexts() throws IOException {
      String[] tips = {"提示：按5键与村民对话。", "提示：按右软键打开菜单。"};
      DataOutputStream out = data();
      out.writeInt(tips.length);
      int start = 4 + tips.length * 4;
      for(int i = 0; i < tips.length; ++i) {
         out.writeInt(start - (8 + 4 * i));
         start += 4 + tips[i].length() * 2;
      }
      for(int i = 0; i < tips.length; ++i) {
         s32(out, tips[i]);
      }
      save("Tips", out);
      String[][] pages = {{"Help", "方向键移动，5键对话和确认，右软键打开菜单。在地图上遇到怪物会进入战斗。战斗中可以选择攻击、技能、物品或逃跑。打败怪物可以得到经验和金钱，经验足够时等级提升。在商店可以买卖物品和装备。菜单中可以查看状态、使用物品、更换装备和保存进度。左软键确认，右软键返回。物品：在菜单的物品页选择物品后按确认使用。装备：在装备页选择人物和装备进行更换。技能：战斗中选择技能，消耗魔法值。存档：在菜单中选择保存进度，可以存到三个存档位置之一。读取：在标题菜单选择读取进度。声音：在标题菜单的声音设置中开启或关闭音乐。祝你游戏愉快！"}, {"Search", "测试数据。"}, {"GamQui", "确定退出吗？"}, {"Is", "发送成功xx条。"}, {"Red", "发送失败。"}, {"RecCon", "0000"}};
      for(int i = 0; i < pages.length; ++i) {
         out = data();
         s32(out, pages[i][1]);
         save(pages[i][0], out);
      }
   }

   /** GameScreen start-up images /g/<name>.io (PNG) */
   static void writeScreens() throws IOException {
      String[] names = {"g_logo1", "g_text1", "g_tag", "g_line", "g_no1", "g_yes1", "g_no2", "g_yes2", "g_no3", "g_yes3", "movegame",
         "g_back", "g_logo2", "g_splashImage1", "g_splashImage2", "g_splashImage3", "g_splashImage4", "g_text2", "g_exitmore"};
      int[][] sizes = {{120, 60}, {200, 20}, {100, 16}, {240, 2}, {40, 20}, {40, 20}, {40, 20}, {40, 20}, {40, 20}, {40, 20}, {75, 19},
         {10, 320}, {160, 80}, {120, 40}, {120, 40}, {120, 40}, {120, 40}, {200, 60}, {240, 280}};
      for(int i = 0; i < names.length; ++i) {
         save("g/" + names[i] + ".io", png(sizes[i][0], sizes[i][1], 0x333366));
      }
   }
}
