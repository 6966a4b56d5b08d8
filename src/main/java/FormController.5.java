import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

/**
 * Canvas that shows a vector of Widgets with one focused index and a vertically scrolled body.
 * Platform input callbacks only queue events; static handlers act on whatever App.getCurrent()
 * returns.
 */
public final class FormController extends Canvas
{
    //////////////////////////////////////////////////////////////////////////////
    //---- CLASS MEMBERS ---------------------------------------------------//
    //////////////////////////////////////////////////////////////////////////////

    public byte screenId = -1;               // identifies which menu is shown
    private byte lastTouchState = -1;
    public Vector items = null;              // items contained within this form
    public int originX;
    public int height;                       // bottom of the visible area
    public static int defaultTimeout = 1000;
    private boolean wrapSelection = false;   // wrap focus around at the list ends
    public static int lineHeight = parseIntOrDefault("18", 18);
    private int[] cachedValues = null;

    // configurable look, see loadColors()
    public static int backgroundColor = 9618687;
    public static int borderWidth = 2;
    public static int borderWidth2 = 2;
    /**
     * Integer.MIN_VALUE is what parseColorOrRef returns for "TRANSPARENT".
     */
    public static int anchorX = Integer.MIN_VALUE;
    public static int anchorY = Integer.MIN_VALUE;
    public static int highlightColor = 16711422;
    public static int textColor = 4230344;
    public static int dimColor = 11184810;
    public static int gap = 2;
    public static int entryDrawMode = 2;

    public SoftKeyBar settings = null;
    public static Image offscreenImage = Image.createImage(432, 240);
    public static int statusCode;
    public static int[] sharedBuffer = null;
    public TextItem header;                  // the line with title or status
    private static FormController instance = null;
    public static byte itemStyle = 6;
    public static byte headerStyle = 6;

    // queued input events: key code or x, event type, y
    private static Vector eventCodes;
    private static Vector eventTypes;
    private static Vector eventArgs;

    public static int lastKeyCode;           // last pressed keyCode
    public static long lastKeyTime;          // time of last key press
    public static boolean confirmed;
    public static boolean shortcutMode;      // toggled by a quick '#' key sequence
    private static int lastTouchX;
    private static int lastTouchY;
    /**
     * Touch states: 1 pressed and not yet moved, 4 press claimed by an item on screen 29, 2
     * dragging, 3 released.
     */
    public static byte pending;              // current touch state

    /**
     * -1 means no item has focus.
     */
    private short selectedIndex = -1;        // focused element within the items field
    public int scrollOffset = 0;             // vertical scroll position of the body
    private int sliderY = 0;                 // y-coordinate of the vertical slider
    private int sliderX = 0;                 // x-coordinate of the horizontal slider
    public int bodyTop;                      // y-coordinate of the top of the body
    public int bodyHeight;                   // visible body height
    public boolean changed = false;          // set when the focused item has to be scrolled into view
    private int dialogState = 0;             // extra space added below the content
    public static int counterA;
    public static int counterB;

    //////////////////////////////////////////////////////////////////////////////
    //---- KEY AND POINTER HANDLING ----------------------------------------//
    //////////////////////////////////////////////////////////////////////////////

    public void handleKey2(int keyCode)
    {
        // a star pressed before or after another key forms a shortcut
        int translatedCode = KEY_STAR;
        // A star before the current key makes the current key the shortcut, and a star after a key
        // makes the previous key the shortcut. With no star, or two stars, the code stays KEY_STAR
        // and no shortcut fires.
        if (lastKeyCode == KEY_STAR)
        {
            translatedCode = keyCode;
        }
        else if (keyCode == KEY_STAR)
        {
            translatedCode = lastKeyCode;
        }

        // The pair counts only within 1000 ms of the previous recorded key.
        if (translatedCode != KEY_STAR && System.currentTimeMillis() - lastKeyTime < 1000L && Engine.shortcutsEnabled)
        {
            if (translatedCode == KEY_POUND)
            {
                // While shortcutMode is on, keys are only recorded (see below) and drags and
                // clicks are ignored. The next star/pound pair turns it off again.
                shortcutMode = !shortcutMode;
                App.repaint();
                return;
            }
            if (!shortcutMode)
            {
                // digit shortcuts open a screen directly
                int translated = 0;
                switch (translatedCode)
                {
                    case KEY_NUM0:
                        translated = 6;
                        break;
                    case KEY_NUM1:
                        translated = 29;
                        break;
                    case KEY_NUM2:
                        translated = 8;
                        break;
                    case KEY_NUM3:
                        translated = 28;
                        break;
                    case KEY_NUM4:
                        translated = 12;
                        break;
                    case KEY_NUM5:
                        translated = 17;
                        break;
                    case KEY_NUM6:
                        translated = 19;
                        break;
                    case KEY_NUM7:
                        translated = 22;
                        break;
                    case KEY_NUM8:
                        translated = 73;
                        break;
                    case KEY_NUM9:
                        translated = 23;
                        break;
                    default:
                        break;
                }
                // If openScreen returns null, the key goes on to normal handling.
                if (translated > 0 && openScreen((byte) translated) != null)
                {
                    return;
                }
            }
        }

        if (shortcutMode)
        {
            // Recording the key keeps the star/pound toggle working while everything else is
            // ignored.
            lastKeyCode = keyCode;
            lastKeyTime = System.currentTimeMillis();
            return;
        }

        // 0 and 9 pressed in quick succession close the interface
        if (((lastKeyCode == KEY_NUM0 && keyCode == KEY_NUM9) ||
             (lastKeyCode == KEY_NUM9 && keyCode == KEY_NUM0)) &&
            ((System.currentTimeMillis() - lastKeyTime) < 1500L))
        {
            App.getDisplay().setCurrent(null);
            FormController.confirmed = true;
            return;
        }

        if (keyCode == KEY_POUND)
        {
            resetNetworkFlags();
        }

        int keyAction = getGameAction(keyCode);

        if (settings != null && settings.fireSoftKey(keyCode))
        {
            return;
        }

        // let the focused item handle the key first
        if (selectedIndex >= 0 && selectedIndex < items.size() && ((Widget) items.elementAt(selectedIndex)).handleKey(keyAction, keyCode))
        {
            return;
        }

        // Only keys that no soft key or focused item consumed are recorded, so a consumed key
        // never starts a shortcut or the 0/9 sequence.
        lastKeyCode = keyCode;
        lastKeyTime = System.currentTimeMillis();

        if (keyAction == UP)
        {
            short prevSelected;
            // Focus moves first. Without a focusable item above, the body scrolls up by up to 10
            // pixels. Only at the top, with wrapping on, does focus jump to the last focusable
            // item.
            if ((prevSelected = previousSelectable()) != -1)
            {
                select(prevSelected);
            }
            else if (!scrollUp() && wrapSelection && nextSelectable() != -1)
            {
                select(lastSelectable());
            }
            return;
        }

        if (keyAction == DOWN)
        {
            short nextSelected;
            if ((nextSelected = nextSelectable()) != -1)
            {
                select(nextSelected);
            }
            else if (!scrollDown() && wrapSelection && items.size() > 1)
            {
                select(firstSelectable());
                scrollOffset = 0;
                App.repaint();
            }
            return;
        }

        // FIRE reaches this point only if the focused item did not consume it; screens 1 and 72
        // then pass it to Commands.
        if (keyAction == FIRE)
        {
            switch (screenId)
            {
                case 1:
                case 72:
                    Commands.handleCommand(this);
                    return;
                default:
                    break;
            }
        }
    }

    public void keyPressed(int keyCode)
    {
        synchronized (updater)
        {
            // Only queues the key (type 0, code, argument -1) and wakes the thread waiting on
            // updater; the key is handled there, not on this callback.
            eventCodes.addElement(new Integer(keyCode));
            eventTypes.addElement(new Byte((byte) 0));
            eventArgs.addElement(new Integer(-1));
            updater.notify();
        }
    }

    public static void dragScroll(int x, int y, int dragType)
    {
        if (shortcutMode)
        {
            return;
        }

        Displayable displayable = App.getCurrent();
        if (displayable == null)
        {
            return;
        }
        // Assumes the current displayable is a FormController.
        FormController ui = (FormController) displayable;

        if (ui.selectedIndex >= 0 && ui.selectedIndex < ui.items.size())
        {
            // some screens always scroll a fixed item
            if (ui.screenId == 73 && ui.selectedIndex > 0)
            {
                ui.select((short) 0);
            }
            else if (ui.screenId == 75 && ui.selectedIndex != 1)
            {
                ui.select((short) 1);
            }
            else if (ui.screenId == 29 && ui.selectedIndex != 2)
            {
                ui.select((short) 2);
            }

            Widget curr = (Widget) ui.items.elementAt(ui.selectedIndex);

            // these items scroll their own content
            if (curr.type == 5 || curr.type == 6)
            {
                curr.handleDrag(x, y, lastTouchX, lastTouchY, dragType);
                return;
            }
        }

        // A negative range means the content fits; only the touch point is recorded.
        int visibleRange = ui.getContentHeight() - ui.bodyHeight;
        if (visibleRange < 0)
        {
            lastTouchX = x;
            lastTouchY = y;
            return;
        }

        int oldOffset = ui.scrollOffset;
        // The offset moves against the finger: dragging from y 200 to 180 adds 20, then it is
        // clamped to 0..visibleRange.
        ui.scrollOffset += lastTouchY - y;
        if (ui.scrollOffset < 0)
        {
            ui.scrollOffset = 0;
        }
        if (ui.scrollOffset > visibleRange)
        {
            ui.scrollOffset = visibleRange;
        }

        lastTouchX = x;
        lastTouchY = y;

        if (oldOffset != ui.scrollOffset)
        {
            App.repaint();
        }
    }

    public static void dispatchClick(int x, int y)
    {
        if (shortcutMode)
        {
            return;
        }

        // The soft-key bar gets the click first, then the header, then the first enabled item
        // under the point that is focusable or is a type 1 TextItem with targetId > 0.
        synchronized (Engine.lock)
        {
            FormController ui = (FormController) App.getCurrent();
            if (ui != null)
            {
                if (ui.settings != null && ui.settings.onPointerPressed(x, y))
                {
                    return;
                }
                if (ui.header != null && ui.header.onPointerPressed(x, y))
                {
                    return;
                }

                int size = ui.items.size();
                short index = 0;
                for (int i = 0; i < size; i++)
                {
                    Widget item = (Widget) ui.items.elementAt(i);

                    int left = item.getX();
                    int top = item.getY();
                    int width = item.getContentWidth();
                    int height = item.getContentHeight();

                    if (y >= top && y < top + height && x >= left && x < left + width
                            && (item.focusable || item.type == 1 && ((TextItem) item).targetId > 0)
                            && item.enabled)
                    {
                        if (index != ui.selectedIndex && item.focusable)
                        {
                            ui.select(index);
                        }

                        switch (ui.screenId)
                        {
                            case 1:
                            case 72:
                                Commands.handleCommand(ui);
                                return;
                            default:
                                if (item.type != 2 && item.type != 3)
                                {
                                    // Coordinates are passed relative to the item's own origin.
                                    item.onPointerPressed(x - left, y - top);
                                }
                                else
                                {
                                    // these items react to a click like to the fire key
                                    item.handleKey(FIRE, ui.getKeyCode(FIRE));
                                }
                                return;
                        }
                    }
                    index++;
                }
                return;
            }
            return;
        }
    }

    public void pointerPressed(int x, int y)
    {
        synchronized (updater)
        {
            lastTouchX = x;
            lastTouchY = y;
            pending = 1;

            FormController currScreen = (FormController) App.getCurrent();
            if (currScreen != null && currScreen.screenId == 29)
            {
                int size = currScreen.items.size();
                for (int i = 0; i < size; i++)
                {
                    Widget widget = (Widget) currScreen.items.elementAt(i);

                    int left = widget.getX();
                    int top = widget.getY();
                    int width = widget.getContentWidth();
                    int height = widget.getContentHeight();

                    // On screen 29 an enabled type 6 item under the point can claim the press,
                    // which sets pending to 4.
                    if (y >= top && y < top + height && x >= left && x < left + width && widget.type == 6 && widget.enabled)
                    {
                        if (widget.onPointerPressed(x, y))
                        {
                            pending = 4;
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * Callers must hold the monitor of updater, or notify() throws IllegalMonitorStateException;
     * every caller here runs inside synchronized (updater). One element goes into each of the
     * three vectors, so an event's code, type and argument share one index.
     */
    public static void enqueueEvent(byte type, int x, int y)
    {
        eventCodes.addElement(new Integer(x));
        eventTypes.addElement(new Byte(type));
        eventArgs.addElement(new Integer(y));
        updater.notify();
    }

    public void pointerReleased(int touchX, int touchY)
    {
        synchronized (updater)
        {
            // A press without movement is queued as a click (type 1), and the end of a drag as
            // type 4.
            if (pending == 1)
            {
                enqueueEvent((byte) 1, touchX, touchY);
            }
            else if (pending == 2)
            {
                enqueueEvent((byte) 4, touchX, touchY);
            }
            else if (pending == 4)
            {
                // the press was taken by an item, pass the release to it directly
                FormController currScreen = (FormController) App.getCurrent();
                if (currScreen != null && currScreen.screenId == 29)
                {
                    pending = 0;

                    int count = currScreen.items.size();
                    for (int i = 0; i < count; i++)
                    {
                        Widget widget = (Widget) currScreen.items.elementAt(i);

                        int left = widget.getX();
                        int top = widget.getY();
                        int width = widget.getContentWidth();
                        int height = widget.getContentHeight();

                        if (touchY >= top && touchY < top + height && touchX >= left && touchX < left + width && widget.type == 6 && widget.enabled)
                        {
                            widget.onPointerReleased(touchX, touchY);
                            break;
                        }
                    }
                }
            }

            pending = 3;
        }
    }

    public void pointerDragged(int touchX, int touchY)
    {
        synchronized (updater)
        {
            // ignore small moves right after a press
            if ((pending == 1 || pending == 4) && Math.abs(lastTouchX - touchX) < 6 && Math.abs(lastTouchY - touchY) < 6)
            {
                return;
            }

            // The first real move is queued as type 3 and later moves as type 2. After it, pending
            // is 2, so a press claimed by an item is then released through the queue as type 4.
            enqueueEvent(pending != 1 && pending != 4 ? (byte) 2 : (byte) 3, touchX, touchY);

            pending = 2;
            return;
        }
    }

    public void keyRepeated(int keyCode)
    {
        // Repeats are queued like fresh presses, so a held key keeps moving focus.
        keyPressed(keyCode);
    }

    //---- display a confirm-dialog ------------------------------------------//
    // titles - comma separated pairs of label and value
    public static void showConfirmDialog(String titles, String forms, byte callerScreenId)
    {
        String[] attrTitles = splitString(titles, ',');

        // Each pair of titles becomes one entry in a '|'-separated layout, followed by a cancel
        // entry l_c.
        String screenPi = forms + ",,,,dcb&0CC4D525D+dcz++++++++,2,-1,157,-3";

        // titles must hold an even number of fields, since each step reads the field after
        // elementPtr. Entry keys use the field index, so "A,1,B,2" gives l_0 and l_2.
        for (int elementPtr = 0; elementPtr < attrTitles.length; elementPtr += 2)
        {
            screenPi += "|l,l_" + elementPtr + "," + attrTitles[elementPtr] + "+true+,-5," + (elementPtr == 0 ? "6" : "-2") + ",0,0,,dcll+dclr+B," + attrTitles[elementPtr + 1];
        }

        String layout = screenPi + "|l,l_c,\u041e\u0442\u043c\u0435\u043d\u0430+true+,0,-7,0,0,,dcdl+dcdr+W,10";
        // Overwrites the layout of screen 77 each time, so only the latest dialog is kept.
        formLayouts[77] = layout;
        openScreenArg((byte) 77, callerScreenId);
    }

    /**
     * load global color definition
     */
    public static void loadColors()
    {
        String[] colorValues = splitString("0485158+fc+W+fs+W+++++", '+');
        // The fixed spec must split into exactly 10 fields, or all defaults stay. Empty fields
        // keep their default. Field 5 feeds anchorY and field 6 anchorX.
        if (colorValues.length == 10)
        {
            backgroundColor = parseColorOrRef(colorValues[0], 9618687);
            textColor = parseColorOrRef(colorValues[1], 4230344);
            dimColor = parseColorOrRef(colorValues[3], 11184810);
            anchorY = parseColorOrRef(colorValues[5], Integer.MIN_VALUE);
            anchorX = parseColorOrRef(colorValues[6], Integer.MIN_VALUE);
            highlightColor = parseColorOrRef(colorValues[7], 16711422);
            borderWidth = parseColorSpec(colorValues[8], 2);
            borderWidth2 = parseColorSpec(colorValues[9], 2);

            entryDrawMode = parseColorSpec(colorValues[2], 2);
            gap = parseColorSpec(colorValues[4], 2);
        }
    }

    /**
     * @return 1 if the body can scroll up, 2 if it can scroll down
     */
    public int getScrollDirections()
    {
        int ret = 0;
        if (scrollOffset > 0)
        {
            // Bit 1 means the body can scroll up and bit 2 down. With offset 0, bodyHeight 200 and
            // content 350 the result is 2.
            ret |= 1;
        }
        if (scrollOffset + bodyHeight < getContentHeight())
        {
            ret |= 2;
        }
        return ret;
    }

    public void addWidget(Widget item, byte kind)
    {
        addWidgetAt(item, kind, -1);
    }

    public static byte mapCommandCode(byte command)
    {
        switch (command)
        {
            case 6:
                return 1;
            case 12:
                return 2;
            case 15:
                return 5;
            case 17:
                return 3;
            case 19:
                return 4;
            case 22:
                return 6;
            case 28:
                return 7;
            case 69:
                return 8;
            case 73:
                return 9;
            case 75:
                return 10;
            case 76:
                return 11;
            default:
                return 0;
        }
    }

    public void addWidgetAt(Widget item, byte kind, int position)
    {
        item.type = kind;
        item.ui = this;
        item.updateWidth();

        if (position >= 0)
        {
            items.insertElementAt(item, position);
        }
        else
        {
            items.addElement(item);
        }

        // the first focusable item gets the focus
        if (item.focusable && selectedIndex == -1)
        {
            item.onFocus();
            selectedIndex = (short) (items.size() - 1);
        }
    }

    public void applyPendingScroll()
    {
        // scroll the focused item into view
        if (changed)
        {
            int screenHeight = this.height;
            if (selectedIndex >= 0 && selectedIndex < items.size())
            {
                // ypos is the item's top on screen. Non-last items get 2 extra pixels below, and
                // the last item gets dialogState capped at 2.
                int ypos = ((Widget) items.elementAt(selectedIndex)).top - scrollOffset + bodyTop;
                int ylen = ((Widget) items.elementAt(selectedIndex)).getContentHeight();
                if (selectedIndex < items.size() - 1)
                {
                    ylen += 2;
                }
                else
                {
                    ylen += dialogState > 2 ? 2 : dialogState;
                }
                int yend = ypos + ylen;

                if (!(yend > bodyTop && ypos < screenHeight && yend <= screenHeight && ypos >= bodyTop))
                {
                    // An item above the body is moved to 2 pixels below bodyTop, clamped at 0.
                    // Otherwise its bottom is aligned with height. With bodyTop 30, height 240,
                    // top 300, length 22 and offset 0, the offset grows by 352 - 240 = 112.
                    if (ypos < bodyTop)
                    {
                        scrollOffset -= bodyTop - ypos + 2;
                        if (scrollOffset < 0)
                        {
                            scrollOffset = 0;
                        }
                    }
                    else
                    {
                        scrollOffset += yend - screenHeight;
                    }
                }
            }
            changed = false;
        }
    }

    public int getContentHeight()
    {
        int contentHeight = 0;
        int size = items.size();
        for (int i = 0; i < size; i++)
        {
            Widget item = (Widget) items.elementAt(i);
            if (item.enabled)
            {
                int bottom = item.getContentHeight() + item.top;
                if (bottom > contentHeight)
                {
                    contentHeight = bottom;
                }
            }
        }
        // Disabled items are left out even when they reach lowest.
        return contentHeight + dialogState;
    }

    public boolean scrollUp()
    {
        if ((getScrollDirections() & 1) > 0)
        {
            // Steps at most 10 pixels and stops at 0.
            scrollOffset -= scrollOffset > 10 ? 10 : scrollOffset;
            App.repaint();
            return true;
        }
        return false;
    }

    public boolean scrollDown()
    {
        if ((getScrollDirections() & 2) > 0)
        {
            int pixelsToScroll = getContentHeight() - bodyHeight - scrollOffset;
            // Steps at most 10 pixels and never past the end: with 4 pixels left it scrolls 4.
            scrollOffset += 10 - (pixelsToScroll >= 10 ? 0 : 10 - pixelsToScroll);
            App.repaint();
            return true;
        }
        return false;
    }

    public short previousSelectable()
    {
        short nextIndex = -1;
        if (selectedIndex == 0)
        {
            return nextIndex;
        }
        for (int i = selectedIndex - 1; i >= 0; i--)
        {
            Widget item = (Widget) items.elementAt(i);
            if (item.focusable && item.enabled)
            {
                nextIndex = (short) i;
                break;
            }
        }
        return nextIndex;
    }

    public short nextSelectable()
    {
        short nextIndex = -1;
        if (selectedIndex == items.size())
        {
            return nextIndex;
        }
        for (int i = selectedIndex + 1; i < items.size(); i++)
        {
            Widget item = (Widget) items.elementAt(i);
            if (item.focusable && item.enabled)
            {
                nextIndex = (short) i;
                break;
            }
        }
        return nextIndex;
    }

    public short firstSelectable()
    {
        short nextIndex = -1;
        int size = items.size();
        for (int i = 0; i < size; i++)
        {
            Widget item = (Widget) items.elementAt(i);
            if (item.focusable && item.enabled)
            {
                nextIndex = (short) i;
                break;
            }
        }
        return nextIndex;
    }

    public short lastSelectable()
    {
        short nextIndex = -1;
        for (int i = items.size() - 1; i >= 0; i--)
        {
            Widget item = (Widget) items.elementAt(i);
            if (item.focusable && item.enabled)
            {
                nextIndex = (short) i;
                break;
            }
        }
        return nextIndex;
    }

    public void select(short value)
    {
        if (setSelectedIndex(value))
        {
            requestRepaint();
        }
    }

    public boolean setSelectedIndex(short value)
    {
        // Out-of-range or unchanged values return false without blurring or focusing anything.
        if (value >= 0 && value < items.size())
        {
            if (value != this.selectedIndex)
            {
                // The old item is blurred before the new one is focused. changed makes the next
                // applyPendingScroll bring the new item into view.
                if (this.selectedIndex >= 0 && this.selectedIndex < items.size())
                {
                    ((Widget) items.elementAt(this.selectedIndex)).onBlur();
                }
                this.selectedIndex = value;
                ((Widget) items.elementAt(this.selectedIndex)).onFocus();
                changed = true;
                return true;
            }
            return false;
        }
        return false;
    }

    private int getSliderDirections()
    {
        int slideDirection = 0;

        if (getHeight() - (header != null ? header.getContentHeight() : 0) < getContentHeight())
        {
            slideDirection |= 2;
        }

        if (selectedIndex >= 0 && selectedIndex < items.size())
        {
            Widget item = (Widget) items.elementAt(selectedIndex);
            if (item.type == 5)
            {
                int itemHeight = item.getContentHeight();
                if (((box) item).getContentHeight2() > itemHeight)
                {
                    slideDirection |= 2;
                }

                int totalWidth = ((box) item).getTotalWidth();
                int pageWidth = item.getContentWidth();
                if (((box) item).getRowCount() > 0 && totalWidth > pageWidth)
                {
                    slideDirection |= 1;
                }
            }
        }

        return slideDirection;
    }

    /**
     * recalculate the horizontal slider position
     */
    private void updateHorizontalThumb()
    {
        // Bits 4 and 8 come only from the focused item's getPadding.
        int scrollState = getNavigationFlags();
        if ((scrollState & 4) <= 0)
        {
            sliderX = 7;
            return;
        }
        if ((scrollState & 8) <= 0)
        {
            sliderX = getWidth() - 7;
            return;
        }

        if (selectedIndex >= 0 && selectedIndex < items.size())
        {
            Widget item = (Widget) items.elementAt(selectedIndex);
            if (item.type == 5)
            {
                int firstRow = ((box) item).getRow();
                int numberOfColumns = ((box) item).getColCount();
                if (firstRow < 0)
                {
                    firstRow = 0;
                }
                firstRow++;

                int newPosition = getWidth() * firstRow / numberOfColumns - 7;
                if (newPosition > 0)
                {
                    sliderX = newPosition;
                }
            }
            else
            {
                sliderX = 7;
            }
        }
    }

    /**
     * recalculate the vertical slider position
     */
    private void updateVerticalThumb()
    {
        int scrollState = getNavigationFlags();
        int headerOffset = header != null ? header.getContentHeight() : 0;

        if ((scrollState & 1) <= 0)
        {
            sliderY = 9;
            return;
        }
        if ((scrollState & 2) <= 0)
        {
            sliderY = getHeight() - headerOffset - 9;
            return;
        }

        if (selectedIndex >= 0 && selectedIndex < items.size())
        {
            Widget item = (Widget) items.elementAt(selectedIndex);

            int contentHeight = getContentHeight();
            int pageSize = getHeight() - headerOffset;

            if (item.type == 5)
            {
                int selectedRow = ((box) item).getSelected();
                int numberOfRows = ((box) item).getRowCount();
                if (selectedRow < 0)
                {
                    selectedRow = 0;
                }
                if (numberOfRows > 1)
                {
                    // The thumb travels between 9 and pageSize - 9. Row 3 of 7 with pageSize 220
                    // gives 202 * 3 / 6 + 9 = 110.
                    sliderY = (pageSize - 18) * selectedRow / (numberOfRows - 1) + 9;
                }
                else
                {
                    sliderY = 9;
                }
            }
            else if (contentHeight - pageSize > 0)
            {
                sliderY = (pageSize - 18) * scrollOffset / (contentHeight - pageSize) + 9;
            }
            else
            {
                sliderY = 9;
            }

            if (sliderY < 9)
            {
                sliderY = 9;
            }
        }
    }

    public void requestRepaint()
    {
        changed = true;
        App.repaint();
    }

    /**
     * @return navigation flags of the focused item combined with focus and scroll directions
     */
    public int getNavigationFlags()
    {
        int ret = 0;
        if (selectedIndex >= 0 && selectedIndex < items.size())
        {
            ret = ((Widget) items.elementAt(selectedIndex)).getPadding();
        }
        if (previousSelectable() != -1)
        {
            ret |= 1;
        }
        if (nextSelectable() != -1)
        {
            ret |= 2;
        }
        // Bits 1 and 2 are set when focus can move or the body can scroll that way.
        return ret | getScrollDirections();
    }

    /**
     * Changes the enabled status of one widget
     * @param form the form holding the widget
     * @param widgetKey the key of the widget
     * @param ensure the new state
     */
    public static boolean setWidgetEnabled(FormController form, String widgetKey, boolean ensure)
    {
        if (form == null)
        {
            return false;
        }

        Widget item = form.findWidgetByName(widgetKey);
        if (item == null)
        {
            return false;
        }

        // Changes only the look and focusability; the item's enabled field is untouched.
        item.useDisabledColor = !ensure;
        item.setFocusable(ensure);

        // a disabled check box gets unchecked
        if (item.type == 3 && !ensure)
        {
            ((ToggleButton) item).setChecked(false);
        }

        return true;
    }

    public Widget findWidgetByName(String key)
    {
        for (int i = 0; i < items.size(); i++)
        {
            Widget item = (Widget) items.elementAt(i);
            // Returns the first exact match; every item key must be non-null for compareTo.
            if (item.key.compareTo(key) == 0)
            {
                return item;
            }
        }
        return null;
    }

    public static int parseColor(String c, int index)
    {
        if (c.length() > 0)
        {
            try
            {
                // The hex value is shifted left by 8 and the low byte carries 128 plus index. "ff"
                // with index 1 gives 0xff00 + 129 = 0xff81. Invalid hex gives index alone.
                return ((int) Long.parseLong(c, 16) << 8) + 128 + index;
            }
            catch (Exception ex)
            {
                return index;
            }
        }
        return index;
    }

    private static int parseColorSpec(String p, int pDefault)
    {
        // The first letter picks the tag passed as index: S 1, N 2, W 3, B 131. A bare prefix such
        // as "W" yields just 3. Null, empty or any other prefix gives pDefault.
        if (p != null && p.length() > 0)
        {
            if (p.charAt(0) == 'S')
            {
                return parseColor(p.substring(1), 1);
            }
            if (p.charAt(0) == 'N')
            {
                return parseColor(p.substring(1), 2);
            }
            if (p.charAt(0) == 'W')
            {
                return parseColor(p.substring(1), 3);
            }
            if (p.charAt(0) == 'B')
            {
                return parseColor(p.substring(1), 131);
            }
        }
        return pDefault;
    }

    public static int parseColorOrRef(String p, int pDefault)
    {
        if (p.length() < 1)
        {
            return pDefault;
        }
        if (p.compareTo("TRANSPARENT") == 0)
        {
            return Integer.MIN_VALUE;
        }
        // A leading '0' marks a hex literal; bad digits throw NumberFormatException here.
        if (p.charAt(0) == '0')
        {
            return (int) Long.parseLong(p, 16);
        }

        // reference to a global color
        int cIndex = App.findColor(p);
        if (cIndex > 0)
        {
            return -cIndex;
        }

        return pDefault;
    }
}
