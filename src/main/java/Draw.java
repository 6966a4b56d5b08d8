import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The display engine: owns the Display, keeps the stack of screens (bottom to top), loads
 * images and bitmap fonts, and wraps the Graphics calls. Its thread starts the application and
 * then blinks the status icons.
 */
public final class Draw extends Thread {
	// named images take the ids after the numbered ones (0-99): /<name>.png
	private static final String[] names = { "bl", "br", "brl", "brr", "bbl", "bbr", "bgl", "bgr", "btl", "btr",
			"tcl", "tcr", "dcb", "dcz", "dcll", "dclr", "dcdl", "dcdr", "el", "er", "f1", "f2", "f3", "f4", "f5" };
	private static final Image[] images = new Image[100 + names.length];
	private static final BitmapFont[] fonts = new BitmapFont[6];
	private static final Vector stack = new Vector();

	private static MIDlet midlet;
	/**
	 * Written by attach on the MIDlet's thread, read by this thread and whichever thread changes
	 * screens.
	 */
	private static volatile Display display;
	// the Displayable last made current: the forms' screen, or the TextBox while editing
	public static volatile Displayable currentDisplayable;

	public static boolean busyBlink;
	public static boolean alertBlink;
	public static boolean messageBlink;
	public static boolean shortcutsEnabled = true;
	public static String buildCode;
	public static String defaultBuildCode = "";
	public static String markText = "> ";

	// What the phone shows while forms are up: it paints the stack through the top form and hands
	// it the keys and taps. A form reports its own rectangle as its size, which the emulated phone
	// would take for a canvas smaller than the screen and shift.
	private static final Canvas screen = new Canvas() {
		{
			// Set when the canvas is built, so it covers the whole display from the first time it
			// is shown.
			setFullScreenMode(true);
		}

		protected void paint(Graphics g) {
			FormController f = getCurrentScreen();
			if (f != null) {
				f.paint(g);
			}
		}

		protected void keyPressed(int key) {
			FormController f = getCurrentScreen();
			if (f != null) {
				f.keyPressed(key);
			}
		}

		protected void keyRepeated(int key) {
			FormController f = getCurrentScreen();
			if (f != null) {
				f.keyRepeated(key);
			}
		}

		protected void pointerPressed(int x, int y) {
			FormController f = getCurrentScreen();
			if (f != null) {
				f.pointerPressed(x, y);
			}
		}

		protected void pointerReleased(int x, int y) {
			FormController f = getCurrentScreen();
			if (f != null) {
				f.pointerReleased(x, y);
			}
		}

		protected void pointerDragged(int x, int y) {
			FormController f = getCurrentScreen();
			if (f != null) {
				f.pointerDragged(x, y);
			}
		}
	};

	private static boolean busy;
	private static int alertTicks;

	public void run() {
		FormController.loadColors();
		FormController.initColors();
		// the chart's settings and indicators as they were left
		FormController.loadForm(30);
		FormController.loadForm(31);
		// the kept login and trade signals (forms 3 and 4 load theirs when they open, form 7
		// after the login)
		FormController.loadForm(0);
		FormController.loadForm(71);
		FormController.openScreen((byte) 0);
		// the link opens at once, so the login screen's icon shows its state
		PacketWriter.connect();

		while (true) {
			try {
				Thread.sleep(400);
			} catch (InterruptedException e) {
			}

			// busy blinks while set, an alert for 10 phases; the icons are drawn on the login
			// screen only (paintMenuBar), so only that needs a repaint
			boolean shown = busyBlink || alertBlink;
			// Flips every 400 ms while busy; once busy is cleared the icon is off by the next
			// tick.
			busyBlink = busy && !busyBlink;
			alertBlink = alertTicks > 0 && !alertBlink;
			if (alertTicks > 0) {
				alertTicks--;
			}
			if ((shown || busyBlink || alertBlink) && isShowing(0)) {
				repaint();
			}
		}
	}

	// ---- platform

	public static void attach(MIDlet m) {
		midlet = m;
		display = Display.getDisplay(m);
		// A screen chosen before the Display was known is recorded but not shown; it is shown now.
		if (currentDisplayable != null) {
			display.setCurrent(currentDisplayable);
		}
	}

	public static Display display() {
		return display;
	}

	public static MIDlet getMidlet() {
		return midlet;
	}

	private static void setCurrent(Displayable d) {
		currentDisplayable = d;
		if (display != null) {
			display.setCurrent(d);
		}
	}

	// ---- screen stack

	public static void setScreen(FormController f, boolean repaint) {
		// Clearing and adding under one lock means getCurrentScreen never sees the stack empty
		// between them.
		synchronized (stack) {
			stack.removeAllElements();
			stack.addElement(f);
		}
		showTop(repaint);
	}

	public static void pushScreen(FormController f, boolean repaint) {
		stack.addElement(f);
		showTop(repaint);
	}

	// removes f wherever it is in the stack (a setScreen may have dropped it already)
	public static void hide(FormController f, boolean repaint) {
		// Only the first occurrence is removed if f was stacked twice.
		stack.removeElement(f);
		showTop(repaint);
	}

	// pops the top form; the bottom screen stays
	public static void goBack(boolean repaint) {
		synchronized (stack) {
			if (stack.size() > 1) {
				stack.removeElementAt(stack.size() - 1);
			}
		}
		showTop(repaint);
	}

	private static void showTop(boolean repaint) {
		// With an empty stack the current Displayable is left as it is.
		if (getCurrentScreen() != null) {
			setCurrent(screen);
		}
		if (repaint) {
			repaint();
		}
	}

	// shows a native screen (the TextBox of TextInputScreen)
	public static void show(Displayable d) {
		setCurrent(d);
	}

	// back from the native screen to the top form
	public static void back() {
		showTop(true);
	}

	public static int getStackSize() {
		return stack.size();
	}

	public static FormController[] getScreenStack() {
		synchronized (stack) {
			FormController[] forms = new FormController[stack.size()];
			stack.copyInto(forms);
			return forms;
		}
	}

	// the top form, which gets the input
	public static FormController getCurrentScreen() {
		synchronized (stack) {
			return stack.isEmpty() ? null : (FormController) stack.lastElement();
		}
	}

	// the top-most stacked form with that screen id, or null
	public static FormController findForm(int screenId) {
		synchronized (stack) {
			// Searches from the top, so a form stacked twice is found at its upper place.
			for (int i = stack.size() - 1; i >= 0; i--) {
				FormController f = (FormController) stack.elementAt(i);
				if (f.screenId == screenId) {
					return f;
				}
			}
		}
		return null;
	}

	public static boolean isShowing(int screenId) {
		return findForm(screenId) != null;
	}

	// the top form paints the whole stack
	public static void repaint() {
		screen.repaint();
	}

	// ---- status

	public static void setBusy(boolean b) {
		busy = b;
	}

	public static void notifyAlert() {
		// Ten 400 ms phases: the icon blinks for four seconds, lit in five of them.
		alertTicks = 10;
		if (display != null) {
			display.vibrate(500);
		}
	}

	// ---- images

	// image id: 0-99 is /<id>.png, then the names; a missing file gives a blank 1x1 image
	public static Image loadImage(int id) {
		// Out-of-range ids, such as the -1 from imageIndex, give null and not a blank image.
		if (id < 0 || id >= images.length) {
			return null;
		}
		if (images[id] == null) {
			try {
				// For example, id 7 loads /7.png and id 100 loads /bl.png.
				images[id] = Image.createImage("/" + (id < 100 ? String.valueOf(id) : names[id - 100]) + ".png");
			} catch (IOException e) {
				// The blank is cached, so a missing file is tried only once.
				images[id] = Image.createRGBImage(new int[1], 1, 1, true);
			}
		}
		return images[id];
	}

	public static int imageIndex(String name) {
		for (int i = 0; i < names.length; i++) {
			if (names[i].equals(name)) {
				return 100 + i;
			}
		}
		return -1;
	}

	// ---- text; spec & 0x7F is the font (1-5), with 0x80 set the colour is in bits 8..31

	private static BitmapFont font(int spec) {
		int n = spec & 0x7F;
		// n must be below 6, the length of fonts.
		if (fonts[n] == null) {
			BitmapFont f = new BitmapFont();
			f.load("f" + n, 0);
			fonts[n] = f;
		}
		return fonts[n];
	}

	private static int color(Graphics g, int spec) {
		// BitmapFont adds the colour to the glyph's alpha, so it must hold no alpha bits
		return (spec & 0x80) != 0 ? spec >>> 8 : g.getColor() & 0xFFFFFF;
	}

	public static int fontHeight(int spec) {
		return font(spec).glyphHeight;
	}

	public static int stringWidth(String s, int spec) {
		return font(spec).drawString(null, s, 0, 0, false);
	}

	// anchor 0 left, 1 centre, 2 right; y is the top. Returns the free side: the right end for
	// 0 and 1, the left end for 2.
	public static int drawText(Graphics g, String s, int x, int y, int anchor, int spec) {
		if (s == null) {
			return x;
		}
		BitmapFont f = font(spec);
		// A pass with draw false measures the width, as stringWidth does, so x can be shifted
		// before drawing.
		int w = f.drawString(g, s, 0, 0, false);
		// With w 40 and x 100, centring draws from 80 and returns 120; right-anchoring draws from
		// 60 and returns 60.
		x -= anchor == 1 ? w / 2 : anchor == 2 ? w : 0;
		f.drawString(g, s, x, y, true, color(g, spec));
		return anchor == 2 ? x : x + w;
	}

	// glyph codes data[off..] up to the 0xFF terminator; anchor and result as drawText
	public static int drawData(Graphics g, byte[] data, int off, int x, int y, int anchor, int spec) {
		BitmapFont f = font(spec);
		int end = off;
		int w = 0;
		// The 0xFF terminator reads as -1 in a signed byte; without one, the scan stops at the
		// array's end.
		while (end < data.length && data[end] != -1) {
			w += f.getAdvance(data[end++] & 0xFF);
		}
		x -= anchor == 1 ? w / 2 : anchor == 2 ? w : 0;
		int c = color(g, spec);
		for (int i = off, px = x; i < end; i++) {
			px += f.drawGlyph(g, data[i] & 0xFF, px, y, true, c);
		}
		return anchor == 2 ? x : x + w;
	}

	// ---- graphics

	public static void drawImage(Graphics g, Image img, int x, int y, int anchor) {
		g.drawImage(img, x, y, anchor);
	}

	// the image repeated across width
	public static void drawImage(Graphics g, Image img, int x, int y, int anchor, int width) {
		// clipRect only narrows the clip, so the caller's clip is saved here and restored
		// afterwards.
		int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
		g.clipRect(x, y, width, img.getHeight());
		// The last copy may run past width; the clip cuts it off.
		for (int i = x; i < x + width; i += img.getWidth()) {
			g.drawImage(img, i, y, anchor);
		}
		g.setClip(cx, cy, cw, ch);
	}

	public static void drawLine(Graphics g, int x1, int y1, int x2, int y2) {
		g.drawLine(x1, y1, x2, y2);
	}

	public static void drawRect(Graphics g, int x, int y, int w, int h) {
		g.drawRect(x, y, w, h);
	}

	public static void fillRect(Graphics g, int x, int y, int w, int h) {
		g.fillRect(x, y, w, h);
	}

	public static void fillArc(Graphics g, int x, int y, int w, int h, int start, int arc) {
		g.fillArc(x, y, w, h, start, arc);
	}

	public static void setClip(Graphics g, int x, int y, int w, int h) {
		g.setClip(x, y, w, h);
	}

	// every caller passes false: a plain clip
	public static void setClip(Graphics g, int x, int y, int w, int h, boolean flag) {
		// The flag is ignored.
		g.setClip(x, y, w, h);
	}
}
