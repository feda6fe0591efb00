/*
 * Loads item text records from the "/Item" resource into a ten-slot ring cache and publishes the
 * chosen item through description and the current* fields. loadItem looks the id up in loadedIds.
 * On a miss it reads the record into the slot at count, parses two comma-terminated key/value
 * lists into per-stat arrays aligned with game.statNames, and advances count. Hit or miss, it then
 * copies the slot into the current* fields, which callers read after the call. hasFlag tests
 * single bits of flagMasks.
 */
import java.io.DataInputStream;
import java.io.InputStream;

public final class ItemTable {
   int primaryItemId = -1;
   int goldIndex = -1;

   /**
    * Any exception while reading is swallowed. If it comes after slot is assigned, the final copy
    * still reads that slot, with unparsed fields left as they were. If the resource cannot be
    * opened, slot stays -1 and the final copy, outside the try, throws
    * ArrayIndexOutOfBoundsException.
    */
   public final void loadItem(GameCanvas game, int itemId) {
      int slot = -1;

      // Linear scan of all slots; an itemId of -1 matches an empty slot because the constructor
      // fills loadedIds with -1.
      for(int index = 0; index < this.capacity; ++index) {
         if(this.loadedIds[index] == itemId) {
            slot = index;
            break;
         }
      }

      if(slot == -1) {
         try {
            DataInputStream stream = null;
            InputStream resource;
            if((resource = this.getClass().getResourceAsStream("/Item")) != null) {
               stream = new DataInputStream(resource);
            }

            if(stream != null) {
               // A new record always goes to position count, overwriting the item held there; its
               // id is replaced just below, so a later lookup of the evicted id misses and
               // reloads.
               slot = this.count;
               // seek to the item's record
               stream.skipBytes(itemId << 2);
               // The index holds one 4-byte int per item. Skipping value-4 after reading it lands
               // at entry start plus value; e.g. itemId 3 and value 100 reach byte 112. The short
               // read next is likewise a distance from its own first byte.
               stream.skipBytes(stream.readInt() - 4);
               stream.skipBytes(stream.readShort() - 2);
               this.loadedIds[this.count] = (short)itemId;
               StringBuffer buffer = new StringBuffer();
               // Nine strings follow in fixed order, each a signed length byte then that many
               // two-byte chars, so one string holds at most 127 chars.
               byte length = stream.readByte();

               for(int pos = 0; pos < length; ++pos) {
                  buffer.append(stream.readChar());
               }

               this.titles[this.count] = buffer.toString();
               buffer = new StringBuffer();
               length = stream.readByte();

               for(int pos = 0; pos < length; ++pos) {
                  buffer.append(stream.readChar());
               }

               this.effects[this.count] = buffer.toString();
               buffer = new StringBuffer();
               length = stream.readByte();

               for(int pos = 0; pos < length; ++pos) {
                  buffer.append(stream.readChar());
               }

               this.hints[this.count] = buffer.toString();
               buffer = new StringBuffer();
               length = stream.readByte();

               for(int pos = 0; pos < length; ++pos) {
                  buffer.append(stream.readChar());
               }

               this.tags[this.count] = buffer.toString();
               buffer = new StringBuffer();
               length = stream.readByte();

               for(int pos = 0; pos < length; ++pos) {
                  buffer.append(stream.readChar());
               }

               this.labels[this.count] = buffer.toString();
               buffer = new StringBuffer();
               length = stream.readByte();

               for(int pos = 0; pos < length; ++pos) {
                  buffer.append(stream.readChar());
               }

               this.notes[this.count] = buffer.toString();
               buffer = new StringBuffer();
               length = stream.readByte();

               for(int pos = 0; pos < length; ++pos) {
                  buffer.append(stream.readChar());
               }

               this.details[this.count] = buffer.toString();
               buffer = new StringBuffer();
               length = stream.readByte();

               for(int pos = 0; pos < length; ++pos) {
                  buffer.append(stream.readChar());
               }

               this.rareness[this.count] = buffer.toString();
               buffer = new StringBuffer();
               length = stream.readByte();

               for(int pos = 0; pos < length; ++pos) {
                  buffer.append(stream.readChar());
               }

               this.stats[this.count] = buffer.toString();
               // Both arrays get one entry per game.statNames, so index i holds the value for
               // statNames[i].
               this.localNames[this.count] = new String[game.statNames.length];
               this.localStats[this.count] = new String[game.statNames.length];
               ResourceLoader.fillArray(this.localNames[this.count], "");
               ResourceLoader.fillArray(this.localStats[this.count], "");
               // comma-terminated key and value lists, paired by position
               String keys = this.effects[this.count];
               String values = this.labels[this.count];

               // Values needs at least as many entries as keys; e.g. keys "atk,def," with values
               // "5,3," puts "5" at the index of "atk" and "3" at that of "def". A key not in
               // statNames is skipped, but its value is still consumed. A missing trailing comma
               // makes substring throw, which ends the load through the catch.
               while(keys.length() > 0) {
                  int keyEnd = keys.indexOf(",");
                  String localKey = keys.substring(0, keyEnd);
                  int valueEnd = values.indexOf(",");
                  String localValue = values.substring(0, valueEnd);

                  for(int index = 0; index < game.statNames.length; ++index) {
                     if(game.statNames[index].equals(localKey)) {
                        this.localNames[this.count][index] = localValue;
                        break;
                     }
                  }

                  keys = keys.substring(keyEnd + 1);
                  values = values.substring(valueEnd + 1);
               }

               // Same pairing for notes as keys and stats as values, filling localStats.
               String statKeys = this.notes[this.count];
               String statValues = this.stats[this.count];

               while(statKeys.length() > 0) {
                  int keyEnd = statKeys.indexOf(",");
                  String localKey = statKeys.substring(0, keyEnd);
                  int valueEnd = statValues.indexOf(",");
                  String localValue = statValues.substring(0, valueEnd);

                  for(int index = 0; index < game.statNames.length; ++index) {
                     if(game.statNames[index].equals(localKey)) {
                        this.localStats[this.count][index] = localValue;
                        break;
                     }
                  }

                  statKeys = statKeys.substring(keyEnd + 1);
                  statValues = statValues.substring(valueEnd + 1);
               }

               // With capacity 10, count runs 0 to 9 and returns to 0 after slot 9 is filled, so
               // the oldest entry is replaced next.
               if(this.count < this.capacity - 1) {
                  ++this.count;
               } else {
                  this.count = 0;
               }
            }

            if(stream != null) {
               stream.close();
            }
         } catch (Exception ex) {
         }
      }

      // Only localNames is published, as currentStatValues, and that is the cached array itself,
      // shared with the cache.
      this.description = this.titles[slot];
      this.currentEffect = this.effects[slot];
      this.currentHint = this.hints[slot];
      this.currentTag = this.tags[slot];
      this.currentLabel = this.labels[slot];
      this.currentNote = this.notes[slot];
      this.currentDetail = this.details[slot];
      this.currentRareness = this.rareness[slot];
      this.currentStats = this.stats[slot];
      this.currentStatValues = this.localNames[slot];
   }

   StringBuffer[] names;
   short[] ids;
   byte[] typeIcons;
   byte[] costs;
   byte[][] allowedProfessions;
   byte[] kinds;
   byte[] targetType;
   int[] counts;
   int[] levels;
   byte[] weights;

   /**
    * Field initializers run before this body wherever they appear, so capacity is already 10 here.
    */
   public ItemTable() {
      this.count = 0;
      this.loadedIds = new short[this.capacity];

      for(int index = 0; index < this.capacity; ++index) {
         this.loadedIds[index] = -1;
      }

      this.titles = new String[this.capacity];
      this.effects = new String[this.capacity];
      this.hints = new String[this.capacity];
      this.tags = new String[this.capacity];
      this.labels = new String[this.capacity];
      this.notes = new String[this.capacity];
      this.details = new String[this.capacity];
      this.rareness = new String[this.capacity];
      this.stats = new String[this.capacity];
      this.localNames = new String[this.capacity][];
      this.localStats = new String[this.capacity][];
   }

   private int capacity = 10;
   private int count = 0;
   private short[] loadedIds;
   private String[] titles;
   private String[] effects;
   private String[] hints;
   private String[] tags;
   private String[] labels;
   private String[] notes;
   private String[] details;
   private String[] rareness;
   private String[] stats;
   private String[][] localNames;
   private String[][] localStats;
   String description;
   String currentEffect;
   String currentHint;
   String currentTag;
   String currentLabel;
   String currentNote;
   String currentDetail;
   String currentRareness;
   String currentStats;
   String[] currentStatValues;
   byte[] flagMasks;
   byte TYPE_NONE = 0;
   byte refineFlag = 1;
   byte openFlag = 2;
   byte reviveFlag = 3;
   byte percentFlag = 4;
   byte equipType = 5;
   byte TYPE_SIX = 6;
   String goldName = "";
   int lastItem = -1;
   int selectedIndex = -1;
   int specialId = -1;
   int condVar = -1;
   int condIndex = -1;
   int rewardVar = -1;

   /**
    * Bit 0 tests 64, bit 1 tests 32, and so on down to bit 6, which tests 1; bit 7 or higher
    * shifts to 0 and returns false. E.g. a mask of 20 (16+4) is true for bits 2 and 4.
    */
   public final boolean hasFlag(int index, byte bit) {
      return (64 >> bit & this.flagMasks[index]) > 0;
   }
}
