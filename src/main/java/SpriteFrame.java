/**
 * Keeps parallel arrays indexed by object and derives each object's bounding box and drawn extent
 * from sprite data. getRect and getCorners fill rectCache or cornerCache on first use, through
 * computeRect or computeCorners. On every call they then add the object's current offsets to a
 * fresh array, so the caches keep unshifted values.
 */
public final class SpriteFrame {
   byte[] directions;

   short[][] rectCache;
   short[][] cornerCache;

   /**
    * Any other kind leaves six zeros. An entry is reused while it is non-null, so changing
    * spriteIds or kind does not refresh it by itself.
    */
   public final void computeRect(GameCanvas game, int index) {
      short[] rect = new short[6];
      short spriteId = this.spriteIds[index];
      // 1 reads map data, 2 table data, 3 the table entry of a hero
      if(this.kind[index] == 1) {
         MapData mapData = game.images;
         rect[0] = mapData.xs[spriteId];
         rect[1] = mapData.ys[spriteId];
         rect[2] = (short)(rect[0] + mapData.boxWidths[spriteId]);
         rect[3] = (short)(rect[1] + mapData.boxHeights[spriteId]);
         rect[4] = 0;
         rect[5] = mapData.boxDepths[spriteId];
      } else {
         short heroSprite;
         if(this.kind[index] == 2) {
            rect = game.imageInfo.snapshot(spriteId);
         } else if(this.kind[index] == 3) {
            heroSprite = game.npcTable.currentState[spriteId];
            rect = game.imageInfo.snapshot(heroSprite);
         }
      }

      this.rectCache[index] = rect;
   }

   /**
    * A negative index gives null. E.g. cached {10,20,30,50,0,8} with offsets x5, y6, z2 gives
    * {15,26,35,56,2,8}, with the depth in slot 5 left unshifted.
    */
   public final int[] getRect(GameCanvas game, int index) {
      int[] rect;
      if(index < 0) {
         rect = null;
      } else {
         if(this.rectCache[index] == null) {
            this.computeRect(game, index);
         }

         rect = new int[6];
         rect[0] = this.rectCache[index][0] + this.offsetX[index];
         rect[1] = this.rectCache[index][1] + this.offsetY[index];
         rect[2] = this.rectCache[index][2] + this.offsetX[index];
         rect[3] = this.rectCache[index][3] + this.offsetY[index];
         rect[4] = this.rectCache[index][4] + this.offsetZ[index];
         rect[5] = this.rectCache[index][5];
      }

      return rect;
   }

   public short playerIndex = -1;
   public short playerSlot = -1;
   public short firstLayeredIndex = 0;

   public short[] objectIds;
   public byte[] frames;
   public short[] offsetZ;
   public byte[] drawLayer;
   public byte[] kind;
   int[] lastFrameTimes;
   boolean[] hidden;
   boolean[] removable;

   public final void computeCorners(GameCanvas game, int index) {
      short[] corners = new short[6];
      short spriteId = this.spriteIds[index];

      if(this.kind[index] == 1) {
         corners[2] = game.images.widths[spriteId];
         corners[3] = game.images.heights[spriteId];
         corners[5] = game.images.boxDepths[spriteId];
      } else if(this.kind[index] == 2) {
         corners[2] = game.imageInfo.widths[spriteId];
         corners[3] = game.imageInfo.heights[spriteId];
         corners[5] = game.imageInfo.boxDepths[spriteId];
      } else if(this.kind[index] == 3) {
         short heroSprite = game.npcTable.currentState[spriteId];
         corners[2] = game.imageInfo.widths[heroSprite];
         corners[3] = game.imageInfo.heights[heroSprite];
         corners[5] = game.imageInfo.boxDepths[heroSprite];
      }

      this.cornerCache[index] = corners;
   }

   /**
    * Unlike getRect, y values are also reduced by offsetZ and the cached origin is zero. E.g.
    * width 16, height 24 and offsets x5, y6, z2 give {5,4,21,28,2,depth}.
    */
   public final int[] getCorners(GameCanvas game, int index) {
      int[] corners;
      if(index < 0) {
         corners = null;
      } else {
         if(this.cornerCache[index] == null) {
            this.computeCorners(game, index);
         }

         corners = new int[6];
         corners[0] = this.cornerCache[index][0] + this.offsetX[index];
         corners[1] = this.cornerCache[index][1] + this.offsetY[index] - this.offsetZ[index];
         corners[2] = this.cornerCache[index][2] + this.offsetX[index];
         corners[3] = this.cornerCache[index][3] + this.offsetY[index] - this.offsetZ[index];
         corners[4] = this.cornerCache[index][4] + this.offsetZ[index];
         corners[5] = this.cornerCache[index][5];
      }

      return corners;
   }

   short[] loopsDone;
   public short[] offsetX;
   public short[] spriteIds;
   public short[] offsetY;
}
