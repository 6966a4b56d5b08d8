import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Text row of a form: paints single- or multi-line text with optional icon, bullet dot, link
 * underline and a row of action buttons, and turns keys and taps into links, dialling, view
 * changes or menu commands.
 */
public class TextItem extends CanvasItem {
    public boolean multiLine = false;
    public boolean enabled2 = true;
    public Vector lines = new Vector();
    public boolean urlLink = false;
    public boolean phoneLink = false;
    public boolean showIcon = false;
    public boolean hasActions = false;
    private int toggleLeft = 0;
    private int toggleRight = 0;
    public int actionMask = 0;
    /**
     * Width in pixels of one action-button slot; both the painted button positions and the
     * tap-to-command mapping divide by this value.
     */
    private final int eventWidth = 72;
    public String text;
    public int iconId;
    public int dotColor;
    public int lineHeight;
    public Vector words;
    public short targetId;

    public boolean isMultiLine() {
        return multiLine;
    }

    public void setIconName(String iconName) {
        this.iconId = Draw.imageIndex(iconName);
    }

    public TextItem(String text, int x, int y) {
        this(text, x, y, (byte) 0);
    }

    /**
     * The alignment is stored after setText and updateHeight, so neither of those calls sees the
     * new alignment.
     */
    public TextItem(String text, int x, int y, byte alignment) {
        this.iconId = -1;
        this.dotColor = -1;
        this.words = new Vector();
        this.targetId = 0;
        setX(x);
        setTop(y);
        setText(text);
        updateHeight();
        this.alignment = alignment;
    }

    /**
     * Width is the widest label plus this item's own text, capped so the item ends 3 pixels before
     * the canvas edge.
     */
    public void onResize(int widestItem) {
        int width = widestItem + Draw.stringWidth(this.text, getFontSize());
        if (width > canvas.getWidth() - this.x - 3) {
            width = canvas.getWidth() - this.x - 3;
        }
        setContentWidth(width);
    }

    /**
     * Strips every "<->" marker and every space from the text before handing it to the platform;
     * any exception is reported as false so callers fall through to the next handler.
     */
    public static boolean openLink(String url) {
        try {
            Draw.getMidlet().platformRequest(FormController.replaceFirst(FormController.replaceFirst(url, "<->", ""), " ", ""));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Keeps only digits and '+', so a formatted number such as "+7 (123) 45-67" dials as "+712345
     * 67" without spaces. With no digits nothing is requested, yet true is still returned.
     */
    private boolean dialPhone() {
        try {
            StringBuffer buf = new StringBuffer();
            for (int i = 0; i < this.text.length(); i++) {
                if ((this.text.charAt(i) >= '0' && this.text.charAt(i) <= '9') || this.text.charAt(i) == '+') {
                    buf.append(this.text.charAt(i));
                }
            }
            if (buf.length() > 0) {
                Draw.getMidlet().platformRequest("tel:" + buf);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public boolean handleKey(int action, int keyCode) {
        // Key 8 is the select key here: a navigation target wins over a URL, which wins over a
        // phone number.
        if (action == 8) {
            if (targetId > 0) {
                FormController.dispatchCommand(this.targetId, (FormController) this.canvas, 0, 0);
                return true;
            }
            if (urlLink && openLink(this.text)) {
                return true;
            }
            if (this.phoneLink && dialPhone()) {
                return true;
            }
        }

        return super.handleKey(action, keyCode);
    }

    public void paint(Graphics g) {
        int ax = getX();
        int ay = getY();
        
        paintIfVisible(g);
        // The "l_txtsnd" item gets a white text box with a framed bottom edge, but only when it
        // wraps to more than one line.
        if (this.key.compareTo("l_txtsnd") == 0 && this.lines != null && this.lines.size() > 1) {
            Image image;
            image = Draw.loadImage(16);
            g.setColor(16777215);
            g.fillRect(ax + 1, ay + 2 + (leftIcon.getHeight() >> 1), getContentWidth() - 2, (getContentHeight() - (leftIcon.getHeight() >> 1)) - image.getHeight() - 2);
            int[] rgb = getEdgeColors(image);
            paintIcons(g, ax, ay + getContentHeight() - image.getHeight(), getContentWidth(), image, Draw.loadImage(17), rgb);
        }

        int paintedIcons = 0;
        int iconWidth = 0;
        if (hasActions && actionMask != 0) {
            int panelWidth = FormController.parseIntOr("35", 35);
            Image icon = Draw.loadImage(77);
            Image iconIt = Draw.loadImage(78);
            // All action buttons share one vertical offset, centred on the first panel image.
            int y = (getContentHeight() - icon.getHeight()) >> 1;
            // action buttons are laid out from the right, one slot per set bit
            int slot = 5;
            int[] rgb = getEdgeColors(icon);
            if ((actionMask & 1) != 0) {
                paintIcons(g, (eventWidth * slot) + ((eventWidth - panelWidth) >> 1), y, panelWidth, icon, iconIt, rgb);
                Image icon2 = Draw.loadImage(86);
                Draw.drawImage(g, icon2, ((eventWidth * slot) + ((eventWidth - icon2.getWidth()) >> 1)), (getContentHeight() - icon2.getHeight()) >> 1, 20);
                slot--;
            }
            if ((actionMask & 2) != 0) {
                paintIcons(g, (eventWidth * slot) + ((eventWidth - panelWidth) >> 1), y, panelWidth, icon, iconIt, rgb);
                Image icon3 = Draw.loadImage(92);
                Draw.drawImage(g, icon3, ((eventWidth * slot) + ((eventWidth - icon3.getWidth()) >> 1)), (getContentHeight() - icon3.getHeight()) >> 1, 20);
                slot--;
            }
            if ((actionMask & 4) != 0) {
                paintIcons(g, (eventWidth * slot) + ((eventWidth - panelWidth) >> 1), y, panelWidth, icon, iconIt, rgb);
                Image icon4 = Draw.loadImage(83);
                Draw.drawImage(g, icon4, ((eventWidth * slot) + ((eventWidth - icon4.getWidth()) >> 1)), (getContentHeight() - icon4.getHeight()) >> 1, 20);
                slot--;
            }
            if ((actionMask & 8) != 0) {
                paintIcons(g, (eventWidth * slot) + ((eventWidth - panelWidth) >> 1), y, panelWidth, icon, iconIt, rgb);
                Image icon5 = Draw.loadImage(94);
                Draw.drawImage(g, icon5, ((eventWidth * slot) + ((eventWidth - icon5.getWidth()) >> 1)), (getContentHeight() - icon5.getHeight()) >> 1, 20);
                slot--;
            }
            // Bits 16 and 128 share one button image; each takes its slot in bit order, as taps
            // count them.
            if ((actionMask & 16) != 0) {
                paintIcons(g, (eventWidth * slot) + ((eventWidth - panelWidth) >> 1), y, panelWidth, icon, iconIt, rgb);
                Image icon6 = Draw.loadImage(88);
                Draw.drawImage(g, icon6, ((eventWidth * slot) + ((eventWidth - icon6.getWidth()) >> 1)), (getContentHeight() - icon6.getHeight()) >> 1, 20);
                slot--;
            }
            if ((actionMask & 32) != 0) {
                paintIcons(g, (eventWidth * slot) + ((eventWidth - panelWidth) >> 1), y, panelWidth, icon, iconIt, rgb);
                Image icon7 = Draw.loadImage(87);
                Draw.drawImage(g, icon7, ((eventWidth * slot) + ((eventWidth - icon7.getWidth()) >> 1)), (getContentHeight() - icon7.getHeight()) >> 1, 20);
                slot--;
            }
            if ((actionMask & 64) != 0) {
                paintIcons(g, (eventWidth * slot) + ((eventWidth - panelWidth) >> 1), y, panelWidth, icon, iconIt, rgb);
                Image icon8 = Draw.loadImage(93);
                Draw.drawImage(g, icon8, ((eventWidth * slot) + ((eventWidth - icon8.getWidth()) >> 1)), (getContentHeight() - icon8.getHeight()) >> 1, 20);
                slot--;
            }
            if ((actionMask & 128) != 0) {
                paintIcons(g, (eventWidth * slot) + ((eventWidth - panelWidth) >> 1), y, panelWidth, icon, iconIt, rgb);
                Image icon9 = Draw.loadImage(88);
                Draw.drawImage(g, icon9, ((eventWidth * slot) + ((eventWidth - icon9.getWidth()) >> 1)), (getContentHeight() - icon9.getHeight()) >> 1, 20);
                slot--;
            }
            // Total width taken by the buttons, for example 3 buttons give 72 * 3 = 216 pixels; it
            // is subtracted from the text clip and the centring below.
            paintedIcons = eventWidth * (5 - slot);

            boolean marketMode = ((FormController) this.canvas).getAction() == 8;
            boolean fixedMode = ((FormController) this.canvas).getAction() == 9;
            // Modes 8 and 9 draw a two-part toggle at the left; the active half uses the alternate
            // panel image.
            if (marketMode || fixedMode) {
                Image modeEdge = Draw.loadImage(76);
                String mode1 = "Рыночная";
                String mode2 = "Заданная";
                int fontSize = -124;
                int mWidth = Draw.stringWidth(mode1, fontSize);
                int mode2Width = Draw.stringWidth(mode2, fontSize);
                if (mode2Width > mWidth) {
                    mWidth = mode2Width;
                }
                // Both halves take the width of the wider label plus 4 pixels so the two segments
                // match.
                int modeWidth = mWidth + 4;
                int labelY = (getContentHeight() - Draw.fontHeight(fontSize)) >> 1;
                Image paletteIt = icon;
                Image paletteIt2 = Draw.loadImage(84);
                Image palette2It = iconIt;
                Image palette2It2 = Draw.loadImage(85);
                int[] rgb2 = rgb;
                int[] rgbP = getEdgeColors(paletteIt2);
                if (marketMode) {
                    paintIcons(g, 3, y, modeWidth, paletteIt2, modeEdge, rgbP);
                } else {
                    paintIcons(g, 3, y, modeWidth, paletteIt, modeEdge, rgb2);
                }
                Draw.drawText(g, mode1, 5, labelY, 0, fontSize);
                if (marketMode) {
                    paintIcons(g, 3 + modeWidth, y, modeWidth, null, palette2It, rgb2);
                } else {
                    paintIcons(g, 3 + modeWidth, y, modeWidth, null, palette2It2, rgbP);
                }
                Draw.drawText(g, mode2, 5 + modeWidth, labelY, 0, fontSize);
                // The toggle pair plus its 3-pixel left margin pushes the text start and is
                // counted in iconWidth.
                int modesWidth = (modeWidth << 1) + 3;
                ax += modesWidth;
                iconWidth += modesWidth;
                // The tap range stored here is the inactive half, so tapping it switches modes in
                // onPointerPressed.
                if (marketMode) {
                    this.toggleLeft = modeWidth + 3;
                } else {
                    this.toggleLeft = 3;
                }
                this.toggleRight = this.toggleLeft + modeWidth;
            }
        }
        if (this.iconId >= 0) {
            Image itemIcon = Draw.loadImage(this.iconId);
            if (itemIcon != null) {
                int iconMargin = (getContentHeight() - itemIcon.getHeight()) >> 1;
                // Clip to the item bounds before drawing the icon so it cannot spill outside the
                // row.
                Draw.setClip(g, getX(), getY(), getContentWidth() + 1, getContentHeight() + 1, false);
                int width = iconMargin + itemIcon.getWidth();
                Draw.drawImage(g, itemIcon, ax + iconMargin, ay + iconMargin, 20);
                ax += width;
                iconWidth += width;
            }
        }
        // With actions allowed but none active, a marker string precedes the text when showIcon is
        // set.
        if (this.hasActions && this.actionMask == 0 && this.showIcon) {
            Draw.drawText(g, Draw.markText, ax + 0, ay + 0, 0, 2);
            int width2 = Draw.stringWidth(Draw.markText, 2);
            ax += width2;
            iconWidth += width2;
        }
        if (this.dotColor >= 0) {
            g.setColor(this.dotColor);
            // Replaces, rather than adds to, iconWidth: the dot is half the font height across.
            iconWidth = Draw.fontHeight(getFontSize()) / 2;
            Draw.fillArc(g, ax + 1, ay + (getContentHeight() - iconWidth) / 2, iconWidth, iconWidth, 0, 360);
            ax += iconWidth + 2;
        }
        int contentHeight = getContentHeight();
        int visibleHeight = contentHeight;
        int clipTop = ay + 0;
        if (this.canvas != null) {
            // Text is clipped to what lies above the bottom of the visible canvas, taking the
            // scroll offset into account.
            visibleHeight = (((FormController) this.canvas).offsetY + this.canvas.getHeight()) - clipTop;
        }
        Draw.setClip(g, ax + 0, clipTop, (getContentWidth() - iconWidth) - paintedIcons, contentHeight > visibleHeight ? visibleHeight : contentHeight, false);
        applyTextColor(g);
        if (this.multiLine) {
            int itemHeight2 = 0;
            // itemHeight 8 centres the block of lines vertically, 16 aligns it to the bottom;
            // anything else keeps it at the top. A negative offset from overflowing text is
            // clamped to 0.
            if (this.itemHeight == 8) {
                itemHeight2 = (((getContentHeight() - 1) - (this.lineHeight * this.lines.size())) >> 1);
            } else if (this.itemHeight == 16) {
                itemHeight2 = (getContentHeight() - 1) - (this.lineHeight * this.lines.size());
            }
            if (itemHeight2 < 0) {
                itemHeight2 = 0;
            }
            for (int lineIndex = 0; lineIndex < this.lines.size(); lineIndex++) {
                int size = (this.lineHeight * lineIndex) + itemHeight2 + ay + 0;
                // Stop at the first line below the visible area; later lines are lower still.
                if (size > clipTop + visibleHeight) {
                    break;
                }
                // Lines hidden under the header at the current scroll position are skipped but
                // still take up their place.
                if (size + this.lineHeight > ((FormController) this.canvas).offsetY + ((FormController) this.canvas).bufferWidth) {
                    if (this.alignment == 1) {
                        Draw.drawText(g, this.lines.elementAt(lineIndex).toString(), ax + 1 + (getContentWidth() >> 1), size, 1, getFontSize());
                    } else {
                        Draw.drawText(g, this.lines.elementAt(lineIndex).toString(), ax + this.mode + 0, size, 0, getFontSize());
                    }
                    if (this.urlLink || this.phoneLink) {
                        g.setColor(255);
                        // Underline sits on the last pixel row of the font; every line but the
                        // last is moved down one pixel.
                        Draw.drawLine(g, ax + this.mode + 0, size + (lineIndex == this.lines.size() - 1 ? 0 : 1) + Draw.fontHeight(getFontSize()) - 1, ax + this.mode + Draw.stringWidth(this.lines.elementAt(lineIndex).toString(), getFontSize()) + 0, size + (lineIndex == this.lines.size() - 1 ? 0 : 1) + Draw.fontHeight(getFontSize()) - 1);
                    }
                }
            }
        } else {
            int fontSize3 = getFontSize();
            int textY = ay + this.layoutFlag;
            if (this.itemHeight == 8) {
                textY += (getContentHeight() - Draw.fontHeight(fontSize3)) >> 1;
            } else if (this.itemHeight == 16) {
                textY += getContentHeight() - Draw.fontHeight(fontSize3);
            }
            if (this.alignment == 0) {
                Draw.drawText(g, this.text, ax + this.mode + 0, textY, 0, fontSize3);
                if (this.urlLink || this.phoneLink) {
                    g.setColor(255);
                    Draw.drawLine(g, ax + this.mode + 0, textY + Draw.fontHeight(fontSize3) - 1, ax + Draw.stringWidth(this.text, fontSize3) + this.mode + 0, textY + Draw.fontHeight(fontSize3) - 1);
                }
            } else if (Draw.stringWidth(this.text, fontSize3) + paintedIcons > getContentWidth() - iconWidth) {
                Draw.drawText(g, this.text, ax + this.mode + 0, textY, 0, fontSize3);
            } else if (this.alignment == 2) {
                Draw.drawText(g, this.text, ax + (getContentWidth() - iconWidth) - paintedIcons, textY, 2, fontSize3);
            } else if (this.alignment == 1) {
                Draw.drawText(g, this.text, ax + ((getContentWidth() - iconWidth) - paintedIcons >> 1), textY, 1, fontSize3);
            }
        }
        // Market price rows draw the price centred over the row, preferring the
        // instrument-specific price when invFound is set; zero or negative prices are not drawn.
        if (key.compareTo("l_pr_market") == 0) {
	        double currentMarketPrice = FormController.invFound ? FormController.invMarketPrice : FormController.bidPrice;
	        if (currentMarketPrice > 0) {
	            int zy = ay + 3 + ((getContentHeight() - Draw.fontHeight(5)) >> 1);
	            Draw.drawText(g, FormController.formatPadded(currentMarketPrice, FormController.findInstrumentIndex(FormController.currentIndex)),
	                    ax + (getContentWidth() >> 1), zy,
	                    Graphics.HCENTER, 5);
	        }

        } else if (key.compareTo("l_pok_market") == 0) {
	        double currentZalogPrice = FormController.invFound ? FormController.invZalogPrice : FormController.askPrice;

	        if (currentZalogPrice > 0) {
	            int zy = ay + 3 + ((getContentHeight() - Draw.fontHeight(5)) >> 1);
	            Draw.drawText(g, FormController.formatPadded(currentZalogPrice, FormController.findInstrumentIndex(FormController.currentIndex)),
	                    ax + (getContentWidth() >> 1), zy,
	                    Graphics.HCENTER, 5);
	        }
        }

    }

    public String getText() {
        return this.text;
    }

    public void setText(String aText) {
        this.text = aText;
    }

    /**
     * Centred item with a fixed background and black text; the key is used as the initial text.
     */
    public static TextItem create(String aKey) {
        TextItem item = new TextItem(aKey, 0, 0, (byte) 1);
        item.bgColor = 4230344;
        item.textColor = 0;
        return item;
    }

    public void setMultiLine(boolean multi) {
        layoutLines(multi, true, 0);
    }

    /**
     * allowSpace carries across lines, so a line ending in a space drops leading spaces of the
     * next line.
     */
    public void collapseSpaces() {
	    // Collapse multiple spaces (but keep single)
        boolean allowSpace = false;
	    for (int i = 0; i < this.lines.size(); i++) {
	    	String aLine = (String)lines.elementAt(i); 
            String counter = "";
            for (int j = 0; j < aLine.length(); j++) {
                char aLetter = aLine.charAt(j);
                if (aLetter != ' ' || !allowSpace) {
                    counter += aLetter;
                }
                allowSpace = aLetter == ' ';
            }
            this.lines.setElementAt(counter, i);
        }
    }

    /**
     * Rebuilds lines from text only when multi is true; with multi false only the flag changes.
     * Height, when positive, caps the number of lines.
     */
    public void layoutLines(boolean multi, boolean indent, int Height) {

        this.multiLine = multi;
        if (multi) {
            this.lines.removeAllElements();
            this.words.removeAllElements();

            // calculate line height
            this.lineHeight = Draw.fontHeight(getFontSize());

            // try to separate text into vector-container of words
            String dText = this.text;
            // Empty text gives a one-pixel-high item with no lines.
            if (dText.length() < 1) {
                super.setContentHeight(1);
                super.updateHeight();
                return;
            }

            // split text at spaces
            int start = 0;
            int end;
            for (; (end = dText.indexOf(" ", start)) != -1;) {
                addWords(dText.substring(start, end));
                start = end + 1;
            }
            addWords(dText.substring(start));
            for (int i = 0; i < this.words.size(); i++) {
            }
            if (this.words.size() < 1) {
                super.setContentHeight(1);
                super.updateHeight();
                return;
            }

            // got an array of words ... let's organize lines
            int spaceSize = Draw.stringWidth(" ", getFontSize());
            int index_start = 0;
            String line2 = "";
            int lineSize2 = 0;

            // A leading "<->" on a paragraph suppresses the five-space indent and is removed;
            // otherwise the indent is added when requested.
            if (this.words.elementAt(0).toString().startsWith("<->")) {
                this.words.setElementAt(this.words.elementAt(0).toString().substring(3), 0);
            } else {
                this.words.setElementAt((indent ? "     " : "") + this.words.elementAt(0).toString(), 0);
            }

            for (int i = 0; i < this.words.size(); i++) {
                boolean canAdd = false;
                boolean words_ended = i == this.words.size() - 1;

                // "<br>" ends the current line at once and starts a new paragraph, with the same
                // indent rule applied to the word after it.
                if (this.words.elementAt(i).toString().equals("<br>")) {
                    for (int j = index_start; j < i; j++) {
                        line2 = line2 + this.words.elementAt(j).toString() + " ";
                    }
                    this.lines.addElement(line2);

                    if (!words_ended) {
                        if (this.words.elementAt(i + 1).toString().startsWith("<->")) {
                            this.words.setElementAt(this.words.elementAt(i + 1).toString().substring(3), i + 1);
                        } else {
                            this.words.setElementAt((indent ? "     " : "") + this.words.elementAt(i + 1).toString(), i + 1);
                        }
                    }
                    lineSize2 = 0;
                    line2 = "";
                    index_start = i + 1;
                } else {
                    int newSize = Draw.stringWidth(this.words.elementAt(i).toString(), getFontSize());
                    // A word that does not fit starts a new line, but never as the first word on a
                    // line, so an over-long word gets a line of its own.
                    if (lineSize2 + spaceSize + newSize >= getContentWidth() && lineSize2 != 0) {
                        canAdd = true;
                    } else if (lineSize2 == 0) {
                        lineSize2 += newSize;
                    } else {
                        lineSize2 += spaceSize + newSize;
                    }

                    if (canAdd) {
                        // Only lines more than half full and holding more than one word are
                        // justified; shorter ones keep single spaces.
                        if (lineSize2 > (getContentWidth() - 3) / 2 && i - index_start != 1) {
                            // justify: spread the free width over the gaps between words
                            int totalFree = ((getContentWidth() - 3) - lineSize2) / spaceSize;
                            int spaces = i - index_start - 1;
                            int forSpace = totalFree / spaces;
                            // Leftover spaces after even sharing go one each to the leftmost gaps;
                            // forSpace++ adds the normal single separator.
                            int residual = totalFree - (forSpace * spaces);
                            forSpace++;
                            for (int j = index_start; j < i; j++) {
                                line2 += this.words.elementAt(j).toString();
                                if (j == i - 1) break;
                                for (int k = 0; k < forSpace; k++) {
                                    line2 += " ";
                                }
                                if (residual != 0) {
                                    line2 += " ";
                                    residual--;
                                }
                            }
                        } else {
                            for (int j = index_start; j < i; j++) {
                                line2 = line2 + this.words.elementAt(j).toString() + " ";
                            }
                        }
                        this.lines.addElement(line2);
                        // The word that did not fit becomes the first word of the next line.
                        lineSize2 = Draw.stringWidth(this.words.elementAt(i).toString(), getFontSize());
                        line2 = "";
                        index_start = i;
                        if (words_ended) {
                            canAdd = false;
                        }
                    }

                    if (words_ended && !canAdd) {
                        for (int j = index_start; j <= i; j++) {
                            line2 = line2 + this.words.elementAt(j).toString() + " ";
                        }
                        this.lines.addElement(line2);
                    }
                }
            }

            // When the lines exceed the height limit, keep (Height - 2) / lineHeight lines, but at
            // least one, and replace the last four characters of the last one with " ...".
            if (Height > 0 && Height < (this.lines.size() * this.lineHeight) + 2 && this.lines.size() > 1) {
                int h = Math.max(1, (Height - 2) / this.lineHeight);
                this.lines.setSize(h);
                String last_line = this.lines.elementAt(this.lines.size() - 1).toString();
                if (last_line.length() > 4) {
                    last_line = last_line.substring(0, last_line.length() - 4) + " ...";
                }
                this.lines.setElementAt(last_line, this.lines.size() - 1);
            }

            // Content height only grows here, to the lines plus a 2-pixel margin; it is never
            // shrunk.
            if (getContentHeight() < (this.lines.size() * this.lineHeight) + 2) {
                setContentHeight((this.lines.size() * this.lineHeight) + 2);
            }

        }
    }

    /**
     * addWords. Puts words in text to String-Vector
     */
    public void addWords(String inputText) {
        int length = inputText.length();

        if (length == 0) return;

        if (inputText.equals("<br>")) {
            this.words.addElement(inputText);
        } else {

            // Splits at each "<br>" so it becomes a word of its own; the loop restarts at 0
            // because inputText is cut down each time.
            for (int i = 0, j; (j = inputText.indexOf("<br>", i)) != -1;) {
                if (inputText.substring(i, j).length() != 0) {
                    this.words.addElement(inputText.substring(i, j));
                    inputText = inputText.substring(j);
                } else {
                    this.words.addElement(inputText.substring(i, j + 4));
                    inputText = inputText.substring(j + 4);
                }
                i = 0;
            }

            this.words.addElement(inputText);
        }
    }

    public void refresh() {
        super.updateHeight();
    }

    /**
     * For multi-line text the height is raised to fit all lines before the final base update.
     */
    public void updateHeight() {
        if (this.multiLine) {
            super.updateHeight();
            if (getContentHeight() < (this.lines.size() * this.lineHeight) + 2) {
                setContentHeight((this.lines.size() * this.lineHeight) + 2);
            }
        }
        super.updateHeight();
    }

    /**
     * Returns the 1-based bit position of the index-th set bit of bitMapa, or 0 if there is none.
     */
    public static int bitIndex(int index, int bitMapa) {
        int index2 = 1; 
        while (bitMapa != 0) {
            if ((bitMapa & 1) != 0) {
                index--;
            }
            if (index == 0) {
                return index2;
            }
            bitMapa >>= 1;
            index2++;
        }
        return 0;
    }

    public boolean handleCommand(int action, int noFit) {
        // Action 0 is the mode toggle; other actions are a 1-based index into the set bits of
        // noFit, mapped to the bit position.
        if (action == 0) {
            return toggleMode();
        }
        switch (bitIndex(action, noFit)) {
            case 1:
                FormController.openScreen((byte) 16);
                return true;
            case 2:
                if (FormController.fontStyle == 6) {
                    FormController.openScreen((byte) 7);
                    return true;
                } else if (FormController.fontStyle == 8 || FormController.fontStyle == 9) {
                    FormController.openScreen((byte) 11);
                    return true;
                } else if (FormController.fontStyle == 29) {
                    FormController.openScreen((byte) 30);
                    return true;
                }
                return true;
            case 3:
                if (FormController.fontStyle == 6) {
                    byte typeIndex = FormController.findInstrumentIndex(FormController.currentIndex);
                    FormController.showConfirmDialog("Сделка,11,График,12", typeIndex >= 0 ? FormController.instrumentNames[(int) typeIndex] : "", (byte) 1);
                    return true;
                } else if (FormController.fontStyle == 29) {
                    if (FormController.indicatorCount >= 1) {
                        String menu = "";
                        // Adding is offered only below five items, clearing all only with more
                        // than one.
                        if (FormController.indicatorCount < 5) {
                            menu = menu + "Добавить,34";
                        }
                        if (FormController.indicatorCount > 1) {
                            if (menu.length() > 0) {
                                menu = menu + ",";
                            }
                            menu = menu + "Удалить все,78";
                        }
                        for (int i = 0; i < FormController.indicatorTypes.length; i++) {
                            int id = FormController.indicatorTypes[i];
                            if (id > 0 && id <= 36) {
                                if (menu.length() > 0) {
                                    menu = menu + ",";
                                }
                                // Each slot holding an id from 1 to 36 gets a menu entry whose
                                // command is 137 plus the slot index.
                                menu = menu + FormController.indicatorNames[FormController.indexOfCode(FormController.indicatorTypes[i])] + "," + (137 + i);
                            }
                        }
                        FormController.showConfirmDialog(menu, "", (byte) 4);
                        return true;
                    } else {
                        FormController.showAddIndicatorMenu();
                        return true;
                    }
                }
                return true;
            // Cases 4 to 8 do their work but return false, unlike cases 1 to 3.
            case 4:
                FormController.sendRoomEnter();
                break;
            case 5:
                FormController.sendRoomJoin();
                break;
            case 6:
                FormController.openScreen((byte) 70);
                break;
            case 7:
                FormController.openScreen((byte) 71);
                break;
            case 8:
                FormController.buildMenu();
                break;
        }
        return false;
    }

    private boolean toggleMode() {
        boolean isGood = ((FormController) this.canvas).getAction() == 8;
        if (isGood) {
            FormController.openScreen((byte) 9);
        } else {
            FormController.openScreen((byte) 8);
        }
        return true;
    }

    public boolean onPointerPressed(int x, int y) {
        if (hasActions && actionMask != 0 && x >= getX() && x <= getX() + getContentWidth() && y <= getY() + getContentHeight() && y >= getY()) {
            if (x > this.toggleLeft && x <= this.toggleRight) {
                return toggleMode();
            }
            // Slot index counted from the right edge, so the rightmost button is command 1,
            // matching the right-to-left painting order.
            return handleCommand((((getContentWidth() - getX()) - x) / eventWidth) + 1, actionMask);
        } else if (!hasActions) {
            if (this.urlLink && openLink(this.text)) {
                return true;
            }
            if (this.phoneLink && dialPhone()) {
                return true;
            }
            // Plain items without actions go to their target, passing the tap x and the item
            // width.
            FormController.dispatchCommand(this.targetId, (FormController) this.canvas, x, getContentWidth());
        }
        return false;
    }
}
