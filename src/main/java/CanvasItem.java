/*
 * Base on-screen element for a form canvas: it holds position, size, colour and font settings, and
 * it paints a background that is either a solid colour or images. Positions are stored relative to
 * the form. When canvas is set, getX, getY and getTop add the FormController's offsets, so canvas
 * must then be a FormController. While the item is focused, the colour and font getters return the
 * selected variants, and paintItem reads them. The key, touch and paint hooks do nothing here and
 * return false, so subclasses override them.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class CanvasItem {
    public static final String typeNames[] = {
            "unknown", "l", "e", "c", "ls", "t", "graph", "ls2"
    };
    public byte kind;
    public int instrumentIndex;
    public byte alignment;          // text alignment
    public byte verticalAlignment;
    public byte textOffsetX;

    public byte textOffsetY;
    public String key;

    public int bgColor;             // bg color or image index
    public int borderColor;         // color or image index

    public int selectedBgColor;     // bg color for selected item
    public int selectedBorderColor; // border color/image for selected item

    public int defaultColor;
    public int disabledColor;       // bg color used when useDisabledColor is set

    public int fontSize;
    public int selectedFontSize;    // font size for selected item

    public int x, top;              // x, top position within canvas
    /**
     * updateHeight never makes this smaller; only setContentHeight can lower it.
     */
    private int contentHeight;            // item height in pixels

    public boolean focusable;       // is be focusable or not
    public int spacing;
    public boolean useDisabledColor;// Use disabled color ?

    private int contentWidth;              // item width in pixels

    public int textColor;           // color of text
    public int selectedTextColor;   // color of text for selected item
    public int y;
    public boolean onScreen;

    public boolean enabled;
    public boolean fullyOnScreen;
    /**
     * The constructor does not set this, so it stays 0 and getClampedHeight returns 0 until a
     * caller assigns it.
     */
    public int maxHeight;
    public boolean focused;               // if item is in focus or not
    public Canvas canvas;           // reference to canvas
    private boolean visible;               // should be painted or not
    /**
     * paintItem and updateHeight overwrite these from the background and border image indices, so
     * they hold the images loaded last.
     */
    public Image leftIcon;
    public boolean centerIcon;
    public Image rightIcon;
    public int[] separatorColors;

    public CanvasItem() {
        kind = 0;
        instrumentIndex = -1;
        alignment = 1;
        verticalAlignment = 8;
        textOffsetX = 0;
        textOffsetY = 0;
        key = "";
        // 0x80000000 means nothing is painted. Any other negative value is a negated image index
        // for Draw.loadImage, and a non-negative value is a fill colour.
        bgColor = 0x80000000;
        borderColor = 0x80000000;
        selectedBgColor = 0x80000000;
        selectedBorderColor = 0x80000000;
        defaultColor = 0x00FEFEFE;
        disabledColor = 0x00AAAAAA;
        fontSize = 2;
        selectedFontSize = 2;
        x = 0;
        top = 0;
        contentHeight = 0;
        focusable = false;
        spacing = 0;
        useDisabledColor = false;
        contentWidth = 0;
        textColor = 0;
        selectedTextColor = 0;
        y = 0;
        onScreen = false;
        enabled = true;
        fullyOnScreen = false;
        focused = false;
        canvas = null;
        visible = true;
        leftIcon = null;
        centerIcon = false;
        rightIcon = null;
        separatorColors = null;
    }

    public void setTextOffsetX(int mode) {
        this.textOffsetX = (byte) mode;
    }

    public void setX(int x) {
        this.x = x;
    }

    public void setTop(int top) {
        this.top = top;
    }

    public void setFocusable(boolean focusable) {
        this.focusable = focusable;
    }

    public int getTop() {

        if (canvas == null) {
            return top;
        } else {
            // With a canvas, the form's offsetY is added; if canvas is any other Canvas the cast
            // throws ClassCastException.
            return top + ((FormController) canvas).offsetY;
        }
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public int getY() {
        if (canvas == null) {
            return y;
        } else {
            return y + ((FormController) canvas).offsetY;
        }
    }

    public int getX() {
        if (canvas == null) {
            return x;
        } else {
            return x + ((FormController) canvas).offsetX;
        }
    }

    public int getContentHeight() {
        return contentHeight;

    }

    public int getClampedHeight() {

        return (contentHeight > maxHeight) ? maxHeight : contentHeight;
    }

    public int getContentWidth() {
        return contentWidth;
    }

    public boolean isFocused() {
        return this.focused;
    }

    public boolean handleKey(int action, int keyCode) {
        return false;
    }

    public boolean handleTouch(int x, int y,
                               int lastX, int lastY, int dragType) {
        return false;
    }

    public boolean onPointerPressed(int tx, int ty) {
        return false;
    }

    public boolean onPointerReleased(int tx, int ty) {
        return false;
    }

    public void paint(Graphics graphics) {
    }

    /**
     * A non-focusable item ignores focusIn and focusOut, so focused stays false and the getters
     * below always return the normal variants.
     */
    public void focusIn() {
        if (focusable) {
            focused = true;
        }
    }

    public void focusOut() {
        if (focusable) {
            focused = false;
        }
    }

    public void setFontSize(int size) {

        this.fontSize = size;
        // A smaller font does not shrink the item, because updateHeight keeps the previous height.
        updateHeight();
    }

    public int getTextColor() {
        return ((isFocused()) ? this.selectedTextColor : this.textColor);
    }

    public int getBgColor() {
        return ((isFocused()) ? this.selectedBgColor : this.bgColor);
    }

    public int getBorderColor() {
        return ((isFocused()) ? this.selectedBorderColor : this.borderColor);
    }

    public int getFontSize() {
        return ((isFocused()) ? this.selectedFontSize : this.fontSize);
    }

    public void paintIfVisible(Graphics graphics) {
        if (visible)
            paintItem(graphics, getX(), getY(), getContentWidth(), getContentHeight());
    }

    public void paintItem(Graphics g, int tx, int ty, int width, int height) {
        if (!visible) return;
        int bgColor, borderColor;
        int clipHeight;
        // The clip height is the smaller of height and the space from ty to the form's bottom
        // (offsetY plus canvas height). For example, offsetY 0, canvas height 240, ty 220 and
        // height 40 give 20. Without a canvas the full height is used.
        clipHeight = (height > (clipHeight = (canvas == null) ? height : ((FormController) canvas).offsetY + canvas.getHeight() - ty)) ? clipHeight : height;
        Draw.setClip(g, tx, ty, width, clipHeight, false);
        bgColor = getBgColor();
        borderColor = getBorderColor();
        // disabledColor replaces the background even while focused; the border choice is
        // unchanged.
        if (useDisabledColor) {
            bgColor = disabledColor;
        }
        if (bgColor != 0x80000000) {
            if (bgColor >= 0) {
                g.setColor(bgColor);
                Draw.fillRect(g, tx, ty, width, height);
            } else {
                // A negative background is loaded as an image into leftIcon. If a border image is
                // also set, the pair is painted as two stretched ends using the left image's
                // rightmost column. Otherwise leftIcon alone is drawn, centred or left-aligned.
                leftIcon = Draw.loadImage(-bgColor);
                if (leftIcon != null) {
                    if (borderColor != 0x80000000) {
                        rightIcon = Draw.loadImage(-borderColor);
                        separatorColors = getEdgeColors(leftIcon);
                    } else {
                        rightIcon = null;
                    }
                    if (rightIcon == null) {
                        if (centerIcon) {
                            Draw.drawImage(g, leftIcon, tx + (getContentWidth() >> 1), ty, Graphics.TOP | Graphics.HCENTER);
                        } else {
                            Draw.drawImage(g, leftIcon, tx, ty, Graphics.TOP | Graphics.LEFT, width);
                        }
                    } else {
                        paintIcons(g, tx, ty, width, leftIcon, rightIcon, separatorColors);
                    }
                }
            }
        }
    }

    public void applyTextColor(Graphics g) {
        if (getTextColor() != 0x80000000) {
            g.setColor(getTextColor());
        }
    }

    public void updateHeight() {
        int prevHeight = contentHeight;

        // The height is the font height, raised to the background image's height when the
        // background is an image, and never lowered below the previous value. For example, font
        // 18, image 24 and previous 20 give 24; font 18, no image and previous 30 keep 30.
        contentHeight = 0 + Draw.fontHeight(fontSize);
        int bgColor = getBgColor();
        if (bgColor != 0x80000000 && bgColor < 0) {
            if (leftIcon == null) {
                leftIcon = Draw.loadImage(-bgColor);
            }
            if (leftIcon != null && leftIcon.getHeight() > contentHeight) {
                contentHeight = leftIcon.getHeight();
            }
        }
        if (contentHeight < prevHeight) contentHeight = prevHeight;
    }

    public void setContentHeight(int height) {
        this.contentHeight = height;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void updateWidth() {

        if (canvas != null) {

            // The width runs from x to the canvas's right edge, minus a margin of x or
            // FormController.edgeWidth, whichever is smaller. For example, width 432, x 10 and
            // edgeWidth 4 give 418.
            contentWidth = canvas.getWidth() - x;

            final int padding = x < FormController.edgeWidth ? x : FormController.edgeWidth;
            contentWidth -= padding;
        } else {
            // Without a canvas, a fixed width of 432 is used with a margin of getX() on both
            // sides, so x 16 gives 400.
            contentWidth = 432 - (getX() << 1);
        }


        if (contentWidth < 0) {
            contentWidth = 0;
        }
    }

    public void onResize(int widestItem) {
        updateWidth();
    }

    public void setContentWidth(int width) {

        // A width larger than the space from x to the right edge is cut down to it; smaller or
        // negative widths are kept as given.
        int max = (canvas != null) ? canvas.getWidth() - x : 432 - getX();


        contentWidth = width;
        if (contentWidth > max) {
            contentWidth = max;
        }
    }

    public int getNavigationFlags() {
        return 0;
    }

    public static int[] getEdgeColors(Image img) {
        // Every pixel is read, then each row's rightmost pixel is kept from index (row + 1) *
        // width - 1. For a 10-pixel-wide image, row 0 takes pixel 9 and row 1 takes pixel 19.
        int[] rgb = new int[img.getWidth() * img.getHeight()];
        img.getRGB(rgb, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
        int[] edge = new int[img.getHeight()];
        for (int i = 0; i < edge.length; i++) {
            edge[i] = rgb[((i + 1) * img.getWidth()) - 1];
        }

        return edge;
    }

    public static void paintIcons(Graphics g, int tx, int ty, int width,
                                  Image leftIcon, Image rightIcon, int[] edge) {
        if (leftIcon != null) {
            Draw.drawImage(g, leftIcon, tx, ty, Graphics.TOP | Graphics.LEFT);
        }
        if (rightIcon != null) {
            Draw.drawImage(g, rightIcon, tx + width - rightIcon.getWidth(), ty, Graphics.TOP | Graphics.LEFT);
        }
        // The gap between the two images is filled with one line per edge entry, in that row's
        // colour, stretching the left image's last column across. For example, tx 0, width 100,
        // left width 10 and right width 12 give lines from 10 to 87.
        int x1 = tx + ((leftIcon == null) ? 0 : leftIcon.getWidth());
        int x2 = tx + width - ((rightIcon == null) ? 0 : rightIcon.getWidth() + 1);
        for (int i = 0; i < edge.length; i++) {
            g.setColor(edge[i]);
            Draw.drawLine(g, x1, i + ty, x2, i + ty);
        }
    }
}
