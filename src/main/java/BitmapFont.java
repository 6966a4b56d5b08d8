/*
 * Draws text from one glyph sheet image whose per-glyph metrics come from a companion .dat
 * resource read by load, which must run before any drawing. drawString maps each char to a glyph
 * index with toGlyphIndex and hands it to drawGlyph. drawGlyph copies that glyph's strip of the
 * sheet into glyphBuffer, recolours it when the requested colour differs from defaultColor, draws
 * it, and returns the advance that moves the pen. setColor bakes defaultColor into the sheet
 * itself, so drawing in that colour needs no per-pixel work.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BitmapFont {
	public int glyphCount = 155; // number of glyphs
	public byte[] advanceWidths; // advance widths for all glyphs
	private byte[] glyphWidths; // individual glyph widths
	private byte[] glyphOffsets; // glyph X positions and alignment bits
	private Image glyphSheet = null; // image with all glyphs
	/**
	 * Optional table from glyph index to character code, present only when the .dat header starts
	 * with 255; without it a code is used directly as the index.
	 */
	private byte[] charMap = null;
	private int[] glyphBuffer;
	/**
	 * Absolute x where the last drawString ended, that is, the start x plus the summed advances.
	 */
	private int endX = 0;
	public int glyphHeight; // glyph height
	public int extraValue = 0;
	public int defaultColor = 0;

	public void setColor(int color) {
		defaultColor = color;
		int[] glyphPixels = new int[glyphSheet.getWidth() * glyphSheet.getHeight()];
		glyphSheet.getRGB(glyphPixels, 0, glyphSheet.getWidth(), 0, 0, glyphSheet.getWidth(), glyphSheet.getHeight());

		for (int pixelIndex = 0; pixelIndex < glyphPixels.length; pixelIndex++) {
			// Keeps each pixel's alpha byte and replaces its RGB bytes, so transparent parts of
			// the glyphs stay transparent.
			glyphPixels[pixelIndex] = (glyphPixels[pixelIndex] & ~0xffffff) + (color & 0xffffff);
		}
		
		glyphSheet = Image.createRGBImage(glyphPixels, glyphSheet.getWidth(), glyphSheet.getHeight(), true);
	}

	public int charIndex(int c) {
		if (charMap == null) {
			return c;
		}

		// Linear search; the position of the first matching entry is the glyph index.
		for (int i = 0; i < charMap.length; ++i) {
			if (charMap[i] == c) {
				return i;
			}
		}

		return 0; // unknown character code
	}

	public int getAdvance(int c) {
		return advanceWidths[charIndex(c)];
	}

	public int drawGlyph(Graphics g, int c, int x, int y, boolean draw) {
		return drawGlyph( g, c, x, y, draw, defaultColor );
	}

	public int drawGlyph(Graphics g, int c, int x, int y, boolean draw, int color) {
		int charIndex = charIndex( c );
		int charPtr = charIndex << 1;
		// Each glyph has two offset bytes. The first is the low byte of its x in the sheet, and
		// the low five bits of the second supply bits 8 to 12, so x can reach 8191. Bits 5 to 7 of
		// the second byte give 0 to 7, which becomes a shift of -3 to +4 pixels; a second byte of
		// 0x61 gives x = first + 256 and shift 0.
		int charX = (glyphOffsets[charPtr] & 0xFF) + ((glyphOffsets[charPtr + 1] << 8) & 0x1F00);
		int charAlign = (glyphOffsets[charPtr + 1] & 0xF0) >>> 5;
		charAlign -= 3;

		if (draw) {
			// The scan length equals the glyph width, so the strip lands packed at the start of
			// glyphBuffer.
			glyphSheet.getRGB(glyphBuffer, 0, glyphWidths[charIndex], charX, 0, glyphWidths[charIndex], glyphHeight);

			if ( color != defaultColor ) {
				int size = glyphWidths[charIndex] * glyphHeight;
				for ( int i = 0; i < size; ++i ) {
					glyphBuffer[ i ] = ( glyphBuffer[ i ] & ~0xffffff ) + color;
				}
			}

			// The glyph goes through an image because the emulated phone's drawRGB copies the
			// pixels without blending them or applying the clip.
			g.drawImage( Image.createRGBImage( glyphBuffer, glyphWidths[charIndex], glyphHeight, true ), x + charAlign, y, Graphics.TOP | Graphics.LEFT );
		}

		return advanceWidths[charIndex];
	}

	public static int toGlyphIndex(char c) {

		// Space to 'z' maps to 0..90, and 1040..1103 maps to 91..154, which is the last index of
		// the default 155-glyph count.
		if ((c >= ' ') && (c <= 'z')) {
			return c - ' ';
		}

		if ((c >= 1040) && (c <= 1103)) {
			return 91 + (c - 1040);
		}

        if (c == 8470){
			return 46;
		}

		if (c == 1025){
			return 96;
		}

		if (c == 1105){
			return 128;
		}

		return 0; // unknown character code
	}

	public int drawString(Graphics g, String s, int x, int y, boolean draw) {
		return drawString( g, s, x, y, draw, defaultColor );
	}

	public int drawString(Graphics g, String s, int x, int y, boolean draw, int color) {
		int width = x;
		int glyphIndex = 0;

		// With draw false nothing is painted, and the return value is just the string's pixel
		// width.
		for (int i = 0; i < s.length(); i++) {
			glyphIndex = toGlyphIndex(s.charAt(i));
			width += drawGlyph(g, glyphIndex, width, y, draw, color);
		}

		endX = width;
		return width - x;
	}

	public void load(String fileName, int color) {
		glyphSheet = Draw.loadImage(Draw.imageIndex(fileName));

		InputStream in = getClass().getResourceAsStream("/" + fileName + ".dat");

		try {
			// Stream layout: a height byte, an optional map block, then advance widths, glyph
			// widths and two offset bytes per glyph, each read in a loop until it is full or the
			// stream ends early.
			int cnt = 0;

			// height
			glyphHeight = in.read();

			// char map
			if (glyphHeight == 255) {
				// A leading 255 marks the map form: next come the glyph count, that many map
				// bytes, and then the real height.
				glyphCount = in.read();
				charMap = new byte[glyphCount];
				cnt = 0;
				while (cnt < charMap.length) {
					int read = in.read(charMap, cnt, charMap.length - cnt);

					if (read < 0) {
						break;
					}

					cnt += read;
				}
				glyphHeight = in.read();
			}

			// advance widths array
			cnt = 0;
			advanceWidths = new byte[glyphCount];
			while (cnt < advanceWidths.length) {
				int read = in.read(advanceWidths, cnt, advanceWidths.length - cnt);

				if (read < 0) {
					break;
				}

				cnt += read;
			}

			// char width array
			cnt = 0;
			glyphWidths = new byte[glyphCount];
			while (cnt < glyphWidths.length) {
				int read = in.read(glyphWidths, cnt, glyphWidths.length - cnt);

				if (read < 0) {
					break;
				}

				cnt += read;
			}

			// char offset array
			cnt = 0;
			glyphOffsets = new byte[glyphCount << 1];
			while (cnt < glyphOffsets.length) {
				int read = in.read(glyphOffsets, cnt, glyphOffsets.length - cnt);

				if (read < 0) {
					break;
				}

				cnt += read;
			}
		} catch (Exception ex) {
			// Read errors are only printed; the arrays keep whatever was read, and the buffer
			// sizing and setColor below still run.
			System.out.println("Exception: " + ex.toString());
		} finally {
			try {
				in.close();
			} catch (Exception ex) {
			}
		}

		// The buffer holds the widest glyph, which may be wider than the font is tall, and the
		// colour applies only after the sheet is loaded.
		int widest = glyphHeight;
		for (int i = 0; i < glyphWidths.length; i++) {
			if (glyphWidths[i] > widest) {
				widest = glyphWidths[i];
			}
		}
		// With height 12 and a widest glyph of 15 the buffer holds 180 pixels.
		glyphBuffer = new int[ glyphHeight * widest ];
		setColor(color);
	}
}
