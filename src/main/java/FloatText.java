/**
 * Floating label record. maxHeight starts equal to height, 30, and color starts at 0xFFFF0000.
 */
public final class FloatText {

	int x;

	int y;

	int width = 0;

	int height = 30;

	int maxHeight;

	int color;

	String label;

	public FloatText() {
		maxHeight = this.height;
		color = -65536;
	}
}
