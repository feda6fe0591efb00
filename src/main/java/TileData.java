final class TileData {

   short itemId = (short)-1;
   short x = (short)-1;
   byte type = (byte)-1;
   short cost = (short)-1;
   boolean used = false;
   short icon = (short)-1;
   short width = (short)-1;
   short height = (short)-1;
   short count = (short)-1;
}
