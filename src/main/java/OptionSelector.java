/*
 * A form control that shows either a chosen text option or a bounded number between two end-cap
 * images. In list mode, FIRE or a tap calls openList, which pushes a pop-up FormController of
 * TextItems and records this selector in lastOpened. handleCommand later copies the pop-up's
 * choice back through setSelectedIndex. A changed index runs applySelection, which updates shared
 * FormController state for certain form actions and item keys. In numeric mode, keys and taps
 * change value by step or ten steps, and toggle the ×10 box drawn on the right.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class OptionSelector extends CanvasItem {

    private boolean numeric;
    private Image leftCap;
    private Image rightCap;
    private int[] capColumn;
    public int paddingX;
    public int maxWidth;
    private byte selectedIndex;

    private Vector options;
    private boolean colorList;
    /**
     * The selector whose list was opened last. handleCommand writes into it, and nothing here
     * clears it, so a later command still targets the same selector.
     */
    private static OptionSelector lastOpened;
    public int multiplierWidth;
    public int multiplierGap;
    public boolean multiplyMode;
    private Image multiplyIcon;
    private Image multiplyIconAlt;
    private int[] multiplyColumn;
    private Image plainIcon;
    private Image plainIconAlt;
    private int[] plainColumn;
    /**
     * This label's width in font 3 sets multiplierWidth.
     */
    public String multiplierText = " X 10 ";
    public int value;
    public int step;
    public int maxValue;

    public OptionSelector(Vector options, int x, int y, boolean numeric) {

        this.options = new Vector();
        this.multiplyMode = false;
        // value and step start at 1, and maxValue has no real cap until a caller sets it.
        value = step = 1;
        maxValue = Integer.MAX_VALUE;
        selectedIndex = -1;


        this.setX(x);

        this.setTop(y);

        this.options = options;

        this.alignment = 1;


        this.focusable = true;

        this.paddingX = 2;

        this.maxWidth = getContentWidth() - 2;

        this.numeric = numeric;


        if (this.numeric) {
            // Numeric mode also loads two image pairs for the ×10 box, one per multiplyMode state,
            // each with the colour column used to stretch it.
            leftCap = Draw.loadImage(14);
            rightCap = Draw.loadImage(15);

            this.multiplierWidth = Draw.stringWidth(this.multiplierText, 3);
            this.multiplierGap = this.multiplierWidth / 6;

            plainIcon = Draw.loadImage(1);
            plainIconAlt = Draw.loadImage(3);
            plainColumn = getEdgeColors(plainIcon);

            multiplyIcon = Draw.loadImage(0);
            multiplyIconAlt = Draw.loadImage(2);
            multiplyColumn = getEdgeColors(multiplyIcon);
        } else {
            leftCap = Draw.loadImage(22);
            rightCap = Draw.loadImage(27);
        }

        // Both modes sample the left cap's rightmost column so paintIcons can stretch the caps
        // across the width.
        capColumn = getEdgeColors(leftCap);
    }

    public void setKey(String key) {
        super.setKey(key);
        // Keys starting with "ls_clr" replace any options with FormController.colorNames. This
        // also flags the list as a colour list, so the font size tracks the selected entry.
        if (this.key.startsWith("ls_clr")) {
            this.colorList = true;
            this.clearOptions();
            for (int i = 0; i < FormController.colorNames.length; i++) {
                this.addOption(FormController.colorNames[i]);
            }

        }
    }

    public void refresh() {
        Draw.repaint();
    }

    public void reset() {
        this.setSelectedIndex((byte) 0);
        this.refresh();
    }

    /**
     * The height is always the left cap's height. Because this overrides updateHeight, setFontSize
     * resets the height to that value too.
     */
    public void updateHeight() {
        super.setContentHeight(leftCap.getHeight());
    }

    public void paint(Graphics g) {
        int tx = getX(), ty = getY();
        // Example layout with width 201, multiplierWidth 60, gap 10 and 8-pixel caps: the caps
        // span 130 pixels, the text area starts at tx + 8 and is 114 wide, and the ×10 box starts
        // at tx + 140.
        int tw = getContentWidth() - 1;
        if (numeric) {
            tw -= multiplierWidth + multiplierGap;
        }
        paintIcons(g, tx, ty, tw, leftCap, rightCap, capColumn);
        tw -= rightCap.getWidth();
        String text;
        if (numeric) {
            tx += leftCap.getWidth();
            tw -= leftCap.getWidth();
            text = "" + value;
        } else {
            // In list mode tx is not moved past the left cap, so the text area begins at the cap's
            // left edge.
            text = getSelectedText();
        }
        int font = getFontSize();
        // The subtraction happens before the shift, so a 30-pixel item with a 20-pixel font puts
        // the text 5 pixels below ty.
        final int textY = ty + (getContentHeight() - Draw.fontHeight(font) >> 1);
        Draw.setClip(g, tx, ty, tw - 1, getContentHeight());
        int textW = Draw.stringWidth(text, font);
        // Text that does not fit in tw - 2 is drawn from the left edge whatever the alignment.
        if (this.alignment == 0 || textW >= tw - 2) {
            Draw.drawText(g, text, tx + 1, textY, 0, font);
        } else if (this.alignment == 2) {
            Draw.drawText(g, text, tx + tw - 1, textY,
                    2, font);
        } else if (this.alignment == 1) {
            // The shift happens last, giving tx + tw / 2; for example, tx 10 and tw 100 give 60.
            Draw.drawText(g, text, (tx << 1) + tw >> 1, textY,
                    Graphics.HCENTER,
                    font);
        }

        if (numeric) {
            tx += tw + rightCap.getWidth() + multiplierGap;
            Draw.setClip(g, tx, ty, multiplierWidth, getContentHeight());
            if (this.multiplyMode) {
                paintIcons(g, tx, ty, multiplierWidth, multiplyIcon,
                        multiplyIconAlt, multiplyColumn);
            } else {
                paintIcons(g, tx, ty, multiplierWidth, plainIcon,
                        plainIconAlt, plainColumn);
            }

            // The label is centred over the box by the same formula, in font 3 to match
            // multiplierWidth.
            Draw.drawText(g, multiplierText, (tx << 1) + multiplierWidth >> 1,
                    textY, Graphics.HCENTER, 3);
        }
    }

    /**
     * Numeric mode: FIRE toggles ×10, LEFT increments, RIGHT decrements. Otherwise, FIRE opens
     * the option list.
     */
    public boolean handleKey(int action, int keyCode) {
        if (numeric) {
            if (action == Canvas.FIRE) {
                toggleMultiplier();
                return true;
            } else if (action == Canvas.LEFT) {
                increment();
                return true;
            } else if (action == Canvas.RIGHT) {
                decrement();
                return true;
            }
        } else if (action == Canvas.FIRE) {
            openList((byte) 1, null);
            return true;
        }
        return super.handleKey(action, keyCode);
    }

    public byte getSelectedIndex() {
        return selectedIndex;
    }

    public void setSelectedIndex(byte index) {
        byte prevIndex = selectedIndex;
        // An empty option list forces the index to -1.
        if (options.isEmpty()) selectedIndex = -1;
        else if (index < 0 && index >= options.size()) selectedIndex = 0;
        else selectedIndex = index;
        // applySelection runs only when the stored index changes, so picking the already selected
        // row has no side effects.
        if (prevIndex != selectedIndex) applySelection();
    }

    private void applySelection() {
        if (this.canvas != null) {

            FormController form = (FormController) canvas;

            // Each case acts only when both the form's action and this item's key match. Any other
            // combination changes nothing except the colour-list font below.
            switch (form.getAction()) {

                case 7:
                    if (this.key.compareTo("lst_tp") == 0) {
                        FormController.syncChecked(form);
                        // The chosen row becomes tariffIndex after syncChecked runs and before the
                        // level items are rebuilt.
                        FormController.tariffIndex = this.selectedIndex;
                        form.rebuildLevelItems();
                    }
                    break;
                case 70:
                    if (this.key.compareTo("lst_i") == 0) {

                        if (this.selectedIndex >= 0) {

                            int previousId = FormController.currentInstrumentId;
                            // The chosen row is mapped through optionInstruments, the list saveSelection
                            // built, into instrumentIds. The price is shown again only when the
                            // instrument differs from the current one.
                            FormController.currentInstrumentId = FormController.instrumentIds[FormController.optionInstruments[this.selectedIndex]];
                            if (previousId != FormController.currentInstrumentId)
                                FormController.showPrice(FormController.optionInstruments[this.selectedIndex], form);

                        }

                    }

                    break;
                // Action 8 has no statements and falls through, so actions 8 and 9 share the
                // instrument handling.
                case 8:

                case 9:
                    if (this.key.compareTo("lst_o_instr") == 0) {

                        if (this.selectedIndex >= 0) {
                            int previousId = FormController.currentInstrumentId;

                            FormController.currentInstrumentId = FormController.instrumentIds[FormController.optionInstruments[this.selectedIndex]];

                            if (previousId != FormController.currentInstrumentId) {
                                // A new instrument resets the session, requests its code,
                                // subscribes to it and then shows the order form, in that order.
                                FormController.resetSessionState(true);
                                FormController.sendRequestForCode(FormController.currentInstrumentId);
                                FormController.sendInstrumentSubscription(FormController.currentInstrumentId);
                                FormController.showOrderForm(form);
                            }
                        }

                    }

                    break;
                case 26:
                    if (this.key.compareTo("ls_me") == 0) {
                        // The chosen row becomes paymentIndex before buildList rebuilds the form
                        // from it.
                        FormController.paymentIndex = this.selectedIndex;
                        FormController.buildList(form);
                    }

                    break;

                case 4:
                    if (this.key.compareTo("ls_sp_rasch") == 0) {
                        if (this.selectedIndex >= 0) {
                            // Each row passes comma-separated key lists to setHidden with true or
                            // false. Rows 1 to 3 also relabel "l_n_k", and row 4 passes false for
                            // every listed key.
                            switch (this.selectedIndex) {
                                case 0:
                                    FormController.setHidden(form, "l_n_k,ls_wm_type,e_r_wm", false);
                                    FormController.setHidden(form, "l_r_bank,e_r_bank,l_r_bik,e_r_bik,l_r_inn,e_r_inn,l_r_schet,e_r_schet,l_r_kor,e_r_kor,l_r_rec,e_r_rec", true);
                                    break;
                                case 1:
                                    FormController.setItemText(form, "l_n_k", "Номер кошелька WebMoney:");
                                    FormController.setHidden(form, "l_n_k,ls_wm_type,e_r_wm", true);
                                    FormController.setHidden(form, "l_r_bank,e_r_bank,l_r_bik,e_r_bik,l_r_inn,e_r_inn,l_r_schet,e_r_schet,l_r_kor,e_r_kor,l_r_rec,e_r_rec", false);
                                    break;
                                case 2:
                                    FormController.setItemText(form, "l_n_k", "Номер кошелька Яндекс.Деньги:");
                                    FormController.setHidden(form, "l_n_k,e_r_wm", true);
                                    FormController.setHidden(form, "ls_wm_type,l_r_bank,e_r_bank,l_r_bik,e_r_bik,l_r_inn,e_r_inn,l_r_schet,e_r_schet,l_r_kor,e_r_kor,l_r_rec,e_r_rec", false);
                                    break;
                                case 3:
                                    FormController.setItemText(form, "l_n_k", "Номер \"Моб-го кошелька\" QIWI:");
                                    FormController.setHidden(form, "l_n_k,e_r_wm", true);
                                    FormController.setHidden(form, "ls_wm_type,l_r_bank,e_r_bank,l_r_bik,e_r_bik,l_r_inn,e_r_inn,l_r_schet,e_r_schet,l_r_kor,e_r_kor,l_r_rec,e_r_rec", false);
                                    break;
                                case 4:
                                    FormController.setHidden(form, "l_n_k,ls_wm_type,e_r_wm,l_r_bank,e_r_bank,l_r_bik,e_r_bik,l_r_inn,e_r_inn,l_r_schet,e_r_schet,l_r_kor,e_r_kor,l_r_rec,e_r_rec", false);
                                    break;
                            }
                        }
                    }
                    break;

            }
        }

        if (colorList && selectedIndex >= 0
                && selectedIndex < FormController.colorValues.length) {
            // The font value packs the colour entry above the low byte: defaultItemFontSize 2 and
            // colour value 3 give 2 + 768 + 128 = 898. The selected size gets the same value so
            // the colour stays while the item is focused.
            this.setFontSize(FormController.defaultItemFontSize + (FormController.colorValues[this.selectedIndex] << 8) + 0x80);

            this.selectedFontSize = FormController.defaultItemFontSize + (FormController.colorValues[this.selectedIndex] << 8) + 0x80;
        }
    }

    public String getSelectedText() {
        if (numeric) {
            return "" + value;
        } else {
            if (selectedIndex >= 0 && selectedIndex < options.size()) {
                return (String) options.elementAt(selectedIndex);
            } else {
                return "";
            }
        }
    }

    public void addOption(String text) {
        options.addElement(text);
    }

    public void openList(byte id, String headerText) {
        // If buildPage returns null, nothing opens and lastOpened keeps its previous value.
        FormController list = FormController.buildPage(id);
        if (list == null) return;
        int top = 0;
        list.offsetX = this.getX();
        list.offsetY = this.getY()
                + this.getContentHeight();

        list.width = this.getContentWidth() - 2;
        int rowHeight = 1;
        for (int i = 0; i < options.size(); i++) {
            // Rows are stacked, each starting where the previous row's top plus height ended.
            // Their negative background and border values are image indices.
            TextItem item = new TextItem((String) options.elementAt(i),
                    0, top);

            item.focusable = true;

            item.bgColor = -23;
            item.selectedBgColor = -25;
            item.borderColor = -24;
            item.selectedBorderColor = -26;

            item.setTextOffsetX(5);
            item.key = "l_select_" + (i + 1);

            if (this.colorList) {
                // Each row gets the same packed font value that applySelection uses, taken by row
                // index, so colorValues needs an entry for every option.
                item.setFontSize(FormController.defaultItemFontSize
                        + (FormController.colorValues[i] << 8) + 0x80);

                item.selectedFontSize = item.getFontSize();
            } else {
                item.setFontSize(FormController.defaultItemFontSize);
                item.selectedFontSize = FormController.defaultItemSelectedFontSize;
            }

            list.addWidget(item, (byte) 1);

            item.setContentWidth(list.getWidth() - 1);

            // rowHeight keeps the last row's height, or 1 with no options, and is used below to
            // cut the list to whole rows.
            top = item.top + item.getContentHeight();
            rowHeight = item.getContentHeight();
        }
        if (headerText != null) {
            list.header = TextItem.create(headerText);
            list.header.text = headerText;
        }
        int listHeight = top + ((list.header != null) ? list.header.getContentHeight() : 0);

        // This is the space from the list's top to the bottom of the 240-pixel screen, minus the
        // soft key bar and 3 pixels, rounded down to whole rows. For example, offsetY 100, a
        // 20-pixel bar and 25-pixel rows give 117, then 100, so four rows show.
        int screenFormHeight = 240 - list.offsetY - (list.softKeyBar != null ? list.softKeyBar.getContentHeight() : 0) - 3;
        screenFormHeight = rowHeight * (screenFormHeight / rowHeight);
        list.height = (listHeight > screenFormHeight) ? screenFormHeight : listHeight;

        list.setSelectedIndex(this.selectedIndex);

        Draw.pushScreen(list, true);

        lastOpened = this;
    }

    public static void handleCommand(FormController list) {
        if (lastOpened == null) return;
        // An out-of-range selection, including -1, skips the update and only goes back.
        if (list.selectedIndex >= 0
                && list.selectedIndex < lastOpened.options.size()) {
            lastOpened.setSelectedIndex((byte) list.selectedIndex);
            if (list.getAction() == 72) {
                // For action 72 the chosen row also opens screen 30 plus its indicator code, so
                // code 1 opens 31. It returns without going back.
                FormController.openScreen((byte) (31 + FormController.indicatorCodes[list.selectedIndex] - 1));
                return;
            }
        }
        Draw.goBack(true);
    }

    public void clearOptions() {
        options.removeAllElements();
    }

    private void toggleMultiplier() {
        multiplyMode = !multiplyMode;
        // Entering ×10 mode multiplies value by ten only when it equals step, so 5 with step 5
        // becomes 50, capped at maxValue. Leaving the mode never divides.
        if (multiplyMode && value == step) {
            value *= 10;
            if (value > maxValue) {
                value = maxValue;
            }
        }
        Draw.repaint();
    }

    private void increment() {
        int oldValue = value;
        value += step * (multiplyMode ? 10 : 1);
        // If the addition overflows Integer.MAX_VALUE, the sum wraps below the old value, so the
        // old value is kept.
        if (value < oldValue) {
            value = oldValue;
        }
        if (value > maxValue) {
            value = maxValue;
        }
        Draw.repaint();
    }

    private void decrement() {
        value -= step * (multiplyMode ? 10 : 1);
        // The value never drops below step, and the cap also pulls down a value above maxValue.
        if (value < step) {
            value = step;
        }
        if (value > maxValue) {
            value = maxValue;
        }
        Draw.repaint();
    }

    public boolean onPointerPressed(int tx, int ty) {
        // Every tap is consumed. For example, with width 200, multiplierWidth 60 and gap 10, tx
        // above 135 toggles, below 65 increments, and in between decrements.
        if (numeric) {
            // The right part, past the middle of the gap, toggles ×10. Taps left of (width -
            // multiplierWidth - gap) / 2 increment, and the rest decrement.
            if (tx > getContentWidth() - multiplierWidth - (multiplierGap >> 1)) {
                toggleMultiplier();
            } else if (tx < getContentWidth() - multiplierWidth - multiplierGap >> 1) {
                increment();
            } else {
                decrement();
            }
        } else {
            openList((byte) 1, null);
        }
        return true;
    }


}
