final class TileData {

   short mapId = (short)-1;
   short spriteIndex = (short)-1;
   byte type = (byte)-1;
   short spriteId = (short)-1;
   boolean hasPosition = false;
   short targetMapId = (short)-1;
   short offsetX = (short)-1;
   short offsetY = (short)-1;
   short offsetZ = (short)-1;
}
