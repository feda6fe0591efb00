/*
 * Measures the system fonts once, at construction, to get the glyph widths, line height and
 * padding used for text layout. The other fields hold fixed defaults.
 */
import javax.microedition.lcdui.Font;

public class FontSet {

	byte style = 0;

	int screenWidth = 0;

	int screenHeight = 0;

	int lineSpacing = 24;

	int cellHeight = 24;

	private int charWidth = 7;

	int cjkWidth = 14;

	int lineHeight = 14;

	Font smallFont = null;

	Font largeFont = null;

	int maxLines = 4;

	int padY = charWidth;

	int padX = charWidth;

	int offset = 0;

	public FontSet() {
		// Small plain and large bold system fonts. padY then follows the width of "A", and padX
		// the width of one CJK glyph.
		smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
		charWidth = smallFont.stringWidth("A");
		cjkWidth = smallFont.stringWidth("国");
		lineHeight = smallFont.getHeight();
		if (style == 6 || style == 7) {
			lineHeight -= 3;
		}
		padY = charWidth;
		padX = cjkWidth;
	}
}
