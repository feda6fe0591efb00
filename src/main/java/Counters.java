public final class Counters {
   public short width;
   public short height;
   public short x;
   public short y;
   public short frameCount;
   public short frameIndex;
   public short flags;
   public short offsetX;
   public short offsetY;
   public short delay;
   public short life;
}
