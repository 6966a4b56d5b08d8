/*
 * Shows a string on a form canvas, either on one line or wrapped into justified lines, with
 * optional action buttons, a market/fixed mode toggle, an icon, a mark, a coloured dot and link
 * underlining. setText stores the string, then setMultiLine or layoutLines splits it through
 * addWords into words and builds lines, and updateHeight grows the content height to fit them.
 * paint reads that state and FormController's statics, and records the toggle's tap range in
 * toggleLeft and toggleRight. onPointerPressed and handleKey route taps and the select key to
 * handleCommand, toggleMode, openLink or dialPhone. Toggle taps therefore work only after a paint
 * in market or fixed mode, since both bounds start at 0.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TextItem extends CanvasItem {
    /**
     * Chooses the wrapped painting path; it is set only through layoutLines, which rebuilds lines
     * only when it becomes true.
     */
    public boolean multiLine = false;
    public boolean indentParagraphs = true;
    /**
     * Wrapped lines built by layoutLines; unjustified lines keep a trailing space after each word.
     */
    public Vector lines = new Vector();
    /**
     * Link flags: paint underlines the text in blue, and a tap or select opens it as a URL or
     * dials the digits in it.
     */
    public boolean urlLink = false;
    public boolean phoneLink = false;
    public boolean showIcon = false;
    public boolean hasActions = false;
    /**
     * Pixel x range, set during paint, of the toggle half that is not selected; a tap inside it
     * calls toggleMode.
     */
    private int toggleLeft = 0;
    private int toggleRight = 0;
    /**
     * Each set bit from 1 to 128 paints one action button slot; with hasActions true and a mask of
     * 0, paint draws the mark text instead when showIcon is set.
     */
    public int actionMask = 0;
    /**
     * Width in pixels of one action button slot, used both to place buttons in paint and to map
     * tap x back to a slot.
     */
    private final int slotWidth = 72;
    public String text;
    /**
     * Image index for the leading icon; -1 means no icon.
     */
    public int iconId;
    /**
     * RGB colour of the leading dot; -1 means no dot.
     */
    public int dotColor;
    /**
     * Font height recorded by layoutLines and used for line spacing and height growth.
     */
    public int lineHeight;
    public Vector words;
    /**
     * A value above 0 makes the select key dispatch this id as a command instead of following a
     * link.
     */
    public short targetId;

    public boolean isMultiLine() {
        return multiLine;
    }

    public void setIconName(String iconName) {
        // paint draws the icon only when the resolved index is 0 or more and the image loads.
        this.iconId = Draw.imageIndex(iconName);
    }

    public TextItem(String text, int x, int y) {
        this(text, x, y, (byte) 0);
    }

    public TextItem(String text, int x, int y, byte alignment) {
        // updateHeight runs while multiLine is still false, so only the base height is set here.
        // In paint, alignment 0 draws from the left, 1 from the centre and 2 from the right edge.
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

    public void onResize(int widestItem) {
        // Width is the widest item plus this text's width, capped so the item ends 3 px before the
        // canvas edge, e.g. canvas 240 and x 10 cap it at 227.
        int width = widestItem + Draw.stringWidth(this.text, getFontSize());
        if (width > canvas.getWidth() - this.x - 3) {
            width = canvas.getWidth() - this.x - 3;
        }
        setContentWidth(width);
    }

    /**
     * Removes the "<->" marker and a space through replaceFirst before the platform request; any
     * exception returns false so callers fall through to the next action.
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
     * Keeps only digits and '+', e.g. "+7 (495) 123-45-67" becomes "tel:+74951234567". It returns
     * true even when no digit is found and nothing is requested, which stops the caller's
     * fallback.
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

    /**
     * Any other key, or a select that no link or target handles, goes to the superclass.
     */
    public boolean handleKey(int action, int keyCode) {
        // FIRE is the select key here: a navigation target wins over a URL, which wins over a
        // phone number.
        if (action == Canvas.FIRE) {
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

    /**
     * Decorations are drawn left to right. ax advances past each one, iconWidth collects their
     * widths, and actionsWidth holds the width of the right-hand button slots; these narrow the
     * text clip.
     */
    public void paint(Graphics g) {
        int ax = getX();
        int ay = getY();
        
        paintIfVisible(g);
        // Items keyed "l_txtsnd" with more than one line get a white box, starting half a leftIcon
        // height down, and a strip from images 16 and 17 along the bottom.
        if (this.key.compareTo("l_txtsnd") == 0 && this.lines != null && this.lines.size() > 1) {
            Image image;
            image = Draw.loadImage(16);
            g.setColor(16777215);
            g.fillRect(ax + 1, ay + 2 + (leftIcon.getHeight() >> 1), getContentWidth() - 2, (getContentHeight() - (leftIcon.getHeight() >> 1)) - image.getHeight() - 2);
            int[] rgb = getEdgeColors(image);
            paintIcons(g, ax, ay + getContentHeight() - image.getHeight(), getContentWidth(), image, Draw.loadImage(17), rgb);
        }

        int actionsWidth = 0;
        int iconWidth = 0;
        if (hasActions && actionMask != 0) {
            int panelWidth = FormController.parseIntOr("35", 35);
            Image panelLeft = Draw.loadImage(77);
            Image panelRight = Draw.loadImage(78);
            // Centres the button panels vertically within the content height.
            int y = (getContentHeight() - panelLeft.getHeight()) >> 1;
            // action buttons are laid out from the right, one slot per set bit
            int slot = 5;
            int[] rgb = getEdgeColors(panelLeft);
            if ((actionMask & 1) != 0) {
                paintIcons(g, (slotWidth * slot) + ((slotWidth - panelWidth) >> 1), y, panelWidth, panelLeft, panelRight, rgb);
                Image buttonIcon = Draw.loadImage(86);
                Draw.drawImage(g, buttonIcon, ((slotWidth * slot) + ((slotWidth - buttonIcon.getWidth()) >> 1)), (getContentHeight() - buttonIcon.getHeight()) >> 1, 20);
                slot--;
            }
            if ((actionMask & 2) != 0) {
                paintIcons(g, (slotWidth * slot) + ((slotWidth - panelWidth) >> 1), y, panelWidth, panelLeft, panelRight, rgb);
                Image buttonIcon = Draw.loadImage(92);
                Draw.drawImage(g, buttonIcon, ((slotWidth * slot) + ((slotWidth - buttonIcon.getWidth()) >> 1)), (getContentHeight() - buttonIcon.getHeight()) >> 1, 20);
                slot--;
            }
            if ((actionMask & 4) != 0) {
                paintIcons(g, (slotWidth * slot) + ((slotWidth - panelWidth) >> 1), y, panelWidth, panelLeft, panelRight, rgb);
                Image buttonIcon = Draw.loadImage(83);
                Draw.drawImage(g, buttonIcon, ((slotWidth * slot) + ((slotWidth - buttonIcon.getWidth()) >> 1)), (getContentHeight() - buttonIcon.getHeight()) >> 1, 20);
                slot--;
            }
            if ((actionMask & 8) != 0) {
                paintIcons(g, (slotWidth * slot) + ((slotWidth - panelWidth) >> 1), y, panelWidth, panelLeft, panelRight, rgb);
                Image buttonIcon = Draw.loadImage(94);
                Draw.drawImage(g, buttonIcon, ((slotWidth * slot) + ((slotWidth - buttonIcon.getWidth()) >> 1)), (getContentHeight() - buttonIcon.getHeight()) >> 1, 20);
                slot--;
            }
            // Bits 16 and 128 share one button image; each takes its slot in bit order, as taps
            // count them.
            if ((actionMask & 16) != 0) {
                paintIcons(g, (slotWidth * slot) + ((slotWidth - panelWidth) >> 1), y, panelWidth, panelLeft, panelRight, rgb);
                Image buttonIcon = Draw.loadImage(88);
                Draw.drawImage(g, buttonIcon, ((slotWidth * slot) + ((slotWidth - buttonIcon.getWidth()) >> 1)), (getContentHeight() - buttonIcon.getHeight()) >> 1, 20);
                slot--;
            }
            if ((actionMask & 32) != 0) {
                paintIcons(g, (slotWidth * slot) + ((slotWidth - panelWidth) >> 1), y, panelWidth, panelLeft, panelRight, rgb);
                Image buttonIcon = Draw.loadImage(87);
                Draw.drawImage(g, buttonIcon, ((slotWidth * slot) + ((slotWidth - buttonIcon.getWidth()) >> 1)), (getContentHeight() - buttonIcon.getHeight()) >> 1, 20);
                slot--;
            }
            if ((actionMask & 64) != 0) {
                paintIcons(g, (slotWidth * slot) + ((slotWidth - panelWidth) >> 1), y, panelWidth, panelLeft, panelRight, rgb);
                Image buttonIcon = Draw.loadImage(93);
                Draw.drawImage(g, buttonIcon, ((slotWidth * slot) + ((slotWidth - buttonIcon.getWidth()) >> 1)), (getContentHeight() - buttonIcon.getHeight()) >> 1, 20);
                slot--;
            }
            if ((actionMask & 128) != 0) {
                paintIcons(g, (slotWidth * slot) + ((slotWidth - panelWidth) >> 1), y, panelWidth, panelLeft, panelRight, rgb);
                Image buttonIcon = Draw.loadImage(88);
                Draw.drawImage(g, buttonIcon, ((slotWidth * slot) + ((slotWidth - buttonIcon.getWidth()) >> 1)), (getContentHeight() - buttonIcon.getHeight()) >> 1, 20);
                slot--;
            }
            // Width taken by the buttons: two set bits leave slot at 3, giving 72*2 = 144.
            actionsWidth = slotWidth * (5 - slot);

            // Canvas action 8 marks market mode and 9 fixed mode; either one draws a two-part
            // toggle at the item's left.
            boolean marketMode = ((FormController) this.canvas).getAction() == 8;
            boolean fixedMode = ((FormController) this.canvas).getAction() == 9;
            if (marketMode || fixedMode) {
                Image modeEdge = Draw.loadImage(76);
                String marketLabel = "Рыночная";
                String fixedLabel = "Заданная";
                int labelFont = -124;
                int labelWidth = Draw.stringWidth(marketLabel, labelFont);
                int fixedLabelWidth = Draw.stringWidth(fixedLabel, labelFont);
                // Both halves share the wider label's width plus 4, so the two labels line up.
                if (fixedLabelWidth > labelWidth) {
                    labelWidth = fixedLabelWidth;
                }
                int modeWidth = labelWidth + 4;
                int labelY = (getContentHeight() - Draw.fontHeight(labelFont)) >> 1;
                Image plainLeft = panelLeft;
                Image activeLeft = Draw.loadImage(84);
                Image plainRight = panelRight;
                Image activeRight = Draw.loadImage(85);
                int[] plainColumn = rgb;
                int[] activeColumn = getEdgeColors(activeLeft);
                // The selected half uses the active images 84 and 85 and their edge colours; the
                // other half uses the plain panel images.
                if (marketMode) {
                    paintIcons(g, 3, y, modeWidth, activeLeft, modeEdge, activeColumn);
                } else {
                    paintIcons(g, 3, y, modeWidth, plainLeft, modeEdge, plainColumn);
                }
                Draw.drawText(g, marketLabel, 5, labelY, 0, labelFont);
                if (marketMode) {
                    paintIcons(g, 3 + modeWidth, y, modeWidth, null, plainRight, plainColumn);
                } else {
                    paintIcons(g, 3 + modeWidth, y, modeWidth, null, activeRight, activeColumn);
                }
                Draw.drawText(g, fixedLabel, 5 + modeWidth, labelY, 0, labelFont);
                // The toggle occupies two halves plus the 3 px left margin, and the text starts
                // after it.
                int modesWidth = (modeWidth << 1) + 3;
                ax += modesWidth;
                iconWidth += modesWidth;
                // Records the unselected half: the right half in market mode, the left half
                // otherwise.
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
                // Uses the vertical gap as the left margin too, e.g. content height 30 and icon 20
                // give margin 5, and the text moves 25 px right.
                int iconMargin = (getContentHeight() - itemIcon.getHeight()) >> 1;
                Draw.setClip(g, getX(), getY(), getContentWidth() + 1, getContentHeight() + 1, false);
                int width = iconMargin + itemIcon.getWidth();
                Draw.drawImage(g, itemIcon, ax + iconMargin, ay + iconMargin, 20);
                ax += width;
                iconWidth += width;
            }
        }
        if (this.hasActions && this.actionMask == 0 && this.showIcon) {
            Draw.drawText(g, Draw.markText, ax + 0, ay + 0, 0, 2);
            int markWidth = Draw.stringWidth(Draw.markText, 2);
            ax += markWidth;
            iconWidth += markWidth;
        }
        // The dot's diameter is half the font height, e.g. 16 gives 8, and the text moves 10 px
        // right.
        if (this.dotColor >= 0) {
            g.setColor(this.dotColor);
            iconWidth = Draw.fontHeight(getFontSize()) / 2;
            Draw.fillArc(g, ax + 1, ay + (getContentHeight() - iconWidth) / 2, iconWidth, iconWidth, 0, 360);
            ax += iconWidth + 2;
        }
        int contentHeight = getContentHeight();
        int visibleHeight = contentHeight;
        int clipTop = ay + 0;
        if (this.canvas != null) {
            // Limits the clip to what is still visible on the canvas below the item's top, e.g.
            // offsetY 100, height 320 and ay 380 leave 40 px.
            visibleHeight = (((FormController) this.canvas).offsetY + this.canvas.getHeight()) - clipTop;
        }
        Draw.setClip(g, ax + 0, clipTop, (getContentWidth() - iconWidth) - actionsWidth, contentHeight > visibleHeight ? visibleHeight : contentHeight, false);
        applyTextColor(g);
        if (this.multiLine) {
            int linesTop = 0;
            // verticalAlignment 8 centres the block of lines vertically, 16 aligns it to the bottom;
            // anything else keeps it at the top. A negative offset from overflowing text is
            // clamped to 0.
            if (this.verticalAlignment == 8) {
                // Example: content height 61, lineHeight 15 and 3 lines give (60-45)>>1 = 7.
                linesTop = (((getContentHeight() - 1) - (this.lineHeight * this.lines.size())) >> 1);
            } else if (this.verticalAlignment == 16) {
                linesTop = (getContentHeight() - 1) - (this.lineHeight * this.lines.size());
            }
            if (linesTop < 0) {
                linesTop = 0;
            }
            for (int lineIndex = 0; lineIndex < this.lines.size(); lineIndex++) {
                int lineY = (this.lineHeight * lineIndex) + linesTop + ay + 0;
                // Lines starting below the visible area end the loop, since later lines are lower
                // still.
                if (lineY > clipTop + visibleHeight) {
                    break;
                }
                // Lines lying wholly above the header's bottom edge are hidden behind it and are
                // skipped.
                if (lineY + this.lineHeight > ((FormController) this.canvas).offsetY + ((FormController) this.canvas).headerHeight) {
                    if (this.alignment == 1) {
                        Draw.drawText(g, this.lines.elementAt(lineIndex).toString(), ax + 1 + (getContentWidth() >> 1), lineY, 1, getFontSize());
                    } else {
                        Draw.drawText(g, this.lines.elementAt(lineIndex).toString(), ax + this.textOffsetX + 0, lineY, 0, getFontSize());
                    }
                    if (this.urlLink || this.phoneLink) {
                        g.setColor(255);
                        // Underlines in blue, one pixel lower on every line except the last.
                        Draw.drawLine(g, ax + this.textOffsetX + 0, lineY + (lineIndex == this.lines.size() - 1 ? 0 : 1) + Draw.fontHeight(getFontSize()) - 1, ax + this.textOffsetX + Draw.stringWidth(this.lines.elementAt(lineIndex).toString(), getFontSize()) + 0, lineY + (lineIndex == this.lines.size() - 1 ? 0 : 1) + Draw.fontHeight(getFontSize()) - 1);
                    }
                }
            }
        } else {
            int font = getFontSize();
            int textY = ay + this.textOffsetY;
            if (this.verticalAlignment == 8) {
                textY += (getContentHeight() - Draw.fontHeight(font)) >> 1;
            } else if (this.verticalAlignment == 16) {
                textY += getContentHeight() - Draw.fontHeight(font);
            }
            if (this.alignment == 0) {
                Draw.drawText(g, this.text, ax + this.textOffsetX + 0, textY, 0, font);
                if (this.urlLink || this.phoneLink) {
                    g.setColor(255);
                    Draw.drawLine(g, ax + this.textOffsetX + 0, textY + Draw.fontHeight(font) - 1, ax + Draw.stringWidth(this.text, font) + this.textOffsetX + 0, textY + Draw.fontHeight(font) - 1);
                }
            } else if (Draw.stringWidth(this.text, font) + actionsWidth > getContentWidth() - iconWidth) {
                Draw.drawText(g, this.text, ax + this.textOffsetX + 0, textY, 0, font);
            } else if (this.alignment == 2) {
                Draw.drawText(g, this.text, ax + (getContentWidth() - iconWidth) - actionsWidth, textY, 2, font);
            } else if (this.alignment == 1) {
                // Centres in the width left after decorations and buttons, e.g. (240-20-72)>>1 =
                // 74.
                Draw.drawText(g, this.text, ax + ((getContentWidth() - iconWidth) - actionsWidth >> 1), textY, 1, font);
            }
        }
        // Market price rows draw the price centred over the row, preferring the
        // instrument-specific price when quoteShown is set; zero or negative prices are not drawn.
        if (key.compareTo("l_pr_market") == 0) {
	        double currentMarketPrice = FormController.quoteShown ? FormController.quoteBid : FormController.bidPrice;
	        if (currentMarketPrice > 0) {
	            // The price is drawn 3 px below centre in font 5, formatted for the index of the
	            // current instrument.
	            int priceY = ay + 3 + ((getContentHeight() - Draw.fontHeight(5)) >> 1);
	            Draw.drawText(g, FormController.formatPadded(currentMarketPrice, FormController.findInstrumentIndex(FormController.currentInstrumentId)),
	                    ax + (getContentWidth() >> 1), priceY,
	                    Graphics.HCENTER, 5);
	        }

        } else if (key.compareTo("l_pok_market") == 0) {
	        // Ask-side counterpart of the bid row above, for items keyed "l_pok_market".
	        double currentAskPrice = FormController.quoteShown ? FormController.quoteAsk : FormController.askPrice;

	        if (currentAskPrice > 0) {
	            int priceY = ay + 3 + ((getContentHeight() - Draw.fontHeight(5)) >> 1);
	            Draw.drawText(g, FormController.formatPadded(currentAskPrice, FormController.findInstrumentIndex(FormController.currentInstrumentId)),
	                    ax + (getContentWidth() >> 1), priceY,
	                    Graphics.HCENTER, 5);
	        }
        }

    }

    public String getText() {
        return this.text;
    }

    public void setText(String aText) {
        // The lines are not rebuilt here; wrapped items need setMultiLine or layoutLines called
        // afterwards.
        this.text = aText;
    }

    public static TextItem create(String aKey) {
        // Makes a centred item whose text is the given key, with a fixed background colour and
        // black text.
        TextItem item = new TextItem(aKey, 0, 0, (byte) 1);
        item.bgColor = 4230344;
        item.textColor = 0;
        return item;
    }

    public void setMultiLine(boolean multi) {
        // Always indents the first word of each paragraph and sets no height limit.
        layoutLines(multi, true, 0);
    }

    public void collapseSpaces() {
	    // Collapse multiple spaces (but keep single)
        boolean allowSpace = false;
	    for (int i = 0; i < this.lines.size(); i++) {
	    	String aLine = (String)lines.elementAt(i); 
            String collapsed = "";
            for (int j = 0; j < aLine.length(); j++) {
                char aLetter = aLine.charAt(j);
                if (aLetter != ' ' || !allowSpace) {
                    collapsed += aLetter;
                }
                allowSpace = aLetter == ' ';
            }
            this.lines.setElementAt(collapsed, i);
        }
    }

    /**
     * Rebuilds lines from text only when multi is true; with multi false only the flag changes.
     * heightLimit, when positive, caps the number of lines.
     */
    public void layoutLines(boolean multi, boolean indent, int heightLimit) {

        this.multiLine = multi;
        if (multi) {
            this.lines.removeAllElements();
            this.words.removeAllElements();

            // calculate line height
            this.lineHeight = Draw.fontHeight(getFontSize());

            // try to separate text into vector-container of words
            String fullText = this.text;
            // Empty text leaves lines empty and sets the content height to 1.
            if (fullText.length() < 1) {
                super.setContentHeight(1);
                super.updateHeight();
                return;
            }

            // split text at spaces
            int start = 0;
            int end;
            for (; (end = fullText.indexOf(" ", start)) != -1;) {
                addWords(fullText.substring(start, end));
                start = end + 1;
            }
            addWords(fullText.substring(start));
            for (int i = 0; i < this.words.size(); i++) {
            }
            // Text made only of spaces yields no words and is treated like empty text.
            if (this.words.size() < 1) {
                super.setContentHeight(1);
                super.updateHeight();
                return;
            }

            // got an array of words ... let's organize lines
            int spaceSize = Draw.stringWidth(" ", getFontSize());
            int lineStart = 0;
            String line = "";
            int lineWidth = 0;

            // A leading "<->" suppresses the paragraph indent and is removed; otherwise five
            // spaces are prepended when indent is true. The same rule is applied after each
            // "<br>".
            if (this.words.elementAt(0).toString().startsWith("<->")) {
                this.words.setElementAt(this.words.elementAt(0).toString().substring(3), 0);
            } else {
                this.words.setElementAt((indent ? "     " : "") + this.words.elementAt(0).toString(), 0);
            }

            for (int i = 0; i < this.words.size(); i++) {
                boolean lineFull = false;
                boolean lastWord = i == this.words.size() - 1;

                // A "<br>" flushes the pending words as a line, or adds an empty line if none are
                // pending, and starts a new paragraph.
                if (this.words.elementAt(i).toString().equals("<br>")) {
                    for (int j = lineStart; j < i; j++) {
                        line = line + this.words.elementAt(j).toString() + " ";
                    }
                    this.lines.addElement(line);

                    if (!lastWord) {
                        if (this.words.elementAt(i + 1).toString().startsWith("<->")) {
                            this.words.setElementAt(this.words.elementAt(i + 1).toString().substring(3), i + 1);
                        } else {
                            this.words.setElementAt((indent ? "     " : "") + this.words.elementAt(i + 1).toString(), i + 1);
                        }
                    }
                    lineWidth = 0;
                    line = "";
                    lineStart = i + 1;
                } else {
                    int wordWidth = Draw.stringWidth(this.words.elementAt(i).toString(), getFontSize());
                    if (lineWidth + spaceSize + wordWidth >= getContentWidth() && lineWidth != 0) {
                        lineFull = true;
                    } else if (lineWidth == 0) {
                        lineWidth += wordWidth;
                    } else {
                        lineWidth += spaceSize + wordWidth;
                    }

                    if (lineFull) {
                        // Justifies only lines filling more than half of (width-3) that hold more
                        // than one word; i - lineStart is the word count.
                        if (lineWidth > (getContentWidth() - 3) / 2 && i - lineStart != 1) {
                            // justify: spread the free width over the gaps between words
                            int totalFree = ((getContentWidth() - 3) - lineWidth) / spaceSize;
                            int gaps = i - lineStart - 1;
                            int spacesPerGap = totalFree / gaps;
                            int residual = totalFree - (spacesPerGap * gaps);
                            spacesPerGap++;
                            for (int j = lineStart; j < i; j++) {
                                line += this.words.elementAt(j).toString();
                                if (j == i - 1) break;
                                for (int k = 0; k < spacesPerGap; k++) {
                                    line += " ";
                                }
                                if (residual != 0) {
                                    line += " ";
                                    residual--;
                                }
                            }
                        } else {
                            for (int j = lineStart; j < i; j++) {
                                line = line + this.words.elementAt(j).toString() + " ";
                            }
                        }
                        // The word that overflowed starts the next line, and its width begins the
                        // new line's width.
                        this.lines.addElement(line);
                        lineWidth = Draw.stringWidth(this.words.elementAt(i).toString(), getFontSize());
                        line = "";
                        lineStart = i;
                        // When the overflowing word is also the last, clearing lineFull lets the
                        // block below emit it as the final line.
                        if (lastWord) {
                            lineFull = false;
                        }
                    }

                    if (lastWord && !lineFull) {
                        for (int j = lineStart; j <= i; j++) {
                            line = line + this.words.elementAt(j).toString() + " ";
                        }
                        this.lines.addElement(line);
                    }
                }
            }

            // When the lines exceed the height limit, keep (heightLimit - 2) / lineHeight lines, but at
            // least one, and replace the last four characters of the last one with " ...".
            if (heightLimit > 0 && heightLimit < (this.lines.size() * this.lineHeight) + 2 && this.lines.size() > 1) {
                // Example: heightLimit 50, lineHeight 15 and 5 lines (77 px) keep 48/15 = 3 lines,
                // the third ending in " ...".
                int h = Math.max(1, (heightLimit - 2) / this.lineHeight);
                this.lines.setSize(h);
                String lastLine = this.lines.elementAt(this.lines.size() - 1).toString();
                if (lastLine.length() > 4) {
                    lastLine = lastLine.substring(0, lastLine.length() - 4) + " ...";
                }
                this.lines.setElementAt(lastLine, this.lines.size() - 1);
            }

            // The height only grows here; a shorter layout never shrinks it.
            if (getContentHeight() < (this.lines.size() * this.lineHeight) + 2) {
                setContentHeight((this.lines.size() * this.lineHeight) + 2);
            }

        }
    }

    /**
     * addWords. Puts words in text to String-Vector
     */
    public void addWords(String inputText) {
        // Splits a space-free chunk so each "<br>" becomes a word of its own: "a<br>b" gives "a",
        // "<br>", "b". After each cut the scan restarts at 0 on the remaining text.
        int length = inputText.length();

        if (length == 0) return;

        if (inputText.equals("<br>")) {
            this.words.addElement(inputText);
        } else {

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
        // Calls only the base height update, without the growth for wrapped lines done in
        // updateHeight.
        super.updateHeight();
    }

    public void updateHeight() {
        if (this.multiLine) {
            // For wrapped items the height must cover every line plus 2 px; the base update runs
            // again afterwards so it sees the grown height.
            super.updateHeight();
            if (getContentHeight() < (this.lines.size() * this.lineHeight) + 2) {
                setContentHeight((this.lines.size() * this.lineHeight) + 2);
            }
        }
        super.updateHeight();
    }

    /**
     * Returns the 1-based bit position of the index-th set bit of bits, or 0 if there is none.
     */
    public static int bitIndex(int index, int bits) {
        // Example: bitIndex(2, 10) passes the set bit at position 2, finds the second set bit at
        // position 4 and returns 4. It also returns 0 when index exceeds the number of set bits.
        int position = 1; 
        while (bits != 0) {
            if ((bits & 1) != 0) {
                index--;
            }
            if (index == 0) {
                return position;
            }
            bits >>= 1;
            position++;
        }
        return 0;
    }

    public boolean handleCommand(int action, int mask) {
        // Action 0 is the mode toggle; other actions are a 1-based index into the set bits of
        // mask, mapped to the bit position.
        if (action == 0) {
            return toggleMode();
        }
        // Positions 1 to 3 open screens or dialogs and return true; positions 4 to 8 act but fall
        // through to return false.
        switch (bitIndex(action, mask)) {
            case 1:
                FormController.openScreen((byte) 16);
                return true;
            case 2:
                // Position 2 chooses its target from the current screen; on any other screen it
                // does nothing but still returns true.
                if (FormController.currentScreenId == 6) {
                    FormController.openScreen((byte) 7);
                    return true;
                } else if (FormController.currentScreenId == 8 || FormController.currentScreenId == 9) {
                    FormController.openScreen((byte) 11);
                    return true;
                } else if (FormController.currentScreenId == 29) {
                    FormController.openScreen((byte) 30);
                    return true;
                }
                return true;
            case 3:
                if (FormController.currentScreenId == 6) {
                    byte instrumentIndex = FormController.findInstrumentIndex(FormController.currentInstrumentId);
                    // On screen 6 a dialog of label/code pairs (codes 11 and 12) is shown, titled
                    // with the current instrument's name, or empty when the instrument is not
                    // found.
                    FormController.showConfirmDialog("Сделка,11,График,12", instrumentIndex >= 0 ? FormController.instrumentNames[instrumentIndex] : "", (byte) 1);
                    return true;
                } else if (FormController.currentScreenId == 29) {
                    // On screen 29 with indicators present, a menu of comma-joined label/code
                    // pairs is built. The add entry (34) needs fewer than 5, the delete-all entry
                    // (78) more than 1, and each indicator type from 1 to 36 adds its name with
                    // code 137 plus its index.
                    if (FormController.indicatorCount >= 1) {
                        String menu = "";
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
            case 4:
                FormController.requestRooms();
                break;
            case 5:
                FormController.requestChatUsers();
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
        // Flips between screens 9 and 8 according to whether the canvas action is 8, the value
        // paint treats as market mode.
        boolean marketMode = ((FormController) this.canvas).getAction() == 8;
        if (marketMode) {
            FormController.openScreen((byte) 9);
        } else {
            FormController.openScreen((byte) 8);
        }
        return true;
    }

    public boolean onPointerPressed(int x, int y) {
        // With action buttons, a tap outside the item's bounds returns false without acting.
        if (hasActions && actionMask != 0 && x >= getX() && x <= getX() + getContentWidth() && y <= getY() + getContentHeight() && y >= getY()) {
            if (x > this.toggleLeft && x <= this.toggleRight) {
                return toggleMode();
            }
            // Maps tap x to a 1-based slot counted from the right edge, e.g. width 432, getX 0 and
            // x 400 give 32/72 + 1 = 1, the first set bit's button. bitIndex then turns it into a
            // bit position.
            return handleCommand((((getContentWidth() - getX()) - x) / slotWidth) + 1, actionMask);
        } else if (!hasActions) {
            if (this.urlLink && openLink(this.text)) {
                return true;
            }
            if (this.phoneLink && dialPhone()) {
                return true;
            }
            FormController.dispatchCommand(this.targetId, (FormController) this.canvas, x, getContentWidth());
        }
        return false;
    }
}
