/*
 * Draws and measures text with glyphs cut from one strip image. charIndex maps a lowercased
 * character to its slot in glyphOffsets, and charWidth turns that slot into a pixel width.
 * stringWidth and drawString walk the text using those widths, and each glyph overlaps the next by
 * one column.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Glyphs sit side by side in one strip image. glyphOffsets holds the x offset where each glyph
 * starts, so a glyph's width is the difference between neighbouring entries.
 */
public abstract class BitmapFont {
	private static final int[] glyphOffsets = { 0, 9, 18, 27, 36, 44, 51, 60, 69, 73, 81, 90, 98, 109, 118, 128,
	          137, 147, 157, 166, 174, 183, 194, 209, 218, 228, 236, 244, 250, 258, 266, 274, 282, 290, 298, 306,
	          314, 320, 325, 332, 344, 349, 354, 362, 367, 372, 385, 389};

	/**
	 * Loaded once when the class initialises; null if the read throws IOException.
	 */
	private static final Image fontImage = loadFontImage();

	private static Image loadFontImage() {
		try {
			return Image.createImage("/gfx/font.png");
		} catch (final IOException ex) {
			return null;
		}
	}

	private static int charWidth(final char ch) {
		if (ch == ' ') {
			return 4;
		}

		// Example: 'a' is slot 0, so its width is 9 - 0 = 9.
		return glyphOffsets[charIndex(ch) + 1] - glyphOffsets[charIndex(ch)];
	}

	private static int charIndex(final char ch) {
		if ((ch >= 'a') && (ch <= 'z')) {
			return ch - 'a';
		}
		if (ch == '-') {
			// With 48 offsets, '-' is slot 36 and ':' is slot 46; digits fall through to slots 26
			// to 35.
			return glyphOffsets.length - 12;
		}
		if (ch == '.') {
			return glyphOffsets.length - 11;
		}
		if (ch == '*') {
			return glyphOffsets.length - 10;
		}
		if (ch == '%') {
			return glyphOffsets.length - 9;
		}
		if (ch == ',') {
			return glyphOffsets.length - 8;
		}
		if (ch == '\'') {
			return glyphOffsets.length - 7;
		}
		if (ch == '?') {
			return glyphOffsets.length - 6;
		}
		if (ch == '(') {
			return glyphOffsets.length - 5;
		}
		if (ch == ')') {
			return glyphOffsets.length - 4;
		}
		if (ch == '#') {
			return glyphOffsets.length - 3;
		}
		if (ch == ':') {
			return glyphOffsets.length - 2;
		}

		return 26 + ch - '0';
	}

	public static int stringWidth(final String text) {
		int width = 0;
		final String lcText = text.toLowerCase();

		for (int idx = 0; idx < lcText.length(); ++idx) {
			width += charWidth(lcText.charAt(idx)) - 1;
		}

		// Each glyph adds its width less the shared column, and the final +1 restores that column
		// for the last glyph; "ab" gives 8 + 8 + 1 = 17, and an empty string gives 1.
		return width + 1;
	}

	public static int getFontHeight() {
		return fontImage.getHeight();
	}

	public static void drawString(final Graphics g, final String text, int x, final int y) {
		final String lcText = text.toLowerCase();
		for (int idx = 0; idx < lcText.length(); ++idx) {
			final char ch = lcText.charAt(idx);
			if (ch != ' ') {
				g.setClip(x, y, charWidth(ch), getFontHeight());
				// The clip is one glyph cell wide, and the whole strip is drawn shifted left by
				// that glyph's offset so only its pixels show.
				g.drawImage(fontImage, x - glyphOffsets[charIndex(ch)], y, Graphics.LEFT | Graphics.TOP);

				// Resetting the clip stops later drawing from being cut to the last glyph cell.
				g.setClip(0, 0, 176, 210);

			}
			x += charWidth(ch) - 1;
		}
	}
}
