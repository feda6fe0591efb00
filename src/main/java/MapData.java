import javax.microedition.lcdui.Image;

public final class MapData {
    public short[] ids;
    public short[] indexes;
    public int[] dataOffsets;
    public int[] dataLengths;
    public short[] widths;
    public short[] heights;
    public short[] xs;
    public short[] ys;
    public short[] ox;
    public short[] oy;
    public short[] pivots;
    public Image[] images;
    public boolean[] loaded;
}
