/**
 * Plain field record; every numeric field starts at -1 and hasPosition at false.
 */
final class TileData {

   short mapId = -1;
   short spriteIndex = -1;
   byte type = -1;
   short spriteId = -1;
   boolean hasPosition = false;
   short targetMapId = -1;
   short offsetX = -1;
   short offsetY = -1;
   short offsetZ = -1;
}
