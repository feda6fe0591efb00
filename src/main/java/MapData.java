/*
 * A data holder with no methods, whose public arrays describe map entries, from data offsets and
 * placement to box sizes, images and needed flags.
 */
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
    public short[] boxWidths;
    public short[] boxHeights;
    public short[] boxDepths;
    public Image[] images;
    public boolean[] needed;
}
