/**
 * Floating label record. maxHeight starts equal to height, 30, and color starts at 0xFFFF0000.
 */
public final class FloatText {

	int x;

	int y;

	int width = 0;

	int life = 30;

	int duration;

	int color;

	String text;

	public FloatText() {
		duration = this.life;
		color = -65536;
	}
}
