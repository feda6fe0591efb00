public final class TableData {
   short[] resourceIds;
   short[] widths;
   short[] heights;
   byte[] frameCounts;
   short[] sizes;
   byte[] flags;
   public short[] posX;
   public short[] posY;
   public short[] speeds;
   public short[] dirs;
   public short[] lives;
   public TableData.Row[] entries = null;

   public final void allocate(int row, int size) {
      this.entries[row] = new TableData.Row();
      this.entries[row].flags = new byte[size];
      this.entries[row].frames = new short[size];
      this.entries[row].widths = new short[size];
      this.entries[row].heights = new short[size];
      this.entries[row].lives = new short[size];
      this.entries[row].speeds = new short[size];
      this.entries[row].posX = new short[size];
      this.entries[row].posY = new short[size];
      this.entries[row].active = new boolean[size];
   }

   public final short[] snapshot(int index) {
      short[] result = new short[6];
      result[0] = this.posX[index];
      result[1] = this.posY[index];
      result[2] = (short)(result[0] + this.speeds[index]);
      result[3] = (short)(result[1] + this.dirs[index]);
      result[4] = 0;
      result[5] = this.lives[index];
      return result;
   }

   final class Row {
      byte[] flags;
      short[] frames;
      short[] widths;
      short[] heights;
      short[] lives;
      short[] speeds;
      short[] posX;
      short[] posY;
      boolean[] active;
   }
}
