import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import javax.imageio.ImageIO;

/**
 * Makes the placeholder art and the five BitmapFont sheets (fk.png + fk.dat) from DejaVu Sans.
 * Run once from the project root, output is committed:
 *   java tools/MakeArt.java src/main/resources
 */
public class MakeArt {
	static final String DEJAVU = "/usr/share/fonts/truetype/dejavu/";

	// font k = 1..5: file, pixel size (small, normal, button/title, table, large price)
	static final String[] FONT_FILES = { "DejaVuSans.ttf", "DejaVuSans.ttf", "DejaVuSans-Bold.ttf", "DejaVuSans.ttf", "DejaVuSans-Bold.ttf" };
	static final int[] FONT_SIZES = { 11, 13, 13, 12, 20 };

	static final int GREY = 0xC8D0DC, BLUE = 0x6C88B4, AMBER = 0xF0B040, WHITE = 0xFFFFFF, DARK = 0x303030;

	static File out;

	public static void main(String[] args) throws Exception {
		out = new File(args.length > 0 ? args[0] : "src/main/resources");
		out.mkdirs();

		// This loop must run first so that every id from 0 to 99 exists. The later calls overwrite
		// some of them.
		for (int i = 0; i < 100; i++)
			image("" + i, 1, 1, -1); // unused ids: 1x1 transparent, overwritten below
		image(0, 2, 4, 24, AMBER);      // "X 10" box on, left / right
		image(1, 3, 4, 24, GREY);       // "X 10" box off, left / right
		image(8, 8, 6, 26, GREY);       // dialog button
		image(9, 9, 6, 26, AMBER);      // dialog button focused
		image(12, 13, 4, 20, GREY);     // button strip in table cells
		edged("14", 24, WHITE, DARK);   // numeric spinner field (its text takes the bottom edge colour)
		edged("15", 24, WHITE, DARK);
		image(16, 17, 4, 6, WHITE);     // chat bubble bottom
		image(18, 19, 4, 16, 0xC8D8E8); // chat bubble header
		image(20, 20, 20, 20, WHITE);   // check box off
		image(21, 21, 20, 20, 0x40A040); // check box on
		edged("22", 24, WHITE, DARK);   // drop-down field left (its text takes the bottom edge colour)
		image(27, 27, 16, 24, 0xA8B4C8); // drop-down field right (arrow)
		edged("23", 22, WHITE, DARK);   // list row
		edged("24", 22, WHITE, DARK);
		edged("25", 22, AMBER, DARK);   // list row selected
		edged("26", 22, AMBER, DARK);
		image(34, 34, 4, 24, WHITE);    // text field editable
		image(36, 36, 4, 24, WHITE);
		image(35, 35, 4, 24, 0xD0D0D0); // text field read-only
		image(37, 37, 4, 24, 0xD0D0D0);
		image(42, 42, 432, 40, 0x408CC8); // keypad bar
		for (int i = 45; i <= 74; i++)
			image(i, i, 32, 32, (i & 1) != 0 ? AMBER : BLUE); // section icons: odd active, even normal
		image(75, 75, 64, 38, 0x9CC8EC); // active keypad slot
		image(76, 78, 4, 16, BLUE);     // header panel, toggle cap
		// quote rose / fell: the price is then drawn in the colour of the bottom-right pixel
		for (int i = 79; i <= 82; i++)
			edged("" + i, 30, i < 81 ? 0x40B040 : 0xD04040, WHITE);
		image(84, 85, 4, 16, AMBER);    // toggle active half
		int[] actions = { 83, 86, 87, 88, 92, 93, 94 };
		for (int i = 0; i < actions.length; i++)
			image(actions[i], actions[i], 12, 12, WHITE); // header actions
		image(89, 89, 34, 15, 0x3A4A64); // Sell / Buy label background
		image(90, 91, 4, 34, 0xE8EEF4); // quote row
		// connection icon: base and overlays, told apart by colour
		image(96, 96, 20, 12, 0x40A040); // connected
		image(97, 97, 20, 12, 0x40C0F0); // traffic
		image(98, 98, 20, 12, 0xD03030); // disconnected
		image(99, 99, 20, 12, 0xF0E040); // alert
		image(95, 95, 20, 12, 0xF08020); // busy

		String[] names = { "bl", "br", "brl", "brr", "bbl", "bbr", "bgl", "bgr", "btl", "btr", "tcl", "tcr",
				"dcb", "dcz", "dcll", "dclr", "dcdl", "dcdr", "el", "er" };
		// The values are width and height pairs, one pair per name, in the same order as names and
		// colors.
		int[] sizes = { 6, 26, 6, 26, 6, 44, 6, 44, 6, 44, 6, 44, 6, 44, 6, 44, 6, 20, 6, 20, 6, 20, 6, 20,
				157, 8, 157, 20, 6, 24, 6, 24, 6, 24, 6, 24, 6, 24, 6, 24 };
		int[] colors = { BLUE, BLUE, 0xC04848, 0xC04848, 0x3C70C0, 0x3C70C0, 0x808890, 0x808890, GREY, GREY,
				0x8090B0, 0x8090B0, 0x4D525D, 0x2C3E58, 0xE0E4EC, 0xE0E4EC, 0x6C7890, 0x6C7890, WHITE, WHITE };
		for (int i = 0; i < names.length; i++)
			image(names[i], sizes[i * 2], sizes[i * 2 + 1], colors[i]);

		for (int k = 1; k <= 5; k++)
			font(k);
	}

	static void image(int from, int to, int w, int h, int rgb) throws Exception {
		for (int i = from; i <= to; i++)
			image("" + i, w, h, rgb);
	}

	// A single-colour image, or fully transparent when rgb < 0.
	static void image(String name, int w, int h, int rgb) throws Exception {
		byte[] r = { (byte) (rgb >> 16) }, g = { (byte) (rgb >> 8) }, b = { (byte) rgb };
		// Each image is 1-bit with a one-entry palette, so every pixel takes that colour. Entry 0
		// becomes transparent when rgb < 0.
		IndexColorModel cm = rgb < 0 ? new IndexColorModel(1, 1, r, g, b, 0) : new IndexColorModel(1, 1, r, g, b);
		write(new BufferedImage(w, h, BufferedImage.TYPE_BYTE_BINARY, cm), name);
	}

	// 4 wide, one colour with a bottom row of another: text drawn after the image takes that colour
	static void edged(String name, int h, int rgb, int bottom) throws Exception {
		BufferedImage img = new BufferedImage(4, h, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < 4; x++)
				img.setRGB(x, y, y < h - 1 ? rgb : bottom);
		write(img, name);
	}

	static void write(BufferedImage img, String name) throws Exception {
		ImageIO.write(img, "png", new File(out, name + ".png"));
	}

	/**
	 * Sheet: glyphs side by side, white with 16 alpha levels. Glyphs are ASCII 32..122 then
	 * U+0410..U+044F (BitmapFont.toGlyphIndex). The .dat is height, advance[155], width[155],
	 * offset[2*155]: sheet x in 13 bits plus (shift + 3) in bits 5-7 of the second byte.
	 */
	static void font(int k) throws Exception {
		Font font = Font.createFont(Font.TRUETYPE_FONT, new File(DEJAVU + FONT_FILES[k - 1])).deriveFont((float) FONT_SIZES[k - 1]);
		int size = FONT_SIZES[k - 1], pad = size;
		// A margin of pad = size on every side keeps glyphs that overhang their origin on the
		// canvas.
		BufferedImage canvas = new BufferedImage(size * 3, size * 3, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2 = canvas.createGraphics();
		g2.setFont(font);
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
		FontMetrics fm = g2.getFontMetrics();
		// The cell height is ascent plus descent, without leading.
		int height = fm.getAscent() + fm.getDescent();

		int count = 155;
		byte[] advance = new byte[count], width = new byte[count], offset = new byte[count * 2];
		int[][] pixels = new int[count][];
		int sheetW = 0;
		for (int i = 0; i < count; i++) {
			// Indexes 0..90 map to ASCII 32..122 and indexes 91..154 map to U+0410..U+044F, for
			// 155 glyphs in all.
			char c = (char) (i < 91 ? 32 + i : 0x410 + i - 91);
			// The canvas is cleared with Clear because drawing with SrcOver alone would keep the
			// previous glyph's pixels.
			g2.setComposite(java.awt.AlphaComposite.Clear);
			g2.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
			g2.setComposite(java.awt.AlphaComposite.SrcOver);
			g2.setColor(Color.WHITE);
			g2.drawString("" + c, pad, pad + fm.getAscent());
			int left = canvas.getWidth(), right = -1;
			for (int x = 0; x < canvas.getWidth(); x++)
				for (int y = 0; y < canvas.getHeight(); y++)
					if ((canvas.getRGB(x, y) >>> 24) != 0) {
						// Only rows pad..pad + height - 1 are copied, so ink above or below them
						// would be lost.
						if (y < pad || y >= pad + height)
							throw new IllegalStateException("glyph " + c + " outside the cell");
						left = Math.min(left, x);
						right = Math.max(right, x);
					}
			// With no ink, left = right = pad, so the glyph gets width 1 and shift 0.
			if (right < 0)
				left = right = pad; // blank glyph: one empty column
			int shift = Math.max(-3, Math.min(4, left - pad));
			left = pad + shift;
			int w = right - left + 1;
			// BitmapFont's row buffer holds height * height pixels
			if (w > height)
				throw new IllegalStateException("glyph " + c + " wider than the cell");
			pixels[i] = new int[w * height];
			canvas.getRGB(left, pad, w, height, pixels[i], 0, w);
			advance[i] = (byte) fm.charWidth(c);
			width[i] = (byte) w;
			offset[i * 2] = (byte) sheetW;
			// Byte 0 holds sheet x bits 0-7, and byte 1 holds bits 8-12 plus (shift + 3) in bits
			// 5-7, so sheetW must stay below 8192. For example, sheetW 300 with shift -1 gives 44
			// and 1 | 2 << 5 = 65.
			offset[i * 2 + 1] = (byte) (((sheetW >> 8) & 0x1F) | ((shift + 3) << 5));
			sheetW += w;
		}

		byte[] r = new byte[16], g = new byte[16], b = new byte[16], a = new byte[16];
		for (int i = 0; i < 16; i++) {
			r[i] = g[i] = b[i] = (byte) 255;
			// The 16 levels are i * 17, spread evenly over 0..255, so level 15 is fully opaque.
			a[i] = (byte) (i * 17);
		}
		BufferedImage sheet = new BufferedImage(sheetW, height, BufferedImage.TYPE_BYTE_BINARY, new IndexColorModel(4, 16, r, g, b, a));
		int x0 = 0;
		for (int i = 0; i < count; i++) {
			int w = width[i];
			for (int y = 0; y < height; y++)
				for (int x = 0; x < w; x++)
					sheet.getRaster().setSample(x0 + x, y, 0, ((pixels[i][y * w + x] >>> 24) + 8) / 17);
			x0 += w;
		}
		write(sheet, "f" + k);

		ByteArrayOutputStream dat = new ByteArrayOutputStream();
		// write(int) stores only the low 8 bits of height.
		dat.write(height);
		dat.write(advance);
		dat.write(width);
		dat.write(offset);
		FileOutputStream fo = new FileOutputStream(new File(out, "f" + k + ".dat"));
		fo.write(dat.toByteArray());
		fo.close();
		System.out.println("f" + k + ": " + FONT_FILES[k - 1] + " " + size + " px, height " + height + ", sheet " + sheetW + "x" + height);
	}
}
