import java.util.Vector;
import javax.microedition.lcdui.Canvas;

public final class FormController extends Canvas {

    public byte screenId = -1;
    private byte anchor = -1;

    public Vector items = null;

    public int offsetX;
    public int offsetY;
    public int width;
    public int height;

    public static int timeout = 1000;
    /**
     * This is also the left margin added to item x positions.
     */
    public static int lineHeight = parseIntOr("18", 18);

    private int backColor;
    private int accentColor = Integer.MIN_VALUE;

    private int[] buffer = null;

    public static int backgroundColor = 9618687;
    public static int borderWidth = 2;
    public static int borderWidth2 = 2;
    public static int anchorX = Integer.MIN_VALUE;
    public static int anchorY = Integer.MIN_VALUE;
    public static int highlightColor = 16711422;
    public static int textColor = 4230344;
    public static int dimColor = 11184810;
    public static int gap = 2;
    public static int mode = 2;

    public SoftKeyBar settings = null;

    public static int leftSoftKey = -6;
    public static int rightSoftKey = -7;

    public static int sharedState;
    public static int sharedCounter;

    public TextItem header;

    public static int centerOffset = 0;
    public static int centerShift = 3;
    public static int cursorRow = 0;
    public static int rowShift = 4;
    public static int cursorCol = 0;
    public static int colShift = 4;

    public static byte itemFont = 6;
    public static byte headerFont = 6;

    private static Vector cache;
    private static Vector pending;

    public static boolean confirmed;
    public static boolean dirty2;

    public static byte activeIndex;

    public boolean dirty3 = false;
    private int dialogState = 0;

    public static short commandCode;
    public static String lastMessage;

    /**
     * Builds a form from the layout string with the given index. Returns null
     * for an unknown index or a malformed layout.
     */
    public static FormController buildPage(byte type) {
        if (type < 0 || type >= formLayouts.length) {
            return null;
        }

        String string = formLayouts[type];
        String key = formNames[type];
        String substr;
        String[] part;

        String[] conf = splitString(string, '|');
        if (conf.length < 1) {
            return null;
        }

        string = conf[0];

        // main parameters
        String[] args = splitString(string, ',');
        // 5 or 6 fields build a default-sized form, with a 6th field as the header action mask. 9
        // or 10 fields give explicit geometry in args[5..8], with a 10th field as the mask.
        if (args.length != 10 && args.length != 9 && args.length != 6 && args.length != 5) {
            // invalid template
            return null;
        }

        String[] colors;
        SoftKeyBar settings = null;
        // The soft key bar exists only when a left or right label is given. Its flag is whether
        // the left label matches a fixed string, ignoring case.
        if (args[1].length() > 0 || args[2].length() > 0) {
            settings = new SoftKeyBar(args[1].toLowerCase().compareTo("\u041c\u0435\u043d\u044e".toLowerCase()) == 0);
            if (args[1].length() > 0) {
                settings.setLabel(args[1], leftSoftKey);
            }
            if (args[2].length() > 0) {
                settings.setLabel(args[2], rightSoftKey);
            }
        }
        TextItem header = null;
        if (args[0].length() > 0) {
            header = TextItem.create(args[0]);
        }

        int backgroundColor1 = Integer.MIN_VALUE;
        int backgroundColor2 = Integer.MIN_VALUE;
        int selectedBackgroundColor = Integer.MIN_VALUE;
        int defaultColor = Integer.MIN_VALUE;
        int defaultFontSize = Integer.MIN_VALUE;
        int defaultSelectedFontSize = Integer.MIN_VALUE;

        int borderColor = Integer.MIN_VALUE;

        // The colour block needs exactly ten '+' fields; any other count falls back to all static
        // defaults. The first field may hold a background and an accent colour joined by '&'.
        colors = splitString(args[4], '+');
        if (colors.length == 10) {
            part = splitString(colors[0], '&');
            backgroundColor1 = parseColorOrRef(part[0], backgroundColor);
            if (part.length > 1) {
                backgroundColor2 = parseColorOrRef(part[1], backgroundColor);
            }
            if (header != null) {
                header.bgColor = header.selectedBgColor = parseColorOrRef(colors[1], textColor);
                header.setFontSize(parseColorSpec(colors[2], mode));
            }
            if (settings != null) {
                settings.bgColor = settings.selectedBgColor = parseColorOrRef(colors[3], dimColor);
                settings.setFontSize(parseColorSpec(colors[4], gap));
            }
            selectedBackgroundColor = parseColorOrRef(colors[5], anchorY);
            borderColor = parseColorOrRef(colors[6], anchorX);
            defaultColor = parseColorOrRef(colors[7], highlightColor);
            defaultFontSize = parseColorSpec(colors[8], borderWidth);
            defaultSelectedFontSize = parseColorSpec(colors[9], borderWidth2);
        } else {
            backgroundColor1 = backgroundColor;

            if (header != null) {
                header.bgColor = header.selectedBgColor = textColor;
                header.setFontSize(mode);
            }
            if (settings != null) {
                settings.bgColor = settings.selectedBgColor = dimColor;
                settings.setFontSize(gap);
            }
            selectedBackgroundColor = anchorY;
            borderColor = anchorX;
            defaultColor = highlightColor;
            defaultFontSize = borderWidth;
            defaultSelectedFontSize = borderWidth2;
        }
        // create minimalistic form
        int disassembly = Integer.MIN_VALUE;
        int dissassemblyBorder = Integer.MIN_VALUE;
        int offsetY, offsetX, height;

        FormController form;
        if (args.length <= 6) {
            form = new FormController(header, settings);
            height = form.height;
            offsetX = form.offsetX;
            offsetY = form.offsetY;
        } else {
            // height of drawing zone
            int maxHeight = (settings != null) ? 240 - settings.getContentHeight() : 240;
            // The value as written, possibly zero or negative, is kept for the sizing after the
            // loop. The constructor gets maxHeight instead.
            height = parseIntOr(args[8], maxHeight);
            // horizontal offset
            offsetX = parseIntOr(args[5], 0);
            // vertical offset
            offsetY = parseIntOr(args[6], 0);
            // width, scaled by timeout per mille
            int length = parseIntOr(args[7], 0);
            int formWidth;
            if (length > 0) {
                // The width is scaled per mille by timeout: 200 with timeout 500 gives 100. Zero,
                // negative or unparsable lengths give 432.
                formWidth = length * timeout / 1000;
            } else {
                formWidth = 432;
            }
            form = new FormController(header,
                        offsetX, offsetY, formWidth, (height > 0) ? height : maxHeight, settings);
        }

        form.backColor = backgroundColor1;
        form.accentColor = backgroundColor2;

        if (header != null) {
            header.hasActions = true;
            if (args.length == 10) {
                header.actionMask = parseIntOr(args[9], 0);
            }
            if (args.length == 6) {
                header.actionMask = parseIntOr(args[5], 0);
            }
        }

        form.screenId = type;
        if (header != null) {
            // This must follow construction, because the header width comes from the form.
            header.setContentWidth(form.getWidth());
            header.setIconName(args[3]);
            if (type == 77) {
                header.showIcon = false;
            }
        }

        // start building form part by part
        int last = 0;
        int lastY = 0;
        int lastHeight = 0;

        int y1;

        // Slot i-1 belongs to item i. A "pN" prefix refers to slot i-2-N, so "p0" is the previous
        // item and "p1" the one before it.
        int[] xMap = new int[conf.length - 1];
        int[] yMap = new int[conf.length - 1];
        int[] hMap = new int[conf.length - 1];

        // Per-item colours and fonts restart from the form-level values for every segment.
        for (int i = 1; i < conf.length; ++i) {
            int backgroundColor = borderColor;
            int borderColor1 = dissassemblyBorder;
            int selectedBackgroundColor1 = selectedBackgroundColor;

            int selectedBorderColor1 = disassembly;
            int defaultFontSize1 = defaultFontSize;
            int defaultSelectedFontSize1 = defaultSelectedFontSize;

            short targetId = 0;

            // extract
            args = splitString(conf[i], ',');

            // check activation
            int first = 3;
            boolean active = true;

            // Item segments have 7 fields for a plain item. With 8 fields the item is either a
            // table, whose fields shift by one so args[3] holds its cells, or disabled by a
            // trailing "false". With 9 or more, args[7] is the enabled flag and args[8] a colour
            // block. Any other shape rejects the whole form.
            if (args.length == 7) {
                // pass
            } else if (args.length >= 9) {
                if (args[7].compareTo("false") == 0) {
                    active = false;
                }
                colors = splitString(args[8], '+');

                // Each colour field sets the normal and selected value together.
                backgroundColor = selectedBackgroundColor1 = parseColorOrRef(colors[0], anchorX);
                if (colors.length > 1) {
                    borderColor1 = selectedBorderColor1 = parseColorOrRef(colors[1], Integer.MIN_VALUE);
                }
                if (colors.length > 2) {
                    defaultFontSize1 = defaultSelectedFontSize1 = parseColorSpec(colors[2], borderWidth);
                }
            } else if (args.length == 8 && args[0].compareTo(CanvasItem.typeNames[5]) == 0) {
                first = 4;
            } else if (args.length == 8 && args[7].compareTo("false") == 0) {
                active = false;
            } else {
                return null;
            }
            if (args.length >= 10) {
                // id of the target item
                targetId = (short) parseIntOr(args[9], 0);
            }

            CanvasItem item = null;

            int alignTo = -1;

            boolean alignRight = false;
            boolean alignLeft = false;
            boolean alignCenter = false;
            boolean alignMiddle = false;
            boolean alignVertical2 = false;
            boolean alignHorizontal2 = false;

            int topShift = 0;

            int y = 0;
            int vertical;

            // The vertical spec is an optional "pN" prefix, then a letter code or a number. Only
            // one digit is read after a letter.
            vertical = args[first + 1].length();
            if (vertical > 1 && args[first + 1].charAt(0) == 'p') {
                // align to an earlier item
                substr = "" + args[first + 1].charAt(1);
                vertical = parseIntOr(substr, 0);
                args[first + 1] = args[first + 1].substring(2);
                // A negative alignTo, from a reference before the first item, leaves the vertical
                // alignment relative to the previous item.
                alignTo = i - 2 - vertical;
                vertical = args[first + 1].length();
            }
            if (vertical > 0 && args[first + 1].charAt(0) == 'c') {
                alignMiddle = true;
            } else if (vertical > 0 && args[first + 1].charAt(0) == 'b') {
                alignRight = true;
            } else if (vertical > 0 && args[first + 1].charAt(0) == 't') {
                alignLeft = true;
                if (vertical > 1) {
                    substr = "" + args[first + 1].charAt(1);
                    topShift = parseIntOr(substr, 0);
                }
            } else if (vertical > 0 && args[first + 1].charAt(0) == 'E') {
                // The E, L and C codes become negative gaps, so they also go through the gap-below
                // branch. For example, "L2" with rowShift 4 gives y = -6.
                y = -centerShift;
                if (vertical > 1) {
                    substr = "" + args[first + 1].charAt(1);
                    y -= parseIntOr(substr, 0);
                }
                alignVertical2 = true;
            } else if (vertical > 0 && args[first + 1].charAt(0) == 'L') {
                y = -rowShift;
                if (vertical > 1) {
                    substr = "" + args[first + 1].charAt(1);
                    y -= parseIntOr(substr, 0);
                }
                alignCenter = true;
            } else if (vertical > 0 && args[first + 1].charAt(0) == 'C') {
                y = -colShift;
                if (vertical > 1) {
                    substr = "" + args[first + 1].charAt(1);
                    y -= parseIntOr(substr, 0);
                }
                alignHorizontal2 = true;
            } else {
                y = parseIntOr(args[first + 1], 0);
            }

            // interpret padding parameters
            if (y < 0) {
                // gap below the previous item
                y1 = lastY - y;
                if (alignTo >= 0) {
                    y1 = xMap[alignTo] + hMap[alignTo] - y;
                }
            } else if (y == 0) {
                // same line as the previous item
                y1 = last;
                if (alignTo >= 0) {
                    y1 = xMap[alignTo];
                }
            } else {
                // padding is specified
                y1 = y;
            }

            int x1;

            // A width spec "wN/D" is N/D of the width left after a lineHeight margin on both
            // sides, plus that left margin. For example, with lineHeight 18, "w1/2" gives (432 -
            // 36) * 1 / 2 + 18 = 216. "W" uses the full 432 with no margin. Only single digits are
            // read, and an optional "+K" or "-K" follows in characters 4 and 5.
            if ((args[0 + 3].charAt(0) == 'w' || args[0 + 3].charAt(0) == 'W')
                    && args[0 + 3].charAt(2) == '/') {
                // fraction of the form width, 'w' keeps a margin on each side
                x1 = (432 - ((args[0 + 3].charAt(0) == 'w' ? lineHeight : 0) << 1))
                        * parseIntOr("" + args[0 + 3].charAt(1), 0)
                        / parseIntOr("" + args[0 + 3].charAt(3), 1);
                if (args[0 + 3].length() > 5) {
                    if (args[0 + 3].charAt(4) == '-') {
                        x1 -= parseIntOr("" + args[0 + 3].charAt(5), 0);
                    } else if (args[0 + 3].charAt(4) == '+') {
                        x1 += parseIntOr("" + args[0 + 3].charAt(5), 0);
                    }
                }
                if (args[0 + 3].charAt(0) == 'w') {
                    x1 += lineHeight;
                }
            } else {
                int alignLeftWidth = i - 2;
                if (args[0 + 3].length() > 1 && args[0 + 3].charAt(0) == 'p') {
                    // align to an earlier item
                    substr = "" + args[0 + 3].charAt(1);
                    vertical = parseIntOr(substr, 0);
                    args[0 + 3] = args[0 + 3].substring(2);
                    alignLeftWidth = i - 2 - vertical;
                }

                // 'N' starts this item at the referenced item's right edge plus the given offset:
                // an edge at 118 with "N4" gives 122. A plain number gets the lineHeight left
                // margin added.
                if (args[0 + 3].charAt(0) == 'N') {
                    // next to the referenced item
                    x1 = yMap[alignLeftWidth] + parseIntOr(args[3].substring(1), 0);
                } else {
                    x1 = parseIntOr(args[3], 0) + lineHeight;
                }
            }

            if (args[0].compareTo(CanvasItem.typeNames[1]) == 0) {
                colors = splitString(args[2], '+');
                // Characters 1 and 2 become ',' and '+', which cannot appear literally because
                // they separate fields.
                colors[0] = colors[0].replace((char) 1, ',');
                colors[0] = colors[0].replace((char) 2, '+');
                if (colors.length < 1 && colors.length > 4) {
                    return null;
                }
                item = new TextItem(colors[0], x1, y1);
                if (colors.length > 1 && colors[1].compareTo("true") == 0) {
                    item.focusable = true;
                }
                if (colors.length > 2) {
                    ((TextItem) item).setIconName(colors[2]);
                }
                if (colors.length > 3) {
                    if (colors[3].compareTo("1") == 0 || colors[3].compareTo("3") == 0) {
                        ((TextItem) item).updateWidth();
                        ((TextItem) item).setMultiLine(true);
                    }
                    if (colors[3].compareTo("4") == 0) {
                        // Falls back to recomputing the width when applyCommand returns false.
                        if (!applyCommand(item, args[first + 2], i, yMap)) {
                            item.updateWidth();
                        }
                        ((TextItem) item).enabled2 = false;
                        ((TextItem) item).layoutLines(true, false, 0);
                    }
                    // uri link
                    if (colors[3].compareTo("2") == 0 || colors[3].compareTo("3") == 0) {
                        ((TextItem) item).urlLink = true;
                    }
                    if (colors[3].compareTo("5") == 0) {
                        ((TextItem) item).phoneLink = true;
                    }
                }
                if (targetId > 0) {
                    ((TextItem) item).targetId = targetId;
                    item.alignment = 1;
                }
                form.addWidget(item, (byte) 1);
            }
            if (args[0].compareTo(CanvasItem.typeNames[2]) == 0) {
                colors = splitString(args[2], '+');
                if (colors.length < 1 && colors.length > 6) {
                    return null;
                }
                // define text input
                item = new TextInputScreen(colors[0], x1, y1);
                if (colors.length > 1 && colors[1].length() > 0) {
                    ((TextInputScreen) item).setInputMode(colors[1]);
                }
                if (colors.length > 2 && colors[2].length() > 0) {
                    ((TextInputScreen) item).setMaxSize((short) parseIntOr(colors[2], 999));
                }
                if (colors.length > 3 && colors[3].length() > 0) {
                    ((TextInputScreen) item).setMinValue((short) parseIntOr(colors[3], 0));
                }
                if (colors.length > 4 && colors[4].length() > 0) {
                    ((TextInputScreen) item).setMaxValue(parseIntOr(colors[4], 999));
                }
                if (colors.length > 5 && colors[5].compareTo("true") == 0) {
                    ((TextInputScreen) item).useDisabledColor = true;
                    ((TextInputScreen) item).focusable = false;
                }
                form.addWidget(item, (byte) 2);
            }
            if (args[0].compareTo(CanvasItem.typeNames[3]) == 0) {
                colors = splitString(args[2], '+');
                if (colors.length < 3 || colors.length > 5) {
                    return null;
                }
                item = new CheckBoxItem(colors[0], (colors[1].compareTo("true") == 0), x1, y1);
                form.addWidget(item, (byte) 3);
                if (colors.length > 3 && colors[3].length() > 0) {
                    ((CheckBoxItem) item).onNames = splitString(colors[3], '#');
                }
                if (colors.length > 4 && colors[4].length() > 0) {
                    ((CheckBoxItem) item).offNames = splitString(colors[4], '#');
                }
                // multi-line text
                if (((CheckBoxItem) item).text.indexOf("<br>") > 0) {
                    ((CheckBoxItem) item).updateWidth();
                    ((CheckBoxItem) item).layoutLines(true, false, 0);
                }
            }
            if (args[0].compareTo(CanvasItem.typeNames[4]) == 0
                    || args[0].compareTo(CanvasItem.typeNames[7]) == 0) {
                colors = splitString(args[2], '+');
                Vector elems = new Vector();
                for (int j = 0; j < colors.length; ++j) {
                    elems.addElement(colors[j]);
                }
                item = new OptionSelector(elems, x1, y1, args[0].compareTo(CanvasItem.typeNames[7]) == 0);
                form.addWidget(item, (byte) 4);
            }
            if (args[0].compareTo(CanvasItem.typeNames[5]) == 0) {
                colors = splitString(args[2], '+');
                // The table takes its x from args[first], not from x1. Any non-empty label turns
                // on the header row.
                item = new TradeTable(parseIntOr(args[first], 0), y1, parseIntOr(colors[0], 0), colors.length - 1, mapCommandCode(form.screenId));
                for (int j = 1; j < colors.length; ++j) {
                    ((TradeTable) item).labels[j - 1] = colors[j];
                    if (colors[j] != null && colors[j].length() > 0) {
                        ((TradeTable) item).hasHeader = true;
                    }
                }
                form.addWidget(item, (byte) 5);
                // The height is generated only when the segment gives no positive height. This
                // happens after addWidget.
                if (parseIntOr(args[first + 3], 0) <= 0) {
                    item.updateHeight();
                }
                ((TradeTable) item).loadResources();
                if (args.length == 8) {
                    part = splitString(args[3], '+');
                    ((TradeTable) item).setCells(part);
                } else {
                    ((TradeTable) item).initColumns(((TradeTable) item).getHeaderCount());
                }
                ((TradeTable) item).scrollTo(0, 0);
            }
            if (args[0].compareTo(CanvasItem.typeNames[6]) == 0) {
                colors = splitString(args[2], '+');
                if (colors.length != 3) {
                    return null;
                }

                // This cancels the lineHeight margin that x1 already contains.
                item = new ChartState(x1 - lineHeight, y1);
                form.addWidget(item, (byte) 6);
                if (parseIntOr(args[first + 3], 0) <= 0) {
                    item.updateHeight();
                }
            }

            // optional layout flags
            if (args.length >= 11) {
                // args[10] packs several fields: bits 0-1 alignment, bits 2-4 itemHeight, bits
                // 8-15 mode, bits 16-23 layoutFlag. For example, 0x20105 gives alignment 1,
                // itemHeight 4, mode 1 and layoutFlag 2.
                item.alignment = (byte) (parseIntOr(args[10], item.alignment) & 0x3);
                item.itemHeight = (byte) (parseIntOr(args[10], item.itemHeight) & 0x1c);
                item.setMode((parseIntOr(args[10], 0) >> 8) & 0xff);
                item.layoutFlag = (byte) ((parseIntOr(args[10], 0) >> 16) & 0xff);
            }

            // common attributes
            if (item != null) {
                item.enabled = active;
                item.bgColor = backgroundColor;
                item.selectedBgColor = selectedBackgroundColor1;
                item.borderColor = borderColor1;
                item.selectedBorderColor = selectedBorderColor1;
                item.defaultColor = defaultColor;
                item.setFontSize(defaultFontSize1);
                item.selectedFontSize = defaultSelectedFontSize1;
                item.setKey(args[1]);
                item.spacing = y;
                applyCommand(item, args[first + 2], i, yMap);
                // A positive height is absolute, and a negative one enlarges the generated height:
                // 20 with "-5" becomes 25.
                int contentHeight = parseIntOr(args[first + 3], 0);
                if (contentHeight > 0) {
                    // set absolute height
                    item.setContentHeight(contentHeight);
                } else if (contentHeight < 0) {
                    // expand generated height
                    item.setContentHeight(item.getContentHeight() - contentHeight);
                }
                // 'c' centres on the reference item, 'b' aligns bottoms, and 't' places the item
                // above it. With reference top 40, height 30 and item height 10, these give tops
                // 50, 60 and, with "t1", 29.
                if (alignMiddle) {
                    item.setTop(last + ((lastHeight - item.getContentHeight()) >> 1));
                    if (alignTo >= 0) {
                        item.setTop(xMap[alignTo] + ((hMap[alignTo] - item.getContentHeight()) >> 1));
                    }
                } else if (alignRight) {
                    item.setTop(last + lastHeight - item.getContentHeight());
                    if (alignTo >= 0) {
                        item.setTop(xMap[alignTo] + hMap[alignTo] - item.getContentHeight());
                    }
                } else if (alignLeft) {
                    item.setTop(last - item.getContentHeight() - topShift);
                    if (alignTo >= 0) {
                        item.setTop(xMap[alignTo] - item.getContentHeight() - topShift);
                    }
                } else if (alignVertical2) {
                    // E, L and C centre the item within centerOffset, cursorRow or cursorCol,
                    // measured from item.x.
                    item.setTop(item.x + ((centerOffset - item.getContentHeight()) >> 1));
                } else if (alignCenter) {
                    item.setTop(item.x + ((cursorRow - item.getContentHeight()) >> 1));
                } else if (alignHorizontal2) {
                    item.setTop(item.x + ((cursorCol - item.getContentHeight()) >> 1));
                }
                // This overwrites the spacing set above with the distance from the previous item's
                // bottom to this item.
                item.spacing = last + lastHeight - item.x;
            }

            // get items height
            lastHeight = item.getContentHeight();
            lastY = item.x + lastHeight;
            last = item.x;
            int y2 = item.top + item.getContentWidth();

            // remember position and size for later alignment
            xMap[i - 1] = item.x;
            // This stores the item's right edge, which the 'N' width code reads.
            yMap[i - 1] = y2;
            hMap[i - 1] = lastHeight;
        }

        // A form without a positive height is sized from its content. If bottom-anchored, it grows
        // to fit the items plus -height plus the header: lastY 200 with height -4 gives 204.
        // Otherwise -height goes to dialogState.
        if (height <= 0) {
            if (offsetY < 0) {
                form.height = lastY - height;
                if (header != null) {
                    form.height += header.getContentHeight();
                }
            } else {
                form.dialogState = -height;
            }
        }
        // adjust container position
        if (offsetY < 0) {
            // A negative offsetY anchors the form to the bottom. With offsetY -1 it sits flush
            // above the soft key bar: height 100 and a bar of 30 give 240 - 100 - 30 = 110.
            form.offsetY = 240 - form.height + offsetY + 1;
            if (settings != null) {
                form.offsetY -= settings.getContentHeight();
            }

            // clamp to the top
            if (form.offsetY < 0) {
                form.height += form.offsetY;
                form.offsetY = 0;

                if (height <= 0) {
                    if (offsetY < 0) {
                        form.dialogState = -height;
                    }
                }
            }
        }
        if (offsetX < 0) {
            // A negative offsetX anchors to the right edge, with -1 giving 432 - width.
            form.offsetX = 432 - form.width + offsetX + 1;
        }

        // Checkboxes are applied once all items exist, and the form is returned through buildMenu.
        applyCheckboxes(form);

        return buildMenu(form);
    }
}
