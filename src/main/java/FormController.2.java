import java.util.Random;
import java.util.Timer;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class FormController extends Canvas {
    public static String buildVersion = "mf.3.32_432x240";
    public byte screenId = -1;
    private byte anchor = -1;
    public Vector items = null;
    public int offsetX;
    public int offsetY;
    public int width;
    public int height;
    public static int defaultTimeout = 1000;
    private boolean dirty = false;
    public static int fontHeight = parseIntOr("18", 18);
    private int backColor;
    private int alpha = 255;
    private int accentColor = Integer.MIN_VALUE;
    private int[] buffer = null;
    public static int headerColor = 9618687;
    public static int marginX = 2;
    public static int marginY = 2;
    public static int selectionColor = Integer.MIN_VALUE;
    public static int frameColor = Integer.MIN_VALUE;
    public static int textColor = 16711422;
    public static int highlightColor = 4230344;
    public static int dimColor = 11184810;
    public static int paddingX = 2;
    public static int paddingY = 2;
    public SoftKeyBar settings = null;
    private static boolean started = false;
    public static int leftSoftKey = -6;
    public static int rightSoftKey = -7;
    /**
     * Created at class load, at the fixed 432x240 size used throughout this class.
     */
    public static Image backBuffer = Image.createImage(432, 240);
    public static int drawX;
    public static int drawY;
    public static int[] pixelBuffer = null;
    public static int touchX;
    public static int touchY;
    public static int touchIndex = -1;
    public static int dragX;
    public static int dragY;
    public static int dragDelta;
    public TextItem header;
    public static int cursorCol = 0;
    public static int visibleColumns = 3;
    public static int cursorRow = 0;
    public static int visibleRows = 4;
    public static int firstIndex = 0;
    public static int pageSize = 4;
    private static FormController instance = null;
    public static byte defaultLevel = 6;
    public static byte currentLevel = 6;
    public static int tabIndex = 0;

    /**
     * Dispatches queued input events: type 0 is a key, 1 a click,
     * 2 to 4 are drag steps (3 starts, 2 moves, 4 ends).
     */
    public static final Thread updater = new Thread() {
        public void run() {
            FormController.isLoading = true;
            while (FormController.isLoading) {
                try {
                    // The 10 ms pause lets events build up, so drag moves can be merged within one
                    // batch.
                    Thread.sleep(10L);
                } catch (Exception e) {}
                Integer[] codes;
                Integer[] args;
                Byte[] types;
                // All three queues are copied and cleared under one lock, so codes, args and types
                // stay aligned by index. Each event must add one entry to every queue, because
                // args[i] and types[i] are read for every index of codes.
                synchronized (FormController.updater) {
                    if (FormController.getRows().size() < 1) {
                        try {
                            // This waits only when the first queue is empty, and not in a loop. A
                            // wake-up with nothing queued just gives zero-length arrays and
                            // another pass.
                            FormController.updater.wait();
                        } catch (InterruptedException e) {}
                    }
                    codes = new Integer[FormController.getRows().size()];
                    FormController.getRows().copyInto(codes);
                    FormController.getRows().removeAllElements();
                    args = new Integer[FormController.getStatuses().size()];
                    FormController.getStatuses().copyInto(args);
                    FormController.getStatuses().removeAllElements();
                    types = new Byte[FormController.getValues().size()];
                    FormController.getValues().copyInto(types);
                    FormController.getValues().removeAllElements();
                }
                // If loading was switched off in the meantime, the drained batch is dropped rather
                // than dispatched.
                if (FormController.isLoading) {
                    for (int i = 0; i < codes.length; i++) {
                        if (types[i].byteValue() == 0) {
                            FormController.handleKey(codes[i].intValue());
                        } else if (types[i].byteValue() == 1) {
                            FormController.dispatchClick(codes[i].intValue(), args[i].intValue());
                        } else {
                            if (types[i].byteValue() == 2) {
                                // a move is skipped when another move or the end follows before the next click or start
                                boolean superseded = false;
                                // Key events in between neither supersede a move nor stop the
                                // scan. For example, types 3,2,2,0,2,4 dispatch only the start,
                                // the key and the end.
                                for (int next = i + 1; next < codes.length; next++) {
                                    if (types[next].byteValue() == 2 || types[next].byteValue() == 4) {
                                        superseded = true;
                                        break;
                                    }
                                    if (types[next].byteValue() == 1 || types[next].byteValue() == 3) {
                                        break;
                                    }
                                }
                                if (superseded) {
                                    continue;
                                }
                            }
                            // Type 3 maps to mode 0, type 4 to mode 2, and type 2 or any other
                            // value above 1 to mode 1.
                            FormController.dragScroll(codes[i].intValue(), args[i].intValue(),
                                    types[i].byteValue() == 3 ? 0 : types[i].byteValue() == 4 ? 2 : 1);
                        }
                    }
                }
            }
        }
    };
    private static Vector eventCodes;
    private static Vector eventArgs;
    private static Vector eventTypes;
    public static boolean isLoading;
    public static int lastKeyCode;
    public static long lastKeyTime;
    public static boolean keyRepeat;
    public static boolean keyHeld;
    private static int pressX;
    private static int pressY;
    public static byte dialogKind;
    public short selectedIndex2 = -1;
    public int scrollOffset = 0;
    private int bufferHeight = 0;
    private int dialogState = 0;
    public int viewX;
    public int viewY;
    public int viewHeight;
    public boolean dirty3 = false;
    private int touchState = 0;
    public static short commandCode;
    public static double accountBalance;
    public static int orderCount;
    public static int positionCount;
    public static byte accountType;
    public static String[] accountNames;
    public static byte[] accountFlags;
    public static byte[] statusBytes;
    private static short currentSlot;
    private static double minPrice;
    private static double maxPrice;
    public static FormController activeInstance;
    public byte focusIndex = -1;
    public static int requestId;
    public static int responseId;
    public static int pageIndex;
    public static int pageCount;
    public static String login;
    public static String password;
    public static boolean savePassword;
    public static String firstName;
    public static String lastName;
    public static String middleName;
    public static String email;
    public static String phone;
    public static String country;
    public static boolean isResident;
    public static String city;
    public static boolean agreed;
    public static boolean subscribed;
    public static String birthDate;
    public static String address;
    public static String zipCode;
    public static String region;
    public static String street;
    public static String building;
    public static String apartment;
    public static String passportSeries;
    public static String passportNumber;
    public static String passportIssuer;
    public static String taxNumber;
    public static String bankName;
    public static String bankAccount;
    public static String bankCode;
    public static String referrer;
    public static String promoCode;
    public static byte gender;
    public static byte docType;
    public static String nickname;
    public static String secretQuestion;
    public static String passportDate;
    public static boolean notifyByEmail;
    public static String secretAnswer;
    public static String comment;
    public static String occupation;
    public static String employer;
    public static String jobTitle;
    public static String income;
    public static String fundsSource;
    public static String experience;
    public static final short[] depositAmounts;
    public static byte depositIndex;
    public static int[] ids;
    public static String[] instrumentNames;
    public static double[] bidPrices;
    public static double[] askPrices;
    public static int[] barCounts;
    public static byte[] digits;
    public static boolean[] enabledFlags;
    public static int activeCount;
    public static int[] volumes;
    public static short[] spreads;
    public static String[] itemDescriptions;
    public static String[] fieldValues;
    public static String[] itemCategories;
    public static byte[] activeIndexes;
    public static byte[] activeFlags;
    public static byte[] itemTypes;
    public static boolean[] selectedFlags;
    public static boolean[] visibleFlags;
    public static int listOffset;
    public static int listSize;
    public static boolean sortAscending;
    public static boolean showClosed;
    public static boolean showPending;
    public static int listSelection;
    public static int buttonHeight;
    public static boolean orderPending;
    public static byte orderType;
    public static boolean useStopLoss;
    public static boolean useTakeProfit;
    public static boolean useTrailing;
    public static boolean useExpiry;
    public static int expiryIndex;
    public static boolean confirmOrders;
    public static String orderComment;
    public static String orderTicket;
    public static double orderPrice;
    public static double orderVolume;
    public static double limitValue;
    public static double limitPrice;
    public static double stopLoss;
    public static double takeProfit;
    public static double currentPrice2;
    public static String symbol;
    public static double bid;
    public static double ask;
    public static double high;
    public static double low;
    public static int digitsCount;
    public static boolean tradingEnabled;
    public static int updateInterval;
    public static Timer refreshTimer;
    public static byte chartPeriod;
    public static byte chartType;
    public static int historyIndex;
    public static int historyPage;
    public static byte[][] historyData;
    public static short[] historyLengths;
    public static byte[] historyTypes;
    public static double[] openPrices;
    public static double[] closePrices;
    public static double[] highPrices;
    public static double[] lowPrices;
    public static double[] profits;
    public static double[] swaps;
    public static byte[] dealTypes;
    public static int[] openTimes;
    public static int[] closeTimes;
    public static boolean historyLoaded;
    public static int historySelection;
    public static String historyFromDate;
    public static String historyToDate;
    public static boolean historyAllTime;
    public static int ordersSelection;
    public static byte[][] ordersData;
    public static short[] ordersLengths;
    public static byte[] ordersTypes;
    public static int reportIndex;
    public static int reportPage;
    public static String reportFromDate;
    public static String reportToDate;
    public static boolean reportAllTime;
    public static byte[][] reportData;
    public static short[] reportLengths;
    public static boolean newsLoaded;
    public static int newsIndex;
    public static int newsPage;
    public static byte[][] newsData;
    public static short[] newsLengths;
    public static String newsFilter;
    public static double[] quoteBids;
    public static double[] quoteAsks;
    public static byte[] quoteDirections;
    public static byte[] quoteDigits;
    public static int transferIndex;
    public static String transferFromDate;
    public static String transferToDate;
    public static boolean transferAllTime;
    public static byte[] transferTypes;
    public static String[][] paymentMethods;
    public static String[][] paymentCurrencies;
    public static String[][] paymentLimits;
    public static String[][] paymentFees;
    public static String[][] paymentTerms;
    public static String[][] withdrawMethods;
    public static String[][] withdrawCurrencies;
    public static String[][] withdrawLimits;
    public static String[][] withdrawFees;
    public static String[][] withdrawTerms;
    public static double minAmount;
    public static double maxAmount;
    public static boolean paymentsLoaded;
    public static String paymentFromDate;
    public static String paymentToDate;
    public static boolean paymentAllTime;
    public static byte[][] paymentData;
    public static short[] paymentLengths;
    public static boolean messageShown;
    public static String messageText;
    public static boolean chatOpen;
    public static String chatText;
    public static String chatUser;
    public static String chatTopic;
    public static int noticeId;
    public static int currentPage;
    public static int noticeSelection;
    public static int noticeCount;
    public static byte[] byteArrayK;
    public static int[] blockOffsets;
    public static String buttonLabel;
    public static byte levelA2;
    public static byte levelB2;
    public static int alertIndex;
    public static int alertCount;
    public static boolean alertsEnabled;
    public static int[] periodMinutes;
    public static boolean showGrid;
    public static boolean showVolumes;
    public static boolean showAsk;
    public static boolean showPeriodSeparators;
    public static boolean autoScroll;
    public static final Object lock;
    public static int[] indicatorParams;
    public static double[] indicatorValues;
    public static byte[] indicatorTypes;
    public static byte[] indicatorColors;
    public static int indicatorIndex;
    public static double chartScale;
    public static boolean[] indicatorVisible;
    public static boolean[] lineVisible;
    public static int chartShift;
    public static boolean crosshairMode;
    public static boolean zoomMode;
    public static boolean drawMode;
    public static double crosshairPrice;
    public static byte drawTool;
    public static boolean objectSelected;
    public static int objectCount;
    public static int objectIndex;
    public static int objectX;
    public static int objectY;
    public static boolean objectMoving;
    public static int objectAnchor;
    public static String objectName;
    public static boolean alertMode;
    public static int alertSelection;
    public static int[] alertIds;
    public static String[] alertSymbols;
    public static int alertTop;
    public static int alertScroll;
    public static String alertText;
    public static String[] symbolGroups;
    public static int[] groupSizes;
    public static int[] groupOffsets;
    public static TextInputScreen activeInput;
    public static String[] groupNames;
    public static Vector[] groupSymbols;
    public static String[] favoriteSymbols;
    public static int[] favoriteIds;
    public static short[] favoriteOrder;
    public static short favoriteCount;
    public static byte[] favoriteDigits;
    public static boolean[] favoriteFlags;
    public static double[] favoritePrices;
    public static boolean favoritesChanged;
    public static byte sortMode;
    public static int[] mailIds;
    public static String[] mailSubjects;
    public static int[] mailTimes;
    public static int[] mailSizes;
    public static Random random;
    public static String sessionId;
    public static Vector tradeLog;
    public static Vector orderLog;
    public static Vector alertLog;
    public static Vector mailLog;
    public static Vector newsLog;
    public static Vector errorLog;
    public static boolean logEnabled;
    private static int logSize;
    public static double margin;
    public static String[] tariffNames;
    public static int[] tariffIds;
    public static String[] tariffDescriptions;

    static {
        // The loop runs on this wrapper thread. The updater object itself is never started; it
        // serves only as the monitor that the queue code locks and notifies.
        new Thread(updater).start();
        eventCodes = new Vector();
        eventArgs = new Vector();
        eventTypes = new Vector();
        lastKeyCode = -999;
        lastKeyTime = 0L;
        keyRepeat = false;
        keyHeld = false;
        dialogKind = 0;
        commandCode = 0;
        accountBalance = 0.0;
        accountType = 0;
        statusBytes = new byte[5];
        currentSlot = -1;
        activeInstance = null;
        pageIndex = 0;
        pageCount = 1;
        savePassword = false;
        subscribed = false;
        birthDate = "1982-01-30";
        gender = 0;
        docType = 0;
        passportDate = "2003-01-30";
        notifyByEmail = true;
        depositAmounts = new short[]{1500, 3000, 5000, 7000, 20000};
        // Index 1 selects 3000 as the default deposit.
        depositIndex = 1;
        ids = null;
        instrumentNames = null;
        bidPrices = null;
        askPrices = null;
        barCounts = null;
        activeCount = 0;
        volumes = null;
        spreads = null;
        itemDescriptions = null;
        fieldValues = null;
        itemCategories = null;
        activeIndexes = null;
        activeFlags = null;
        itemTypes = null;
        selectedFlags = null;
        visibleFlags = null;
        listOffset = 0;
        listSize = 0;
        sortAscending = false;
        showClosed = false;
        showPending = false;
        listSelection = 0;
        orderType = 6;
        tradingEnabled = false;
        updateInterval = 0;
        refreshTimer = null;
        chartType = 0;
        historyIndex = -1;
        historyPage = -1;
        historyLoaded = false;
        historySelection = -1;
        historyFromDate = currentDate();
        historyToDate = currentDate();
        historyAllTime = true;
        reportIndex = -1;
        reportPage = -1;
        reportFromDate = currentDate();
        reportToDate = currentDate();
        reportAllTime = true;
        newsLoaded = false;
        newsIndex = -1;
        newsPage = -1;
        newsFilter = "";
        transferIndex = -1;
        transferFromDate = currentDate();
        transferToDate = currentDate();
        transferAllTime = true;
        paymentsLoaded = false;
        paymentFromDate = currentDate();
        paymentToDate = currentDate();
        paymentAllTime = true;
        messageShown = false;
        messageText = "";
        chatOpen = false;
        chatText = "";
        chatUser = "";
        chatTopic = "";
        noticeId = -1;
        currentPage = -1;
        noticeSelection = -1;
        noticeCount = 0;
        blockOffsets = null;
        levelA2 = 2;
        levelB2 = 5;
        alertsEnabled = true;
        // Bar periods in minutes: 1440 is one day, 10080 seven days and 43200 thirty days. Index 0
        // holds 0.
        periodMinutes = new int[]{0, 1, 5, 15, 30, 60, 240, 1440, 10080, 43200};
        showGrid = false;
        showVolumes = false;
        showAsk = false;
        showPeriodSeparators = true;
        autoScroll = false;
        lock = new Object();
        indicatorIndex = -1;
        chartScale = 0.0;
        indicatorVisible = null;
        lineVisible = new boolean[8];
        chartShift = 0;
        crosshairMode = false;
        zoomMode = false;
        drawMode = false;
        crosshairPrice = 0.0;
        drawTool = 0;
        objectSelected = false;
        objectIndex = -1;
        objectX = -1;
        objectY = -1;
        objectMoving = false;
        objectAnchor = -1;
        alertMode = false;
        alertSelection = 0;
        alertIds = null;
        alertSymbols = null;
        alertTop = 0;
        alertScroll = 0;
        alertText = "";
        symbolGroups = null;
        groupSizes = null;
        activeInput = null;
        favoriteCount = 0;
        favoritesChanged = false;
        sortMode = 0;
        mailIds = null;
        mailSubjects = null;
        mailTimes = null;
        mailSizes = null;
        random = new Random();
        tradeLog = null;
        orderLog = null;
        alertLog = null;
        mailLog = null;
        newsLog = null;
        errorLog = null;
        logEnabled = false;
        margin = 0.0;
        tariffNames = null;
        tariffIds = null;
    }

    /**
     * Overrides Canvas so that layout code sees this form's region, not the display size.
     */
    public int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return this.height;
    }

    public FormController(TextItem header, SoftKeyBar settings) {
        // Covers the full 432x240 screen, less the soft-key bar height when a bar is given.
        this(header, 0, 0, 432, settings != null ? 240 - settings.getBarHeight() : 240, settings);
    }

    public FormController(TextItem header, int x, int y, int w, int h, SoftKeyBar settings) {
        this.setFullScreenMode(true);
        this.settings = settings;
        if (settings != null) {
            // Gives the soft-key bar a back reference to this screen.
            settings.screen = this;
        }

        this.offsetX = x;
        this.offsetY = y;
        // a width below 1 is taken as an offset from the right screen edge
        if (w < 1) {
            // For example, x = 10 and w = -20 give a width of 432 - 10 - 20 = 402.
            this.width = 432 - x + w;
        } else {
            this.width = w;
        }

        // Unlike the width, any height below 1 fills to the bottom edge and the value of h is not
        // used, so y = 30 gives 210.
        if (h < 1) {
            this.height = 240 - y;
        } else {
            this.height = h;
        }

        this.header = header;
        if (this.header != null) {
            this.header.showIcon = true;
            this.header.canvas = this;
            this.header.onResize();
        }

        this.items = new Vector();
    }

    public int getAction() {
        // Returns screenId widened to int, which is -1 until a screen id is assigned.
        return this.screenId;
    }

    public static void loadSettings(FormController screen) {
        // Missing or unparsable fields fall back to 0.
        buttonHeight = parseIntOr(getOptionValue(screen, "lst2_dl_vol"), 0);
        limitValue = parseDoubleOr(getTextValue(screen, "e_limt"), 0.0);
        limitPrice = parseDoubleOr(getTextValue(screen, "e_stp"), 0.0);
        // The price field is read only on screen 9; on other screens currentPrice2 keeps its
        // earlier value.
        if (screen.screenId == 9) {
            currentPrice2 = parseDoubleOr(getTextValue(screen, "e_d_price"), 0.0);
        }
    }

    public static void updateLayout(FormController screen) {
        switch (screen.screenId) {
            case 78:
                {
                    CanvasItem closeLabel = screen.findWidgetByName("l_cls");
                    // Right-aligns the close label 2 px inside the edge. The lookup must find
                    // l_cls, since the result is used without a null check. For example, offset 0,
                    // width 432 and label width 30 give x = 400.
                    closeLabel.setX(screen.offsetX + screen.getWidth() - closeLabel.contentWidth() - 2);
                    // blockOffsets holds two entries per page: the even one feeds l_tm and the odd
                    // one the body. currentPage must be 0 or more, so its initial -1 must be
                    // replaced before this screen is laid out.
                    setItemText(screen, "l_tm", decodeString(byteArrayK, blockOffsets[2 * currentPage]));
                    // wraps the body to get its first two lines
                    TextItem body = new TextItem("", 4, 0);
                    body.setText(decodeString(byteArrayK, blockOffsets[1 + (currentPage << 1)]));
                    // Wraps at 90% of the inner width. For example, width 432 gives 9 * 428 / 10 =
                    // 385 after integer division.
                    body.onResize(9 * (screen.getWidth() - 4) / 10);
                    body.layoutLines(true, false, 0);
                    setItemText(screen, "l_c1", body.lines.size() > 0 ? body.lines.elementAt(0).toString() : "");
                    if (body.lines.size() > 1) {
                        setItemText(screen, "l_c2", body.lines.elementAt(1).toString());
                    } else {
                        setHidden(screen, "l_c2", false);
                    }
                    setItemText(screen, "l_bn", buttonLabel);
                    CanvasItem frame = screen.findWidgetByName("l_f");
                    CanvasItem secondLine = screen.findWidgetByName("l_l2");
                    if (frame != null && secondLine != null) {
                        // Stretches the frame's content height down to the top of l_l2; this is
                        // skipped when either widget is absent.
                        frame.setContentHeight(secondLine.getTop());
                    }
                    break;
                }
            default:
                break;
        }
    }

    private static void updateEntryTime(FormController screen, int index) {
        if (ChartState.chartData != null) {
            // Only when levelB2 is 0 does the time field become an FTIMEMS input capped at 12
            // characters. The widget must be a TextInputScreen, or the cast fails.
            if (levelB2 == 0) {
                CanvasItem timeField = screen.findWidgetByName("e_tm" + index);
                if (timeField != null) {
                    ((TextInputScreen) timeField).setInputMode("FTIMEMS");
                    ((TextInputScreen) timeField).setMaxSize((short) 12);
                }
            }

            // Field names carry the index, so index 2 targets e_dt2 and e_tm2. Nothing changes
            // when no chart data is loaded.
            setText(screen, "e_dt" + index, ChartState.chartData.getDate(index));
            setText(screen, "e_tm" + index, ChartState.chartData.getTime(index));
        }
    }

    private static void updateEntryPrice(FormController screen, int index) {
        // Date and time are written before the price, and each step has its own chart data check.
        updateEntryTime(screen, index);
        if (ChartState.chartData != null) {
            setText(screen, "e_pr" + index, ChartState.chartData.getPrice(index));
        }
    }

    private static void updateClearState(FormController screen) {
        if (ChartState.chartData != null) {
            // The count is narrowed to a byte, so counts above 127 wrap to negative values; for
            // example, 128 becomes -128.
            setOptionIndex(screen, "ls_clr", (byte) ChartState.chartData.getCount());
        }
    }

    private static void updateChannelFlag(FormController screen) {
        if (ChartState.chartData != null) {
            setItemText(screen, "ch_f", ChartState.chartData.trend);
        }
    }

    private static void updateLevels(FormController screen, double[] values) {
        if (ChartState.chartData != null) {
            for (int i = 0; i < values.length; i++) {
                // Fields are numbered from 1, so values[0] fills e_l1. values must not be null
                // whenever chart data exists.
                setText(screen, "e_l" + (i + 1), formatDecimals(values[i], 2));
            }
        }
    }
}
