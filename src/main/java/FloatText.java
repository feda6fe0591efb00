/**
 * Floating label record. duration starts equal to life, 30, and color starts at 0xFFFF0000; width 0 = rising.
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
