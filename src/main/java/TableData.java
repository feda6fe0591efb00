/**
 * Holds parallel per-index arrays of image metadata (resource ids, sizes, frame counts, durations,
 * loop limits) and box geometry (position, width, height, depth). It also holds Row entries, each
 * with parallel per-frame arrays for drawing image parts. entries must be created by a caller
 * before allocate fills slots in it.
 */
public final class TableData {
   short[] resourceIds;
   short[] widths;
   short[] heights;
   byte[] frameCounts;
   short[] frameDurations;
   byte[] maxLoops;
   public short[] posX;
   public short[] posY;
   public short[] boxWidths;
   public short[] boxHeights;
   public short[] boxDepths;
   public TableData.Row[] entries = null;

   /**
    * Replaces the Row at the given slot with nine new arrays, all of length size and zero-filled.
    * Every index below size therefore exists in every array.
    */
   public final void allocate(int row, int size) {
      this.entries[row] = new TableData.Row();
      this.entries[row].frameNumbers = new byte[size];
      this.entries[row].imageIds = new short[size];
      this.entries[row].srcX = new short[size];
      this.entries[row].srcY = new short[size];
      this.entries[row].srcWidths = new short[size];
      this.entries[row].srcHeights = new short[size];
      this.entries[row].posX = new short[size];
      this.entries[row].posY = new short[size];
      this.entries[row].mirrored = new boolean[size];
   }

   /**
    * Returns a new six-value box for one index: x, y, x plus width, y plus height, 0 and depth.
    * For example, posX 10 and boxWidth 20 give 30. The sums are cast to short, so values above
    * 32767 wrap around.
    */
   public final short[] snapshot(int index) {
      short[] result = new short[6];
      result[0] = this.posX[index];
      result[1] = this.posY[index];
      result[2] = (short)(result[0] + this.boxWidths[index]);
      result[3] = (short)(result[1] + this.boxHeights[index]);
      result[4] = 0;
      result[5] = this.boxDepths[index];
      return result;
   }

   final class Row {
      byte[] frameNumbers;
      short[] imageIds;
      short[] srcX;
      short[] srcY;
      short[] srcWidths;
      short[] srcHeights;
      short[] posX;
      short[] posY;
      boolean[] mirrored;
   }
}
