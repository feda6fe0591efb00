public final class Counters {
   public short kind;
   public short height;
   public short x;
   public short y;
   public short w;
   public short h;
   public short flags;
   public short attr;
   public short offsetY;
   public short delay;
   public short life;
}
