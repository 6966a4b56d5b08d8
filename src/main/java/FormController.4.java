import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas that paints the stack of open forms through a shared 432x240 offscreen image and tracks
 * the current screen in static state.
 */
public final class FormController extends Canvas {

    public static String version = "mf.3.32_432x240";//версия
    public byte screenId = -1;
    private byte anchor = -1;
    public Vector items = null;//дочерние элементы
    public int offsetX;
    public int offsetY;
    public int width;
    public int height;
    public static int defaultTimeout = 1000;
    private boolean dirty = false;

    public static int lineHeight = parseIntOr("18", 18);
    private int backColor;//цвет фона
    private int alpha = 255;//прозрачность от 0 до 255
    /**
     * 0x80000000 is the "unset" marker: with it, no fill is drawn below a background image.
     */
    private int accentColor = 0x80000000 /*MIN_VALUE*/;//цвет фона для отсутствующих мест
    private int[] buffer = null;

    public SoftKeyBar settings = null;
    /**
     * The size matches the full-screen test in paint, which uses 432 and 240 directly.
     */
    public static Image backBuffer = Image.createImage(432, 240);//backbuffer for double buffering
    public static int selectedIndex3;
    public static int circleHeight;
    public static int[] pixelBuffer = null;
    public static int drawX;
    public static int drawY;
    public static int focusX = -1;
    public static int errorCode;
    public static int clipWidth;
    public static int errorCode2;
    public TextItem header;//заголовок
    private static FormController instance = null;//текущий экран
    public static byte defaultAction = 6;//screenId предыдущего экрана
    public static byte fontStyle = 6;//screenId текущего окна
    public static int selectedIndex = 0;

    private static Vector messageQueue, pending;
    public static boolean dirty2;
    public int scrollOffset = 0;
    private int scrollBarY = 0;
    private int scrollBarX = 0;
    public int bufferWidth;
    public int bufferHeight;
    public int bodyHeight;
    public boolean dirty3 = false;

    public static String billingId;

    public static double[] steps;
    public static int[] ids;
    public static String[] formats;
    public static boolean[] fixedFormat;
    public static int totalCount;
    public static int visibleCount;
    public static int offset;
    public static int limit;
    public static int currentCount;
    public static int current;
    public static int fhIndex;
    public static int fhCurrent;
    public static int fIndex;
    public static int indexF;
    public static int indexG;
    public static int indexH;
    public static Vector titles;
    public static Vector buttonTexts;
    public static Vector autos;
    public static Vector fieldNames;
    public static Vector fieldValues;
    public static boolean dataLoaded;

    /**
     Counts the decimal places of the step value at the given index.
     */
    public static int getMagnitude(int index) {
        // Counts how many times the step must be multiplied by 10 to reach at least about 1. For
        // example, 0.01 gives 2 and any step of 1 or more gives 0. The +0.1 lets a product such as
        // 0.9999999 still count as 1. An index outside steps gives 0.
        int intPart = 0;

        if ((0 <= index) && (index < steps.length))
            for(double frac = steps[index]; (int)(frac + 0.1) <= 0; frac *= 10)
                intPart++;

        return intPart;
    }

    public static int getDecimalPosition(int index) {
        // The bound is taken from ids, but fixedFormat and formats are indexed, so the three
        // arrays must be the same length. The result is the position of '.' in the format, -1 if
        // there is none, and 0 when the format is not fixed or the index is out of range.
        if ((0 <= index) && (index < ids.length) && fixedFormat[index])
            return formats[index].indexOf('.');
        else
            return 0;
    }

    /**
     Checks if the currently selected item in this form is a valid selection.
     Displays an error message if not.
     @return true if the selection is ok, otherwise false.
     */
    public static boolean validateSelection(FormController form) {
        // Each listed screen needs its cursor in [0, count) for its own list. Every other screen
        // always passes.
        switch (form.screenId) {
            case 13:
                if ((current >= currentCount) || (current < 0)) {
                    createDialog("Информация", "Не выбрана открытая позиция", "Ok", "", (byte)(-1));
                    return false;
                }
                break;

            case 14:
                if ((current >= currentCount) || (current < 0)) {
                    createDialog("Информация", "Не выбрана открытая позиция", "Ok", "", (byte)(-1));
                    return false;
                }
                break;

            case 18:
                if ((indexF >= fIndex) || (indexF < 0)) {
                    createDialog("Информация", "Не выбрана закрытая позиция", "Ok", "", (byte)-1);
                    return false;
                }
                break;

            case 20:
                if ((indexH >= indexG) || (indexH < 0)) {
                    createDialog("Информация", "Не выбрана заявка по задан. цене", "Ok", "", (byte)-1);
                    return false;
                }
                break;

            case 21:
                if ((indexH >= indexG) || (indexH < 0)) {
                    createDialog("Информация", "Не выбрана заявка по задан. цене", "Ok", "", (byte)-1);
                    return false;
                }
                break;

            case 79:
                if ((fhCurrent >= fhIndex) || (fhCurrent < 0)) {
                    createDialog("Информация", "Не выбрана текущая позиция", "Ok", "", (byte)-1);
                    return false;
                }
                break;
        }

        return true;
    }

    public static FormController openScreen(byte screenId) {
        return openScreenArg(screenId, (byte)-1);
    }

    public static FormController openScreenArg(byte screenId, byte anchor) {
        try
        {
            // finishUpdate runs on both the null and the success paths. An exception skips it and
            // returns null.
            FormController form = buildPage(screenId);

            if (form == null)
            {
                Draw.finishUpdate();
                return null;
            }

            form.anchor = anchor;
            if (!validateSelection(form))
            {
                Draw.finishUpdate();
                return null;
            }

            // Screens 77 and 78 are pushed over the current one and leave instance, defaultAction
            // and fontStyle alone. Every other screen replaces the current screen and becomes
            // instance.
            updateLayout(form);
            switch(form.screenId)
            {
                case 77:
                    Draw.pushScreen(form, true);
                    form.dirty = true;
                    break;

                case 78:
                    Draw.pushScreen(form, true);
                    break;

                default:
                    Draw.setScreen(form, false);
                    // Must run before instance is reassigned, so it records the screen being left.
                    // It is 6 when there was none.
                    defaultAction = (instance != null ? instance.screenId : (byte)6);
                    form.dirty = false;
                    fontStyle = form.screenId;
                    // Gets the outgoing and incoming forms, so it has to run before instance
                    // changes.
                    applyTransition(instance, form);
                    instance = form;
                    break;
             }

            Draw.finishUpdate();
            return form;
        } catch (Exception e) {
            return null;
        }
    }

    public synchronized void paint(Graphics g) {
        try
        {
            FormController[] stack = Draw.getScreenStack();
            // An empty stack paints nothing.
            if (stack.length < 1)
                return;

            int savedColor = g.getColor();
            Graphics origGraphics = g;
            if (backBuffer != null)
                g = backBuffer.getGraphics();
            // A top form covering the whole screen above the soft key bar hides everything under
            // it, so the lower forms are not painted.
            boolean topFullScreen =
                    (stack[stack.length - 1].offsetX == 0)
                    && (stack[stack.length - 1].offsetY == 0)
                    && (stack[stack.length - 1].width >= 432)
                    && (stack[stack.length - 1].height >= ((stack[stack.length - 1].settings != null ? (240 - stack[stack.length - 1].settings.getHeight()) : 240)));

            // Paint the underlying items first
            if (!topFullScreen)
                for( int i = 0; i < stack.length - 1; i++)
                    stack[i].paintScreen(g, i);

            // Paint settings (theme) if any
            for(int stPos = stack.length - 1; stPos>=0; stPos--) {
                if (stack[stPos].settings != null) {
                    Draw.setClip(g, offsetX, offsetY, width, height);
                    stack[stPos].settings.paint(g);
                    break;
                }
            }

            // Paint the top item
            stack[stack.length - 1].paintScreen(g, stack.length - 1);

            g.setColor(savedColor);

            // Paint the backbuffer
            if (g != origGraphics) {
                // The focus marker is drawn only when the backbuffer exists, because it copies
                // pixels from that buffer.
                Draw.drawImage(origGraphics, backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                paintFocusMarker(origGraphics);
            }
            origGraphics = null;
        } catch (OutOfMemoryError oome) {
            createDialog("Ошибка", "Ошибка обработки запроса. Возможно в вашем телефоне недостаточно памяти для обработки такого количества данных.(" + oome + ") paint", "Выйти", "Далее", (byte)1);
        } catch (Throwable th) {
        }
    }

    public void paintFocusMarker(Graphics g) {
       if (focusX >= 0)
        { // draw focus marker
             int hlf = selectedIndex3 >> 1;
             int hlf2 = circleHeight >> 1;

            int xOffset = 0;
            int yOffset = 0;

            // The square of selectedIndex3 x circleHeight is centred on (focusX, errorCode) and
            // clamped into [0, clipWidth] x [0, errorCode2]. The clamped distance goes into
            // xOffset/yOffset so the cross stays on the true point. For example, with width 40 and
            // focusX 5, _cl is -15, so the copy starts at 0 and the cross lands at drawX+4.
            int _cl = focusX - hlf;
            int _ct = errorCode - hlf2;

            // Check bounds
            if (_cl < 0)
            {
                xOffset = _cl;
                _cl = 0;
            } else
                if (_cl >= clipWidth)
                {
                    xOffset = _cl - clipWidth;
                    if (xOffset > hlf)
                        xOffset = hlf;
                    _cl = clipWidth;
                }

            if (_ct < 0)
            {
                yOffset = _ct;
                _ct = 0;
            } else
                if (_ct >= errorCode2)
                {
                    yOffset = _ct - errorCode2;
                    if (yOffset > hlf2)
                        yOffset = hlf2;
                    _ct = errorCode2;
                }

            // pixelBuffer must hold at least selectedIndex3 * circleHeight ints.
            backBuffer.getRGB(pixelBuffer, 0, selectedIndex3, _cl, _ct, selectedIndex3, circleHeight);

            // Apply mask
            fillCircleMask();
            g.drawRGB(pixelBuffer, 0, selectedIndex3, drawX, drawY, selectedIndex3, circleHeight, true);
            // Draw cross
            g.setColor(0xff00ff);
            Draw.fillRect(g, drawX + hlf - 1 + xOffset, drawY + hlf2 - 1 + yOffset, 4, 4);
        }
    }

    /**
     * Coordinates are doubled, so radius = width tests a circle whose diameter is the width.
     * Pixels outside it become fully transparent and a one-pixel ring becomes opaque black. For
     * width 40, r2=1600 and r3=1444, and pixel (0,20) gives 1600, which falls on the ring.
     */
    private void fillCircleMask() {
        int radius = selectedIndex3;
        int r2 = radius*radius;
        int r3 = (radius-2)*(radius-2);
        for (int y = 0; y < circleHeight; y++) {
            for (int x = 0; x < selectedIndex3; x++) {
                int xx = radius - (x<<1);
                int yy = radius - (y<<1);
                int ltC = xx*xx+yy*yy;
                if (ltC > r2)
                        pixelBuffer[y*selectedIndex3+x] = 0;
                else
                if (ltC>=r3)
                        pixelBuffer[y*selectedIndex3+x] = 0xff000000;
            }
        }

    }

    public void paintScreen(Graphics g, int level) {
        Draw.setClip(g, offsetX, offsetY, width, height);
        // bufferWidth holds the header height here, and bufferHeight holds the soft key bar
        // height. Later painting and item placement depend on both.
        bufferWidth = header != null ? header.getContentHeight() : 0;

        bufferHeight = this.settings != null ? settings.getHeight() : 0;

        bodyHeight = height - bufferWidth;

        // - Paint background
        paintBackground(g);

        // - Paint items
        paintChildren(g);

        // - Paint header
        if (header != null) {
            header.maxHeight = header.getContentHeight();
        	String savedText = header.text;

            // The text is swapped only for this paint and is restored right after, so the stored
            // header text never changes.
            if (dirty2) {
                    header.text="Нажмите * и # для разбл.";
            }
            header.paint(g);
            header.text = savedText;
            paintMenuBar(g);
           Draw.setClip(g, offsetX, offsetY, width, height);
        }

        // - Paint border, top item only
        Draw.setClip(g, offsetX, offsetY, width, height);
        g.setStrokeStyle(Graphics.SOLID);
        // The bottom form and screen 1 get no border.
        if (!(level == 0) && !(this.screenId == 1)) {
            g.setColor(0x1b242b);
            for( int k = 0; k < 1; k++ )
            {
               Draw.drawRect(g, offsetX + k, offsetY + k, width - 1
                					- (k + k), height - 1 - (k + k));
            }
        }

        // - Paint scrollbox
        int sbd = getSliderDirections();
        // Bit 2 means vertical and bit 1 means horizontal. The thumbs are 18 px tall and 14 px
        // wide, centred on scrollBarY and scrollBarX.
        if ((sbd & 2) > 0) { // vertical
        	updateVerticalThumb();

            g.setColor(0x000000);
            Draw.drawLine(g, offsetX + width - 1, offsetY + bufferWidth, offsetX + width - 1, offsetY + height);
            Draw.drawLine(g, offsetX + width - 2, offsetY + bufferWidth + scrollBarY - 9, offsetX + width - 2, offsetY + bufferWidth + scrollBarY + 9);
            Draw.drawLine(g, offsetX + width - 3, offsetY + bufferWidth + scrollBarY - 9, offsetX + width - 3, offsetY + bufferWidth + scrollBarY + 9);
        }
        if ((sbd & 1) > 0) { // horizontal
        	updateHorizontalThumb();

            g.setColor(0x000000);
            Draw.drawLine(g, offsetX, offsetY + height - 1, offsetX + width - 1, offsetY + height - 1);
            Draw.drawLine(g, offsetX + scrollBarX - 7, offsetY + height - 2, offsetX + scrollBarX + 7, offsetY + height - 2);
            Draw.drawLine(g, offsetX + scrollBarX - 7, offsetY + height - 3, offsetX + scrollBarX + 7, offsetY + height - 3);
        }
    }

    public void paintBackground(Graphics g) {
        if (backColor == /*MIN_VALUE*/0x80000000)
                return;
        if (screenId == 2)
            g.setColor(backColor);
        // A non-negative backColor is an RGB fill. A negative one is the negated image id.
        if (backColor >= 0) {
            if (alpha == 255) {
                g.setColor(backColor);
                Draw.fillRect(g, offsetX, offsetY + bufferWidth, width, bodyHeight);
            } else {
                // The translucent fill is built once and cached. A later change of size, color or
                // alpha does not rebuild it. backColor must fit in 24 bits, or the alpha byte is
                // corrupted.
                if (buffer == null) {
                    buffer = new int[width * bodyHeight];
                    int total = buffer.length;
                    int pxValue = (alpha << 24) + backColor;
                    for( int k = 0; k < total; k++ )
                        buffer[k] = pxValue;
                }
                g.drawRGB(buffer, 0, width, offsetX, offsetY + bufferWidth, width, bodyHeight, true);
            }
        } else {
            Image img = Draw.getImage( -backColor);
            if (img != null) {
                if (accentColor != /*MIN_VALUE*/0x80000000) {
                    // Only the part of the body below the image is filled with accentColor. This
                    // shares the same cached buffer as the translucent fill.
                    int gpSize = bodyHeight - img.getHeight();
                    if (gpSize < 0)
                        gpSize = 0;
                    if (buffer == null && gpSize > 0) {
                        buffer = new int[width * gpSize];
                        int total = buffer.length;
                        int pxValue = accentColor;
                        for( int k = 0; k < total; k++ )
                            buffer[k] = pxValue;
                    }
                    if (gpSize > 0)
                        g.drawRGB(buffer, 0, width, offsetX, offsetY + bufferWidth + img.getHeight(), width, gpSize, true);
                    Draw.drawImageFill(g, img, offsetX, offsetY + bufferWidth, Graphics.TOP | Graphics.LEFT, width);
                } else {
                    // Centres the image on the body. For example, a 480-wide image on a 432-wide
                    // form starts 24 px left of offsetX.
                    Draw.drawImage(
                            g,
                            img,
                            offsetX
                            - ((img.getWidth() - width) >> 1),
                            offsetY + bufferWidth
                            - ((img.getHeight() - bodyHeight) >> 1),
                            Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    public void paintChildren(Graphics g) {
        applyPendingScroll();

        int last = items.size();
        int oldTop = 0;

        int sliderDirections = height;
        for( int i = 0; i < last; i++ )
        {
            CanvasItem item = (CanvasItem)items.elementAt(i);
            int height2 = item.getContentHeight();
            if (!item.enabled) {
                item.selectable = false;
                item.disabled = false;
            } else {
                // The position is relative to the form top, below the header. For example, top
                // 100, scroll 80 and header 20 give y=40.
                int dS = item.y = item.top - oldTop - scrollOffset + bufferWidth;
                // In spite of its name, disabled is true when any part of the item shows between
                // the header and the form bottom. Only those items are painted. selectable
                // additionally requires the item to fit entirely.
                item.disabled = dS + height2 > bufferWidth && dS < sliderDirections;
                item.selectable = item.disabled;
                item.selectable = item.selectable && (dS + height2 <= sliderDirections) && (dS >= bufferWidth);
                item.maxHeight = sliderDirections - dS;
                if (item.disabled) {
                    // The clip is reset before each item, because an item's paint may change it.
                    Draw.setClip(g, offsetX, offsetY, width, height);
                    item.paint(g);
                }
            }
        }
        Draw.setClip(g, offsetX, offsetY, width, height);
    }

    public void paintMenuBar(Graphics g) {
        if (header == null) return;

        // Only screen 0 shows status icons. They all share one position, so each later icon
        // overlays the earlier ones. While disconnected, the message and alert icons are
        // suppressed.
        if (this.screenId == 0) {
            int iconX = 3 + header.getX();
            Image mimg = Draw.getImage(96);
            int iconY = header.getY() + header.getContentHeight() - mimg.getHeight() - 3;
            Draw.setClip(g, header.getX(), header.getY(), header.getWidth(), header.getContentHeight());
            Draw.drawImage(g, mimg, iconX, iconY, Graphics.TOP | Graphics.LEFT);

            if (Draw.messageBlink && PacketWriter.connected)
                Draw.drawImage(g, Draw.getImage(97), iconX, iconY, Graphics.TOP | Graphics.LEFT);

            if (Draw.alertBlink && PacketWriter.connected)
                Draw.drawImage(g, Draw.getImage(99), iconX, iconY, Graphics.TOP | Graphics.LEFT);

            if (!PacketWriter.connected)
                Draw.drawImage(g, Draw.getImage(98), iconX, iconY, Graphics.TOP | Graphics.LEFT);

            if (Draw.busyBlink)
                Draw.drawImage(g, Draw.getImage(95), iconX, iconY, Graphics.TOP | Graphics.LEFT);
        }
    }

    public void refreshCurrent(int loader) {
        FormController chg = (FormController) Draw.getCurrentScreen();
    }

    /**
     * A null selector yields selectedIndex -1. Before the data is loaded, the list is only
     * cleared, and the index is read back from the empty selector.
     */
    private static void loadList(OptionSelector cnt) {
        if (cnt != null) {
            cnt.clearOptions();
            if (dataLoaded)
            {
                for( int oi = 0; oi < titles.size(); oi++ )
                    cnt.addOption((String) titles.elementAt(oi));
                cnt.setSelectedIndex((byte)0);
            } else
            {
                fetchPayData();
            }
            selectedIndex = cnt.getSelectedIndex();
        } else
        {
            selectedIndex = -1;
        }
    }

    public static void buildList(FormController form) {
        TextItem s = (TextItem)(form.findWidgetByName("l_e"));
        TextItem l = (TextItem)(form.findWidgetByName("l_or"));
        int i, j;

        // Remove previous items
        for (i = form.items.size() - 1; i >= 0; i--) {
            if (((CanvasItem)form.items.elementAt(i)).key.startsWith("l_info_"))
                form.items.removeElementAt(i);
        }

        i = form.items.size() - 1;
    	if (selectedIndex < 0 || selectedIndex >= FormController.titles.size()) {
            if (s != null) {
                s.enabled = false;
            }

            if (l != null) {
                l.enabled = false;
            }
        } else {
            // Only an auto value of "1" enables l_e and, when there are fields, l_or.
            boolean xy = ((String)autos.elementAt(selectedIndex)).compareTo("1") == 0;
            if (s != null) {
                s.enabled = xy;

                if (s.enabled) {
                    s.setText((String)(buttonTexts.elementAt(selectedIndex)));
                    s.layoutLines(true, false, 0);
                    s.collapseSpaces();
                }
            }

            // fieldNames and fieldValues are parallel by selectedIndex, and each values list must
            // be at least as long as its names list.
            Vector k = (Vector)fieldNames.elementAt(selectedIndex);
            Vector k1 = (Vector)fieldValues.elementAt(selectedIndex);

            if (l != null)
                l.enabled = xy && k.size() > 0;

            for(j = 0; j < k.size(); j++) {
                TextItem ii = new TextItem((String)k.elementAt(j), 0, 0);
                ii.spacing = j == 0 ? -12 : -4;
                // The l_info_ prefix is what lets the removal loop above find these items on the
                // next rebuild.
                ii.key = "l_info_fn_" + j;

                ii.setFontSize(-125);
                ii.setX(lineHeight);
                form.addWidgetAt(ii, (byte)1, i++);
                ii.setContentWidth(form.getWidth() - (lineHeight << 1));
                ii.layoutLines(true, false, 0);

                ii = new TextItem((String)k1.elementAt(j), 0, 0);
                ii.spacing = -3;
                ii.key = "l_info_fv_" + j;
                ii.setFontSize(2);
                ii.setX(lineHeight);
                form.addWidgetAt(ii, (byte)1, i++);
                ii.setContentWidth(form.getWidth() - (lineHeight << 1));
                ii.layoutLines(true, false, 0);
            }
        }
        form.relayout();
    }

    /**
     Passes a key code to the current screen.
     */
    public static void handleKey(int key) {
        // Key handling runs under the same lock as other code that holds PacketWriter.lock. A
        // missing screen or any exception drops the key silently.
        synchronized (PacketWriter.lock) {
            try {
                FormController aForm = (FormController) Draw.getCurrentScreen();

                if (aForm == null)
                    return;
                aForm.handleKey2(key);

            } catch (Exception e) {
            }

        }
        return;
    }

}
