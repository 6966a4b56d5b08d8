/*
 * A bottom bar that shows either six icon slots or two soft key labels. In keypad mode a tap maps
 * to a slot, which pressKey turns into a section change through FormController. Otherwise taps and
 * fireSoftKey pass the left or right soft key code to a form's fireKey. paint draws the bar across
 * the bottom of a fixed 432 by 240 area, marking the active section or the main screen.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SoftKeyBar extends CanvasItem {

    public boolean keypad;
    public String leftLabel;
    public String rightLabel;
    public FormController screen;

    public SoftKeyBar(boolean keypad) {
        this.leftLabel = null;
        this.rightLabel = null;
        this.screen = null;

        this.keypad = keypad;

        this.textColor = 0;

        // The value is non-negative, so paintItem fills the bar with this colour.
        this.bgColor = 0x408CC8;
    }

    public void updateHeight() {
        if (keypad) {
            // In keypad mode the height comes from the slot image, not the font.
            setContentHeight(Draw.loadImage(42).getHeight());
        } else {
            super.updateHeight();
        }
    }

    public static void pressKey(short key) {

        // Slot 5 always opens screen 5. Other slots call onMenuSelect unless that section is
        // already active and screen 5 is not showing.
        if (key == 5) {

            FormController.openScreen((byte) 5);
        } else if (FormController.activeSection != key
                || Draw.isShowing(5)) {
            FormController.onMenuSelect(key);
        }
    }

    public boolean onPointerPressed(int tx, int ty) {

        // Only taps inside the bar's strip at the bottom of the 240-pixel screen are handled; any
        // other tap returns false.
        if ((ty > 240 - getContentHeight())
                && ty <= 240) {
            FormController form = Draw.getCurrentScreen();
            if (keypad) {

                // Slots are 432 / 6 = 72 pixels wide, as in paint, so tx 150 is slot 2.
                pressKey((short) (tx / 72));
            } else {
                // The left half of the 432-pixel width fires the left soft key and the right half
                // the right one, on the current screen rather than screen.
                if (tx < 216) {
                    form.fireKey(FormController.leftSoftKey);
                } else {
                    form.fireKey(FormController.rightSoftKey);
                }
            }
            return true;
        }
        return false;
    }

    public void setLabel(String text, int key) {
        // Labels for any other key code are ignored.
        if (key == FormController.leftSoftKey) {
            this.leftLabel = text;
        } else if (key == FormController.rightSoftKey) {
            this.rightLabel = text;
        }
    }

    public void paint(Graphics g) {
        if (screen != null) {

        }
        int tx = 0;
        int ty = 0;
        int width = 432;
        int height = 240;

        paintItem(g, tx, ty + height - getContentHeight(),
                width, getContentHeight());
        if (keypad) {
            ty = ty + height - getContentHeight();
            int num = 6;
            int slotSize = width / num;
            int baseImage = 45;
            boolean onMain = (screen != null)
                    && (screen.getAction() == 5);
            for (int slot = 0; slot <= num - 1; ++slot) {
                // The highlight image goes behind one slot: the active section's slot when the
                // screen's action is not 5, or the last slot when it is.
                if (((slot < (num - 1)) && (!onMain) && (slot == FormController.activeSection))
                        || ((slot == (num - 1)) && onMain)) {
                    Image icon = Draw.loadImage(75);
                    Draw.drawImage(g, icon,
                            tx + (slotSize - icon.getWidth() >> 1),
                            ty + (getContentHeight() - icon.getHeight() >> 1),
                            20);
                }

                Image icon;
                if (slot == (num - 1)) {
                    icon = Draw.loadImage(onMain ? 73 : 74);
                } else {
                    // Slot images come in pairs from 45, so slot 2 uses 49 when it is the active
                    // section and 50 otherwise. Anchor 20 is Graphics.TOP | Graphics.LEFT.
                    icon = Draw.loadImage(baseImage + (slot << 1)
                            + ((slot == FormController.activeSection) ? 0 : 1));
                }

                Draw.drawImage(g, icon,
                        tx + (slotSize - icon.getWidth() >> 1),
                        ty + (getContentHeight() - icon.getHeight() >> 1),
                        20);

                tx += slotSize;
            }
        } else {
            g.setColor(this.textColor);
            if (this.leftLabel != null) {
                Draw.drawText(g, this.leftLabel, tx + 1, ty + height - getContentHeight() + 0, 0, this.getFontSize());
            }
            if (this.rightLabel != null) {
                Draw.drawText(g, this.rightLabel, tx + width - 2, ty + height - getContentHeight() + 0, 2, this.getFontSize());
            }
        }
    }

    /**
     * Returns false without a screen, in keypad mode, or when that key's label is null.
     */
    public boolean fireSoftKey(int keyCode) {
        if (screen == null) {
            return false;
        }
        if (this.keypad) {
            return false;
        }
        if (keyCode == FormController.leftSoftKey
                && this.leftLabel != null) {
            screen.fireKey(FormController.leftSoftKey);
            return true;
        }
        if (keyCode == FormController.rightSoftKey
                && this.rightLabel != null) {
            screen.fireKey(FormController.rightSoftKey);
            return true;
        }
        return false;
    }

}
