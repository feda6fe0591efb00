/**
 * Mutable holder of eleven public short fields with no methods or checks; callers set and read
 * them directly.
 */
public final class Counters {
   public short kind;
   public short mapId;
   public short x;
   public short y;
   public short w;
   public short h;
   public short z;
   public short unitId;
   public short level;
   public short minCount;
   public short maxCount;
}
