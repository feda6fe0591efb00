import javax.microedition.lcdui.Image;

public final class MapData {
    public short[] chars;
    public short[] shorts;
    public int[] extents;
    public int[] offsets;
    public short[] ids;
    public short[] longs;
    public short[] ints;
    public short[] frames;
    public short[] bytes;
    public short[] indices;
    public short[] labels;
    public Image[] images;
    public boolean[] flags;
}
