/*
 * Keeps the one price chart's bars, view, indicator results and drawing objects in static fields,
 * and paints them as a canvas item. The loader fills the bar arrays, then calls prepareBuffers and
 * setDate for each bar. refresh and applyTick fold each live bid into the last bar or roll in a
 * new one, and they clear every indicator's ready flag. paint drains commandQueue, pulls the
 * latest quote, recomputes stale indicator slots through compute, lays out the main area and up to
 * two panes, then draws the grid, figures, bars, overlays and crosshair. The layout fields that
 * paint writes are later read by the key and touch handlers, which map screen points to bars,
 * times and prices through barX, priceY, priceAt, timeAt and figX, so those handlers rely on an
 * earlier paint.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The chart of form 29 (widget "graph"): the bars of the current instrument as a line, bars or
 * Japanese candles, up to five indicators (at most two in panes of their own), open positions,
 * pending orders, the crosshair and the drawing objects. There is one chart, so its state is
 * static. applyChartBars fills the bars; prices are integer points, price = points / priceScale.
 */
public class ChartState extends CanvasItem {

    // ---- bars; slots below historyOffset are free room for bars that arrive live
    public static int[] open, close, high, low, volume;
    /**
     * Date parts of each bar, kept parallel to the price arrays and written only through setDate.
     */
    public static byte[] seconds, minutes, hours, days, months;
    public static short[] years;
    /**
     * Filled by setDate; applyTick also shifts it along with the other bar arrays, so times[i]
     * always belongs to bar i.
     */
    static double[] times;                 // OLE date of each bar
    public static int precision;           // price digits
    /**
     * Rebuilt in prepareBuffers as 10 to the power precision; with precision 5 it is 100000, so a
     * price of 1.23456 is stored as 123456 points.
     */
    public static double priceScale = 1;   // points per price unit, 10^precision
    /**
     * Every loop over bars starts here; indices below it hold no data, and series turns them into
     * NaN for the indicators.
     */
    public static int historyOffset;
    /**
     * Inclusive range of bar indices drawn; paint clamps it to historyOffset..open.length-1 on
     * every redraw.
     */
    public static int firstVisible, lastVisible;
    // crosshair bar and its y from the chart top; -1 when off
    public static int crosshairIndex = -1, crosshairOffset = -1;
    public static double startDate;
    /**
     * Drained by paint; a command of type 16 with code 13 scrolls to the newest bar and reloads
     * both overlays, and any other command is dropped.
     */
    public static final Vector commandQueue = new Vector();
    /**
     * Set from PERIODS by the chart scale; barStart uses it to group ticks into bars, and paint
     * uses it to choose the time label style.
     */
    static int period;                     // minutes of a bar, 0 = ticks

    // ---- indicators by slot; parameters as forms 31-66 and the "indicators" record give them
    public static final short[] period1 = new short[5], period2 = new short[5],
            period3 = new short[5], period4 = new short[5];
    /**
     * Per-slot real parameters, such as the Bollinger width, the SAR step, the adaptive MA speed,
     * envelope percentages, and the CCI and DeMarker levels.
     */
    public static final float[] factor1 = new float[5], factor2 = new float[5];
    /**
     * A false flag makes the next paint call recalculate for that slot; resetIndicators clears all
     * five whenever the bars change.
     */
    public static final boolean[] indicatorReady = new boolean[5];
    /**
     * Each line has one value per bar slot, the same length as close, with NaN where it is
     * undefined.
     */
    public static final double[][][] indicatorValues = new double[5][][];  // slot, line, bar

    // ---- drawing objects
    public static final Vector objects = new Vector();
    public static Figure selectedFigure;
    public static Figure placingFigure;     // the figure whose points are being placed
    public static boolean toolMode;        // selectedFigure is selected on the chart

    /**
     * Bar lengths in minutes, indexed by FormController.chartScale; barStart treats 10080 as
     * weekly and 43200 as monthly bars.
     */
    static final int[] PERIODS = {0, 1, 5, 15, 30, 60, 240, 1440, 10080, 43200};
    /**
     * Zoom steps for barWidth; zoom moves one entry up or down.
     */
    private static final int[] WIDTHS = {2, 3, 4, 6, 8, 12, 16};
    // types that have a form, and those drawn in a pane of their own
    private static final String FORMS = ",1,2,3,5,6,7,8,9,10,11,12,15,17,19,20,21,22,23,24,26,27,29,30,31,32,33,34,35,36,";
    private static final String PANES = ",1,3,7,9,10,11,12,17,19,20,21,22,23,24,30,34,35,36,";
    /**
     * Pane types whose values are in price points, so paintPane labels them with formatPrice
     * instead of two decimals.
     */
    private static final String PRICE_PANES = ",7,12,17,22,";
    /**
     * Indexed by indicator type; the empty entries belong to types that are not computed.
     */
    private static final String[] NAMES = {"", "ADX", "BB", "CCI", "", "MA", "EMA", "MACD", "SAR", "RSI", "ROC",
            "Stoch", "Mom", "", "", "AMA", "", "ATR", "", "Chaikin", "CMO", "DeM", "DPO", "DMI", "EFI", "",
            "Ichimoku", "LR", "", "Env", "OBV", "S/R", "Tirone", "Tirone", "TAI", "TRIX", "UO"};
    /**
     * paintLines picks entry (slot + line) mod 6, so the lines of one indicator differ in colour
     * and neighbouring slots are shifted.
     */
    private static final int[] LINE_COLORS = {0x0000FF, 0xFF6600, 0x009900, 0xCC00CC, 0x996633, 0x00AAAA};

    // ---- layout of the last paint, used by keys and touch
    static int barWidth = 6, visibleCount = 60, chartTop, plotX, plotW, mainTop, mainH, minPrice, maxPrice;
    private static int paneCount, paneH, timeY, chartRight;
    /**
     * paneSlot[k] is the indicator slot drawn in pane k, and paneTop[k] is that pane's top y.
     */
    private static final int[] paneTop = new int[2], paneSlot = new int[2];
    /**
     * delX of -1 makes the tap test in onPointerReleased fail while no delete box is shown.
     */
    private static int delX = -1, delY, delW, delH;          // "Удалить" box of a selected figure
    // overlays: [0] open positions (state 17), [1] pending orders (state 18)
    private static final int[][] linePrices = new int[2][];
    private static final String[][] lineTexts = new String[2][];
    private static final int[] lineCount = new int[2];
    // touch
    private static int pressX, pressLast, dragX, dragY;
    private static boolean dragFigure;

    /**
     * The chart takes focus so that handleKey receives the arrows, FIRE and key 7.
     */
    public ChartState(int x, int y) {
        setX(x);
        setTop(y);
        focusable = true;
    }

    // the chart fills the form below its top
    public void updateHeight() {
        if (canvas != null) {
            FormController f = (FormController) canvas;
            setContentHeight(f.getHeight() - top - (f.header != null ? f.header.getContentHeight() : 0));
        }
    }

    // ---- data from the loader

    public static void prepareBuffers() {
        times = new double[open.length];
        priceScale = 1;
        for (int i = 0; i < precision; i++) {
            priceScale *= 10;
        }
        period = PERIODS[FormController.chartScale];
        resetIndicators();
    }

    /**
     * Stores the OLE date and its calendar parts at index i; split rounds to the nearest
     * millisecond first.
     */
    public static void setDate(double ole, int i) {
        int[] c = split(ole);
        times[i] = ole;
        years[i] = (short) c[0];
        months[i] = (byte) c[1];
        days[i] = (byte) c[2];
        hours[i] = (byte) c[3];
        minutes[i] = (byte) c[4];
        seconds[i] = (byte) c[5];
    }

    /**
     * Shows the newest bars; with 500 bars and visibleCount 60, lastVisible is 499 and
     * firstVisible is 440, never below historyOffset.
     */
    public static void scrollToEnd() {
        if (open != null) {
            lastVisible = open.length - 1;
            firstVisible = Math.max(historyOffset, lastVisible - visibleCount + 1);
        }
    }

    // the price range of the visible bars and of the indicators drawn over them
    public static void rescale() {
        if (open == null) {
            return;
        }
        double mn = Double.MAX_VALUE, mx = -Double.MAX_VALUE;
        int last = Math.min(lastVisible, open.length - 1);
        for (int i = Math.max(firstVisible, historyOffset); i <= last; i++) {
            mn = Math.min(mn, low[i]);
            mx = Math.max(mx, high[i]);
        }
        for (int s = 0; s < 5; s++) {
            double[][] v = indicatorValues[s];
            if (v != null && indicatorReady[s] && !isSeparatePane(FormController.indicatorTypes[s])) {
                for (int k = 0; k < v.length; k++) {
                    for (int i = Math.max(firstVisible, historyOffset); i <= last && i < v[k].length; i++) {
                        if (v[k][i] == v[k][i]) {
                            mn = Math.min(mn, v[k][i]);
                            mx = Math.max(mx, v[k][i]);
                        }
                    }
                }
            }
        }
        if (mn > mx) {
            mn = 0;
            mx = 1;
        }
        int pad = (int) ((mx - mn) / 20) + 1;
        minPrice = (int) Math.floor(mn) - pad;
        maxPrice = (int) Math.ceil(mx) + pad;
    }

    // -1: no figure selected; an unfinished one goes
    public static void setMode(byte mode) {
        toolMode = mode >= 0;
        if (!toolMode) {
            if (placingFigure != null) {
                objects.removeElement(placingFigure);
            }
            selectedFigure = null;
            placingFigure = null;
        }
    }

    // x, y on the screen; -1 turns the crosshair off
    public static void setCrosshair(int x, int y) {
        if (x < 0 || open == null) {
            crosshairIndex = crosshairOffset = -1;
            return;
        }
        crosshairIndex = clampBar(firstVisible + (x - plotX) / barWidth);
        crosshairOffset = Math.max(mainTop, Math.min(y, mainTop + mainH - 1)) - chartTop;
    }

    // ---- live quotes

    // puts the latest bid of the chart instrument into the last bar; true when the chart changed
    public static boolean refresh() {
        if (open == null || times == null || !FormController.chartLoaded) {
            return false;
        }
        int idx = FormController.findInstrumentIndex(FormController.currentInstrumentId);
        if (idx < 0 || FormController.bidPoints[idx] <= 0) {
            return false;
        }
        return applyTick((int) Math.floor(FormController.bidPoints[idx] * FormController.pointSizes[idx] * priceScale + 0.5),
                FormController.quoteTimes[idx]);
    }

    /**
     * Returns false when there are no real bars or the close is unchanged, and true when the chart
     * changed, in which case all indicators are marked stale.
     */
    static boolean applyTick(int price, double t) {
        int n = open.length - 1;
        if (n < historyOffset) {
            return false;
        }
        // Compares the tick's bar start with the last bar's start; the 1e-9 day margin keeps
        // rounding noise from opening a new bar.
        double start = barStart(t, times[n]);
        if (start > times[n] + 1e-9) {
            // a new bar: all slots move one down, the oldest bar or a free slot goes
            Object[] a = {open, close, high, low, volume, seconds, minutes, hours, days, months, years, times};
            // Each array moves one slot toward index 0 and slot 0 is lost, so the new bar always
            // lands at the last index.
            for (int k = 0; k < a.length; k++) {
                System.arraycopy(a[k], 1, a[k], 0, n);
            }
            // The free room below historyOffset shrinks by one as live bars arrive.
            if (historyOffset > 0) {
                historyOffset--;
            }
            // When scrolled back, the view moves with its bars so the same bars stay on screen; at
            // the end the view stays put and the new bar comes into sight.
            if (lastVisible < n) {
                lastVisible--;
                firstVisible--;
            }
            // Keeps the crosshair on the same bar after the shift.
            if (crosshairIndex > 0) {
                crosshairIndex--;
            }
            open[n] = close[n] = high[n] = low[n] = price;
            volume[n] = 0;
            setDate(start, n);
        } else {
            // Within the same bar, the tick only moves close and widens high and low; the open and
            // the volume stay as they were.
            if (close[n] == price) {
                return false;
            }
            close[n] = price;
            high[n] = Math.max(high[n], price);
            low[n] = Math.min(low[n], price);
        }
        resetIndicators();
        return true;
    }

    // start of the bar holding time t; last is the start of the last bar
    static double barStart(double t, double last) {
        if (period == 0) {
            return t;
        }
        if (period == 43200) {
            int[] c = split(t);
            // split gives months from 1 while dateToTime takes them from 0, hence the minus one;
            // the result is the first day of the month at midnight.
            return normalizeTime(dateToTime(c[0], c[1] - 1, 1, 0, 0, 0));
        }
        if (period == 10080) {
            // Weeks are counted in 7-day steps from the last bar's start, so new weeks line up
            // with the existing bars.
            return last + 7 * Math.floor((t - last) / 7 + 1e-9);
        }
        return Math.floor(t * 1440 / period + 1e-6) * period / 1440;
    }

    // ---- overlays: 17 open positions, 18 pending orders of the chart instrument

    public static void loadOverlay(byte state) {
        int k = state - 17;
        if (k < 0 || k > 1) {
            return;
        }
        int idx = FormController.findInstrumentIndex(FormController.currentInstrumentId);
        int count = k == 0 ? (FormController.showOpenPositions ? FormController.positionCount : 0) : FormController.orderRowCount;
        int[] p = new int[Math.max(count, 0)];
        String[] s = new String[p.length];
        int n = 0;
        for (int i = 0; i < p.length; i++) {
            if (k == 0 && FormController.positionInstruments[i] == idx) {
                p[n] = toPoints(FormController.positionPrices[i]);
                s[n++] = ((FormController.positionFlags[i] & 4) != 0 ? "Покупка " : "Продажа ") + FormController.positionLots[i];
            } else if (k == 1 && FormController.orderInstruments[i] == idx) {
                p[n] = toPoints(FormController.orderPrices[i]);
                s[n++] = (FormController.orderFlags[i] & 4) != 0 ? "Заявка: покупка" : "Заявка: продажа";
            }
        }
        linePrices[k] = p;
        lineTexts[k] = s;
        lineCount[k] = n;
    }

    /**
     * Hides that overlay by zeroing its count; the stored prices stay until the next loadOverlay.
     */
    public static void clearOverlay(byte state) {
        if (state == 17 || state == 18) {
            lineCount[state - 17] = 0;
        }
    }

    // ---- indicators

    public static boolean hasSettings(byte type) {
        return FORMS.indexOf("," + type + ",") >= 0;
    }

    public static boolean isSeparatePane(byte type) {
        return PANES.indexOf("," + type + ",") >= 0;
    }

    /**
     * Only the flags are cleared, so the old values remain until paint recalculates each slot that
     * has a type.
     */
    public static void resetIndicators() {
        for (int i = 0; i < 5; i++) {
            indicatorReady[i] = false;
        }
    }

    // the slots from slot on have moved down one place
    public static void removeIndicator(int slot) {
        for (int i = slot; i < 5; i++) {
            indicatorReady[i] = false;
            indicatorValues[i] = null;
        }
    }

    /**
     * Marks the slot ready even when there are no bars and the values are null, so paint does not
     * retry on every redraw.
     */
    public static void recalculate(int slot) {
        indicatorValues[slot] = open == null ? null : compute(FormController.indicatorTypes[slot], slot);
        indicatorReady[slot] = true;
    }

    // the lines of indicator type in slot s over all bars; NaN where a line is not defined
    static double[][] compute(int type, int s) {
        int n = close.length, f = historyOffset;
        double[] o = series(open), h = series(high), l = series(low), c = series(close), v = series(volume);
        int p1 = period1[s], p2 = period2[s], p3 = period3[s], p4 = period4[s];
        double f1 = factor1[s], f2 = factor2[s];
        double[] r = nanArray(n);
        switch (type) {
            case 1:   // ADX
            case 23: { // DMI: +DI, -DI
                double[] tr = trueRange(h, l, c), pd = nanArray(n), md = nanArray(n);
                // Bar f has no previous close and so no +DM or -DM; making its true range NaN as
                // well starts all three Wilder averages on the same bar.
                tr[f] = Double.NaN;
                for (int i = f + 1; i < n; i++) {
                    double up = h[i] - h[i - 1], dn = l[i - 1] - l[i];
                    pd[i] = up > dn && up > 0 ? up : 0;
                    md[i] = dn > up && dn > 0 ? dn : 0;
                }
                tr = ma(tr, p1, 2);
                pd = ma(pd, p1, 2);
                md = ma(md, p1, 2);
                for (int i = 0; i < n; i++) {
                    // +DI and -DI are the smoothed moves as percentages of the smoothed true
                    // range; DX is their difference over their sum, and div turns a zero
                    // denominator into 0.
                    pd[i] = 100 * div(pd[i], tr[i]);
                    md[i] = 100 * div(md[i], tr[i]);
                    r[i] = 100 * div(Math.abs(pd[i] - md[i]), pd[i] + md[i]);
                }
                // ADX is a second Wilder average of DX over period1, while DMI returns the two
                // directional lines instead.
                return type == 1 ? new double[][] {ma(r, p1, 2)} : new double[][] {pd, md};
            }
            case 2: { // Bollinger: price type, bars, width
                // period1 selects the price (0 open, 2 low, 3 high, anything else close); the
                // middle line is an SMA over period2 and the bands lie factor1 population standard
                // deviations above and below it.
                double[] x = p1 == 0 ? o : p1 == 2 ? l : p1 == 3 ? h : c, m = ma(x, p2, 0), d = win(x, p2, 3);
                return new double[][] {m, lin(m, 1, d, f1), lin(m, 1, d, -f1)};
            }
            case 3: { // CCI
                // The typical price is (high + low + close) / 3; CCI divides its distance from the
                // SMA by 0.015 times the mean absolute deviation over period1.
                double[] tp = lin(lin(h, 1.0 / 3, l, 1.0 / 3), 1, c, 1.0 / 3), m = ma(tp, p1, 0), d = win(tp, p1, 4);
                for (int i = 0; i < n; i++) {
                    r[i] = div(tp[i] - m[i], 0.015 * d[i]);
                }
                break;
            }
            case 5:
            case 6:
                // Type 5 uses kind 0, a simple average, and type 6 uses kind 1, an exponential
                // one, both over period1 closes.
                return new double[][] {ma(c, p1, type - 5)};
            case 7: { // MACD and its signal line
                // MACD is EMA(period1) minus EMA(period2) of the close, and the signal line is an
                // EMA over period3 of MACD.
                double[] m = lin(ma(c, p1, 1), 1, ma(c, p2, 1), -1);
                return new double[][] {m, ma(m, p3, 1)};
            }
            case 8: { // Parabolic SAR, Wilder
                // At least three real bars are needed, because the loop looks two bars back.
                if (n - f < 3) {
                    break;
                }
                // The acceleration starts at factor1 and grows by factor1 on each new extreme, up
                // to a cap of factor1 or 0.2, whichever is larger.
                double cap = Math.max(0.2, f1), af = f1;
                // The first trend is taken from the first two closes; SAR starts at the first
                // bar's low or high, and the extreme point at the second bar's high or low.
                boolean up = c[f + 1] >= c[f];
                double sar = up ? l[f] : h[f], ep = up ? h[f + 1] : l[f + 1];
                r[f + 1] = sar;
                for (int i = f + 2; i < n; i++) {
                    sar += af * (ep - sar);
                    if (up) {
                        // In an uptrend SAR may not rise above the two previous lows; a low below
                        // it flips the trend, restarts SAR at the extreme point and resets the
                        // acceleration.
                        sar = Math.min(sar, Math.min(l[i - 1], l[i - 2]));
                        if (l[i] < sar) {
                            up = false;
                            sar = ep;
                            ep = l[i];
                            af = f1;
                        } else if (h[i] > ep) {
                            ep = h[i];
                            af = Math.min(af + f1, cap);
                        }
                    } else {
                        // The mirror rule for a downtrend: SAR may not drop below the two previous
                        // highs.
                        sar = Math.max(sar, Math.max(h[i - 1], h[i - 2]));
                        if (h[i] > sar) {
                            up = true;
                            sar = ep;
                            ep = h[i];
                            af = f1;
                        } else if (l[i] < ep) {
                            ep = l[i];
                            af = Math.min(af + f1, cap);
                        }
                    }
                    r[i] = sar;
                }
                break;
            }
            case 9:    // RSI, Wilder
            case 20: { // Chande Momentum Oscillator
                double[] g = nanArray(n), d = nanArray(n);
                for (int i = f + 1; i < n; i++) {
                    g[i] = Math.max(c[i] - c[i - 1], 0);
                    d[i] = Math.max(c[i - 1] - c[i], 0);
                }
                // RSI smooths gains and losses with Wilder's average, while CMO uses plain sums
                // over period1.
                g = type == 9 ? ma(g, p1, 2) : win(g, p1, 0);
                d = type == 9 ? ma(d, p1, 2) : win(d, p1, 0);
                for (int i = 0; i < n; i++) {
                    // RSI = 100·G/(G+D) and CMO = 100·(G−D)/(G+D); with gains 3 and losses 1, RSI
                    // is 75 and CMO is 50.
                    r[i] = type == 9 ? 100 * div(g[i], g[i] + d[i]) : 100 * div(g[i] - d[i], g[i] + d[i]);
                }
                break;
            }
            case 10:   // ROC
            case 12: { // Momentum
                // Starting at f + period1 keeps c[i - period1] on a real bar; ROC is the percent
                // change and Momentum the raw difference in points.
                for (int i = f + p1; i < n; i++) {
                    r[i] = type == 10 ? 100 * div(c[i] - c[i - p1], c[i - p1]) : c[i] - c[i - p1];
                }
                break;
            }
            case 11: { // Stochastic: %K over period1 bars, %D its average over period2
                // %K places the close inside the highest-high to lowest-low range of period1 bars;
                // a flat range gives 0 through div.
                double[] hh = win(h, p1, 1), ll = win(l, p1, 2);
                for (int i = 0; i < n; i++) {
                    r[i] = 100 * div(c[i] - ll[i], hh[i] - ll[i]);
                }
                return new double[][] {r, ma(r, p2, 0)};
            }
            case 15: { // Adaptive MA: EMA(factor1) speed scaled by the standard deviation over period1
                       // set in the min..max range of the last period2 deviations
                double[] sd = win(c, p1, 3), mx = win(sd, p2, 1), mn = win(sd, p2, 2);
                // The usual EMA constant; a factor1 of 9 gives 0.2.
                double a = 2 / (f1 + 1);
                for (int i = f; i < n; i++) {
                    if (mx[i] == mx[i]) {
                        // The step is scaled by where the current deviation lies between its
                        // period2 low and high: at the high it is a full EMA step, at the low the
                        // line holds still. The first defined bar is seeded with its close.
                        r[i] = i > 0 && r[i - 1] == r[i - 1] ? r[i - 1] + a * div(sd[i] - mn[i], mx[i] - mn[i]) * (c[i] - r[i - 1]) : c[i];
                    }
                }
                break;
            }
            case 17:
                return new double[][] {ma(trueRange(h, l, c), p1, 2)};
            case 19: { // Chaikin Oscillator
                for (int i = f; i < n; i++) {
                    // Accumulation/distribution adds ((close − low) − (high − close)) / (high −
                    // low) × volume bar by bar, starting from 0 at bar f; the oscillator is
                    // EMA(period1) minus EMA(period2) of that sum.
                    r[i] = (i > f ? r[i - 1] : 0) + div(c[i] - l[i] - (h[i] - c[i]), h[i] - l[i]) * v[i];
                }
                return new double[][] {lin(ma(r, p1, 1), 1, ma(r, p2, 1), -1)};
            }
            case 21: { // DeMarker
                double[] a = nanArray(n), b = nanArray(n);
                for (int i = f + 1; i < n; i++) {
                    a[i] = Math.max(h[i] - h[i - 1], 0);
                    b[i] = Math.max(l[i - 1] - l[i], 0);
                }
                a = ma(a, p1, 0);
                b = ma(b, p1, 0);
                for (int i = 0; i < n; i++) {
                    // DeMarker is the average up move divided by the average up move plus the
                    // average down move, in 0..1.
                    r[i] = div(a[i], a[i] + b[i]);
                }
                break;
            }
            case 22: { // Detrended Price Oscillator
                double[] m = ma(c, p1, 0);
                for (int i = p1 / 2 + 1; i < n; i++) {
                    // The close is compared with the SMA from period1/2 + 1 bars earlier; with
                    // period1 20 that is 11 bars back.
                    r[i] = c[i] - m[i - p1 / 2 - 1];
                }
                break;
            }
            case 24: { // Elder Force Index, fast and slow
                for (int i = f + 1; i < n; i++) {
                    // Each bar's close change times its volume, smoothed by a fast EMA (period1)
                    // and a slow one (period2).
                    r[i] = (c[i] - c[i - 1]) * v[i];
                }
                return new double[][] {ma(r, p1, 1), ma(r, p2, 1)};
            }
            case 26: { // Ichimoku: Tenkan, Kijun, Senkou A and B (ahead by Kijun), Chikou (back)
                double[] t = mid(h, l, p1), k = mid(h, l, p2);
                // Tenkan and Kijun are midpoints over period1 and period2. Senkou A (their mean)
                // and Senkou B (the midpoint over period3) are moved period2 bars ahead, and
                // Chikou is the close moved period2 bars back.
                return new double[][] {t, k, shift(lin(t, 0.5, k, 0.5), p2), shift(mid(h, l, p3), p2), shift(c, -p2)};
            }
            case 27: { // Linear Regression end point, moved ahead by period2
                // Least squares over the last period1 closes, with j = 0 the oldest, evaluated at
                // j = period1 − 1. Closes 10, 11, 13 give slope 9/6 = 1.5, intercept 29.5/3 ≈
                // 9.83, and an end value of ≈ 12.83.
                for (int i = f + p1 - 1; i < n && p1 > 0; i++) {
                    double sx = 0, sy = 0, sxy = 0, sxx = 0;
                    for (int j = 0; j < p1; j++) {
                        double y = c[i - p1 + 1 + j];
                        sx += j;
                        sy += y;
                        sxy += j * y;
                        sxx += j * j;
                    }
                    double b = div(p1 * sxy - sx * sy, p1 * sxx - sx * sx);
                    r[i] = (sy - b * sx) / p1 + b * (p1 - 1);
                }
                return new double[][] {shift(r, p2)};
            }
            case 29: { // MA Envelopes, % up and down
                double[] m = ma(c, p1, 0);
                // Bands are the period1 SMA scaled up by factor1 percent and down by factor2
                // percent; the zero-weighted second term only fills lin's second argument.
                return new double[][] {lin(m, 1 + f1 / 100, m, 0), lin(m, 1 - f2 / 100, m, 0)};
            }
            case 30: { // On Balance Volume and its average over period1
                for (int i = f; i < n; i++) {
                    // OBV starts at 0 on bar f and adds or subtracts the bar's volume when the
                    // close rises or falls.
                    r[i] = i == f ? 0 : r[i - 1] + (c[i] > c[i - 1] ? v[i] : c[i] < c[i - 1] ? -v[i] : 0);
                }
                return new double[][] {r, ma(r, p1, 0)};
            }
            case 31: { // Support/Resistance: levels of the last period1 fractals of each side, a
                       // fractal being the extreme of period2 / 2 bars on both sides
                int w = Math.max(1, p2 / 2), k = Math.min(p1, 20), nu = 0, nd = 0;
                double[][] lines = new double[2 * k][];
                for (int i = n - 1 - w; i >= f + w && (nu < k || nd < k); i--) {
                    boolean top = nu < k, bottom = nd < k;
                    for (int j = i - w; j <= i + w; j++) {
                        // Bars to the left must be strictly lower (or higher), while bars to the
                        // right may tie, so a flat top or bottom counts once, at its first bar.
                        top &= j == i || (j < i ? h[j] < h[i] : h[j] <= h[i]);
                        bottom &= j == i || (j < i ? l[j] > l[i] : l[j] >= l[i]);
                    }
                    if (top) {
                        // A level runs from the fractal bar to the newest bar; levels of both
                        // sides share one array in the order they are found.
                        lines[nu + nd] = level(n, i, h[i]);
                        nu++;
                    }
                    if (bottom) {
                        lines[nu + nd] = level(n, i, l[i]);
                        nd++;
                    }
                }
                double[][] out = new double[nu + nd][];
                // Trims the array to the levels actually found.
                System.arraycopy(lines, 0, out, 0, out.length);
                return out;
            }
            case 32:   // Tirone Levels, mean method
            case 33: { // and midpoint method
                double[] hh = win(h, p1, 1), ll = win(l, p1, 2), d = lin(hh, 1, ll, -1);
                if (type == 33) {
                    // Midpoint method: highest high minus a third of the range, the middle of the
                    // range, and lowest low plus a third of the range, all over period1.
                    return new double[][] {lin(hh, 1, d, -1.0 / 3), lin(hh, 0.5, ll, 0.5), lin(ll, 1, d, 1.0 / 3)};
                }
                // Mean method: the adjusted mean (hh + ll + close) / 3 gives five lines, am +
                // range, 2·am − ll, am, 2·am − hh and am − range.
                double[] am = lin(lin(hh, 1, ll, 1), 1.0 / 3, c, 1.0 / 3);
                return new double[][] {lin(am, 1, d, 1), lin(am, 2, ll, -1), am, lin(am, 2, hh, -1), lin(am, 1, d, -1)};
            }
            case 34: { // Trend Analysis Index: range of the MA over period2 bars, % of the close
                // The high-to-low range of the period1 SMA over period2 bars, as a percent of the
                // close.
                double[] m = ma(c, p1, 0), hh = win(m, p2, 1), ll = win(m, p2, 2);
                for (int i = 0; i < n; i++) {
                    r[i] = 100 * div(hh[i] - ll[i], c[i]);
                }
                break;
            }
            case 35: { // TRIX
                // TRIX is the one-bar percent change of a triple EMA of the close, all over
                // period1.
                double[] e = ma(ma(ma(c, p1, 1), p1, 1), p1, 1);
                for (int i = 1; i < n; i++) {
                    r[i] = 100 * div(e[i] - e[i - 1], e[i - 1]);
                }
                break;
            }
            case 36: { // Ultimate Oscillator
                double[] bp = nanArray(n), tr = nanArray(n);
                for (int i = f + 1; i < n; i++) {
                    bp[i] = c[i] - Math.min(l[i], c[i - 1]);
                    tr[i] = Math.max(h[i], c[i - 1]) - Math.min(l[i], c[i - 1]);
                }
                double[] a1 = win(bp, p1, 0), a2 = win(bp, p2, 0), a3 = win(bp, p3, 0);
                double[] t1 = win(tr, p1, 0), t2 = win(tr, p2, 0), t3 = win(tr, p3, 0);
                for (int i = 0; i < n; i++) {
                    // Three windows of buying pressure over true range, weighted 4, 2 and 1 and
                    // divided by 7, so the result stays in 0..100.
                    r[i] = 100 * (4 * div(a1[i], t1[i]) + 2 * div(a2[i], t2[i]) + div(a3[i], t3[i])) / 7;
                }
                break;
            }
            default:
                return new double[0][];
        }
        return new double[][] {r};
    }

    // the level lines drawn across a pane: CCI, RSI, Stochastic, CMO, DeMarker
    static double[] levels(int type, int s) {
        switch (type) {
            case 3:
            case 21:
                return new double[] {factor1[s], factor2[s]};
            case 9:
            case 20:
                return new double[] {period2[s], period3[s]};
            case 11:
                return new double[] {period3[s], period4[s]};
            default:
                return new double[0];
        }
    }

    private static double[] nanArray(int n) {
        double[] r = new double[n];
        for (int i = 0; i < n; i++) {
            r[i] = Double.NaN;
        }
        return r;
    }

    /**
     * Turns integer points into doubles and leaves the free room below historyOffset as NaN.
     */
    private static double[] series(int[] a) {
        double[] r = nanArray(a.length);
        for (int i = historyOffset; i < a.length; i++) {
            r[i] = a[i];
        }
        return r;
    }

    /**
     * A zero denominator gives 0 rather than infinity, so flat bars or windows do not break the
     * lines; a NaN numerator still gives NaN.
     */
    private static double div(double a, double b) {
        return b == 0 ? 0 : a / b;
    }

    // ka * a + kb * b
    private static double[] lin(double[] a, double ka, double[] b, double kb) {
        double[] r = new double[a.length];
        for (int i = 0; i < r.length; i++) {
            r[i] = ka * a[i] + kb * b[i];
        }
        return r;
    }

    // value i moved to i + k
    private static double[] shift(double[] a, int k) {
        double[] r = nanArray(a.length);
        for (int i = Math.max(0, -k); i < a.length && i + k < a.length; i++) {
            r[i + k] = a[i];
        }
        return r;
    }

    /**
     * A horizontal line from bar from to the newest bar, with NaN before it.
     */
    private static double[] level(int n, int from, double value) {
        double[] r = nanArray(n);
        for (int i = from; i < n; i++) {
            r[i] = value;
        }
        return r;
    }

    /**
     * The first real bar has no previous close, so it keeps plain high minus low from lin.
     */
    private static double[] trueRange(double[] h, double[] l, double[] c) {
        double[] r = lin(h, 1, l, -1);
        for (int i = historyOffset + 1; i < r.length; i++) {
            r[i] = Math.max(h[i], c[i - 1]) - Math.min(l[i], c[i - 1]);
        }
        return r;
    }

    // middle of the highest high and the lowest low of p bars
    private static double[] mid(double[] h, double[] l, int p) {
        return lin(win(h, p, 1), 0.5, win(l, p, 2), 0.5);
    }

    // over the p values up to each bar: 0 sum, 1 highest, 2 lowest, 3 standard deviation,
    // 4 mean deviation; NaN while the window holds a NaN
    static double[] win(double[] x, int p, int op) {
        double[] r = nanArray(x.length);
        for (int i = p - 1; i < x.length && p > 0; i++) {
            double s = 0, mx = -Double.MAX_VALUE, mn = Double.MAX_VALUE, d = 0;
            boolean ok = true;
            for (int j = i - p + 1; j <= i; j++) {
                ok &= x[j] == x[j];
                s += x[j];
                mx = Math.max(mx, x[j]);
                mn = Math.min(mn, x[j]);
            }
            for (int j = i - p + 1; j <= i && op > 2; j++) {
                double e = x[j] - s / p;
                d += op == 3 ? e * e : Math.abs(e);
            }
            if (ok) {
                r[i] = op == 0 ? s : op == 1 ? mx : op == 2 ? mn : op == 3 ? Math.sqrt(d / p) : d / p;
            }
        }
        return r;
    }

    // moving average: 0 simple, 1 exponential, 2 Wilder's; the smoothed ones start from the
    // simple average of their first p values
    static double[] ma(double[] x, int p, int kind) {
        double[] r = win(x, p, 0);
        for (int i = 0; i < r.length; i++) {
            r[i] /= p;
        }
        double a = kind == 1 ? 2.0 / (p + 1) : 1.0 / p;
        for (int i = 1; i < r.length && kind > 0; i++) {
            if (r[i - 1] == r[i - 1] && x[i] == x[i]) {
                r[i] = r[i - 1] + a * (x[i] - r[i - 1]);
            }
        }
        return r;
    }

    // ---- drawing objects

    // tool n of the objects menu (FormController.chartObjectNames[n - 1]) is figure kind n
    public static void startFigure(int kind) {
        setMode((byte) -1);
        if (open != null && (kind <= 4 || kind == 8)) {
            Figure f = new Figure(kind, FormController.currentInstrumentId);
            objects.addElement(f);
            selectedFigure = placingFigure = f;
            toolMode = true;
            crosshairIndex = crosshairOffset = -1;
        }
        Draw.goBack(true);
    }

    /**
     * Removes every figure, for all instruments, and leaves tool mode.
     */
    public static void clearAll() {
        objects.removeAllElements();
        setMode((byte) -1);
    }

    // dialog 25 asks, and onDialogResult takes selectedFigure out of objects
    static void askDelete() {
        FormController.showDialog("Удаление объекта", "Удалить выбранный объект?", "Да", "Нет", (byte) 25);
    }

    // a finished figure is selected: taps and FIRE edit it, it can be moved and deleted
    static boolean selected() {
        return toolMode && selectedFigure != null && placingFigure == null;
    }

    /**
     * The screen point becomes a bar time and a price. Once the figure has all its points it stops
     * placing but stays selected.
     */
    static void placePoint(int x, int y) {
        placingFigure.addPoint(timeAt(x), priceAt(y));
        if (placingFigure.isComplete()) {
            placingFigure = null;
        }
    }

    // the edit form of the selected figure: 81 vertical, 82 horizontal, 83 two points,
    // 84 three points, 85 Fibonacci
    static void edit() {
        int k = selectedFigure.kind;
        FormController.openScreen((byte) (k == 1 ? 81 : k == 2 ? 82 : k == 4 ? 84 : k == 8 ? 85 : 83));
    }

    // the figure of this instrument drawn within 6 pixels of x, y, or null
    static Figure figureAt(int x, int y) {
        for (int i = objects.size() - 1; i >= 0; i--) {
            Figure f = (Figure) objects.elementAt(i);
            if (f.instrument != FormController.currentInstrumentId || !f.isComplete()) {
                continue;
            }
            int ax = figX(f.x1), ay = priceY(f.y1), bx = figX(f.x2), by = priceY(f.y2);
            double d;
            if (f.kind == 1) {
                d = Math.abs(x - ax);
            } else if (f.kind == 2) {
                d = Math.abs(y - ay);
            } else if (f.kind == 8) {
                d = 99;
                for (int k = 0; k < f.levels.length && x >= Math.min(ax, bx) - 6 && (f.extendLines || x <= Math.max(ax, bx) + 6); k++) {
                    d = Math.min(d, Math.abs(y - priceY(f.levelPrice(k))));
                }
            } else {
                d = segment(x, y, ax, ay, bx, by);
                if (f.kind == 4) {
                    int dy = channelShift(f);
                    d = Math.min(d, segment(x, y, ax, ay + dy, bx, by + dy));
                }
            }
            if (d <= 6) {
                return f;
            }
        }
        return null;
    }

    /**
     * Distance from the point to the segment: the projection is clamped to the ends. For A (0,0),
     * B (10,0) and the point (15,3), t = 1 and the distance is √34 ≈ 5.83.
     */
    private static double segment(int x, int y, int ax, int ay, int bx, int by) {
        double dx = bx - ax, dy = by - ay, len = dx * dx + dy * dy;
        double t = len == 0 ? 0 : Math.max(0, Math.min(1, ((x - ax) * dx + (y - ay) * dy) / len));
        double ex = ax + t * dx - x, ey = ay + t * dy - y;
        return Math.sqrt(ex * ex + ey * ey);
    }

    // pixels from line 1-2 to its parallel through point 3
    private static int channelShift(Figure f) {
        int ax = figX(f.x1), ay = priceY(f.y1), bx = figX(f.x2), by = priceY(f.y2);
        return priceY(f.y3) - (bx == ax ? ay : ay + (by - ay) * (figX(f.x3) - ax) / (bx - ax));
    }

    // ---- time and price

    public static double dateToTime(int year, int month0, int day, int hour, int minute, int second) {
        int y = year - (month0 < 2 ? 1 : 0), m = month0 + 1;
        int era = (y >= 0 ? y : y - 399) / 400, yoe = y - era * 400;
        int doy = (153 * (m > 2 ? m - 3 : m + 9) + 2) / 5 + day - 1;
        long d = era * 146097L + yoe * 365 + yoe / 4 - yoe / 100 + doy - 719468;
        return (d * 86400L + hour * 3600 + minute * 60 + second) * 1000.0;
    }

    // milliseconds since 1970 to an OLE date
    public static double normalizeTime(double ms) {
        return ms / 86400000.0 + 25569;
    }

    // {year, month, day, hour, minute, second, millisecond} of an OLE date
    static int[] split(double ole) {
        long ms = (long) Math.floor(ole * 86400000.0 + 0.5);
        long d = ms / 86400000L;
        int t = (int) (ms - d * 86400000L);
        long z = d - 25569 + 719468, era = (z >= 0 ? z : z - 146096) / 146097;
        int doe = (int) (z - era * 146097);
        int yoe = (doe - doe / 1460 + doe / 36524 - doe / 146096) / 365;
        int doy = doe - (365 * yoe + yoe / 4 - yoe / 100), mp = (5 * doy + 2) / 153, m = mp < 10 ? mp + 3 : mp - 9;
        return new int[] {(int) (yoe + era * 400) + (m <= 2 ? 1 : 0), m, doy - (153 * mp + 2) / 5 + 1,
                t / 3600000, t / 60000 % 60, t / 1000 % 60, t % 1000};
    }

    // style 0 yyyy-mm-dd, 1 dd.mm, 2 hh:mm:ss, 3 hh:mm:ss.mmm, 4 hh:mm, 5 mm.yyyy
    static String formatTime(double ole, int style) {
        int[] c = split(ole);
        switch (style) {
            case 0:
                return c[0] + "-" + two(c[1]) + "-" + two(c[2]);
            case 1:
                return two(c[2]) + "." + two(c[1]);
            case 5:
                return two(c[1]) + "." + c[0];
            default:
                String s = two(c[3]) + ":" + two(c[4]);
                // Milliseconds are padded to three digits by adding 1000 and dropping the first
                // character, so 7 becomes "1007" and then "007".
                return style == 4 ? s : s + ":" + two(c[5]) + (style == 3 ? "." + (c[6] + 1000 + "").substring(1) : "");
        }
    }

    private static String two(int v) {
        return v < 10 ? "0" + v : "" + v;
    }

    static String formatPrice(double points) {
        return format(points / priceScale, precision);
    }

    /**
     * Rounds half up on the absolute value and adds the sign only when something non-zero remains.
     * −2.5 with one digit gives r = 25 and "-2.5", while −0.04 gives r = 0 and "0.0".
     */
    static String format(double v, int digits) {
        long p = 1;
        for (int i = 0; i < digits; i++) {
            p *= 10;
        }
        long r = (long) Math.floor(Math.abs(v) * p + 0.5);
        String s = (v < 0 && r != 0 ? "-" : "") + r / p;
        return digits == 0 ? s : s + "." + (r % p + p + "").substring(1);
    }

    /**
     * Rounds half up into points, the same way refresh rounds bids.
     */
    private static int toPoints(double price) {
        return (int) Math.floor(price * priceScale + 0.5);
    }

    /**
     * Keeps a bar index within the real bars, historyOffset..open.length−1.
     */
    private static int clampBar(int i) {
        return Math.max(historyOffset, Math.min(i, open.length - 1));
    }

    /**
     * The centre of bar i's slot; with plotX 0, barWidth 6 and i = firstVisible + 2, x is 15.
     */
    static int barX(int i) {
        return plotX + (i - firstVisible) * barWidth + barWidth / 2;
    }

    /**
     * maxPrice maps to mainTop and minPrice to the bottom row, and prices outside the range give y
     * values outside the main area. With a range of 1000..1100, mainH 101 and mainTop 20, price
     * 1050 maps to y 70.
     */
    static int priceY(double p) {
        return mainTop + (int) ((maxPrice - p) * (mainH - 1) / (maxPrice - minPrice));
    }

    /**
     * The inverse of priceY, with y first clamped into the main area, so a tap above the chart
     * reads as maxPrice.
     */
    static double priceAt(int y) {
        return maxPrice - (double) (Math.max(mainTop, Math.min(y, mainTop + mainH - 1)) - mainTop) * (maxPrice - minPrice) / (mainH - 1);
    }

    // the time of the bar under x; past the last bar the bar spacing goes on
    static double timeAt(int x) {
        int i = firstVisible + (x - plotX) / barWidth, n = times.length - 1;
        return i < n ? times[clampBar(i)] : times[n] + (i - n) * spacing();
    }

    /**
     * The average bar length in days over the real bars, or 1 when only one bar exists.
     */
    private static double spacing() {
        int a = historyOffset, b = times.length - 1;
        return b > a ? (times[b] - times[a]) / (b - a) : 1;
    }

    // x of a time, between bars in proportion
    static int figX(double t) {
        int a = historyOffset, b = times.length - 1;
        double pos;
        if (t <= times[a] || t >= times[b]) {
            pos = t <= times[a] ? a - (times[a] - t) / spacing() : b + (t - times[b]) / spacing();
        } else {
            while (b - a > 1) {
                int m = (a + b) >> 1;
                if (times[m] <= t) {
                    a = m;
                } else {
                    b = m;
                }
            }
            pos = a + (t - times[a]) / (times[b] - times[a]);
        }
        return plotX + (int) ((pos - firstVisible) * barWidth) + barWidth / 2;
    }

    // ---- keys and touch

    public boolean handleKey(int action, int keyCode) {
        if (open == null || !FormController.chartLoaded) {
            return false;
        }
        int n = open.length - 1;
        if (keyCode == Canvas.KEY_NUM7 && selected()) {
            askDelete();
            return true;
        } else if (action == Canvas.LEFT || action == Canvas.RIGHT) {
            int d = action == Canvas.RIGHT ? 1 : -1;
            if (crosshairIndex >= 0) {
                // The crosshair steps one bar, and the view follows when it leaves the screen; its
                // y snaps to that bar's close.
                crosshairIndex = clampBar(crosshairIndex + d);
                if (crosshairIndex > lastVisible || crosshairIndex < firstVisible) {
                    lastVisible += d;
                }
                crosshairOffset = priceY(close[crosshairIndex]) - chartTop;
            } else {
                // Without a crosshair, the arrows scroll by an eighth of the screen, at least one
                // bar.
                lastVisible += d * Math.max(1, visibleCount / 8);
            }
            // Keeps lastVisible no higher than the newest bar and, when there are enough bars, no
            // lower than a full screen above historyOffset.
            lastVisible = Math.max(Math.min(n, historyOffset + visibleCount - 1), Math.min(lastVisible, n));
        } else if (action == Canvas.UP || action == Canvas.DOWN) {
            zoom(action == Canvas.UP ? 1 : -1);
        } else if (action == Canvas.FIRE) {
            // FIRE places a point at the crosshair while placing, edits a selected figure,
            // otherwise shows the crosshair on the last visible bar, or, when it is already shown,
            // selects the figure under it and hides it.
            if (placingFigure != null && crosshairIndex >= 0) {
                placePoint(barX(crosshairIndex), chartTop + crosshairOffset);
            } else if (selected()) {
                edit();
                return true;
            } else if (crosshairIndex < 0) {
                crosshairIndex = Math.max(historyOffset, Math.min(lastVisible, n));
                crosshairOffset = priceY(close[crosshairIndex]) - chartTop;
            } else {
                Figure f = figureAt(barX(crosshairIndex), chartTop + crosshairOffset);
                setCrosshair(-1, -1);
                if (f != null) {
                    selectedFigure = f;
                    toolMode = true;
                }
            }
        } else {
            return false;
        }
        Draw.repaint();
        return true;
    }

    /**
     * Finds the first width not below the current one and steps from there, clamped at both ends;
     * a width of 6 with d = 1 becomes 8.
     */
    private static void zoom(int d) {
        int k = 0;
        while (k < WIDTHS.length - 1 && WIDTHS[k] < barWidth) {
            k++;
        }
        barWidth = WIDTHS[Math.max(0, Math.min(WIDTHS.length - 1, k + d))];
    }

    // screen coordinates; the chart takes every press on it
    public boolean onPointerPressed(int x, int y) {
        pressX = dragX = x;
        dragY = y;
        pressLast = lastVisible;
        dragFigure = open != null && selected() && figureAt(x, y) == selectedFigure;
        return true;
    }

    // a drag: mode 0 start, 1 move, 2 end; it moves the selected figure or scrolls the bars
    public boolean handleTouch(int x, int y, int lastX, int lastY, int mode) {
        if (open == null || !FormController.chartLoaded) {
            return false;
        }
        if (dragFigure) {
            // The step since the last event becomes a time shift (pixels / barWidth × bar spacing
            // in days) and a price shift from the two clamped y values.
            selectedFigure.moveBy((double) (x - dragX) / barWidth * spacing(), priceAt(y) - priceAt(dragY));
        } else {
            int n = open.length - 1;
            // Scrolling is measured from the press, not from the last event; dragging 30 pixels
            // left with barWidth 6 shows bars 5 later.
            lastVisible = Math.max(Math.min(n, historyOffset + visibleCount - 1), Math.min(pressLast + (pressX - x) / barWidth, n));
        }
        dragX = x;
        dragY = y;
        Draw.repaint();
        return true;
    }

    // a tap: places a point, deletes, edits or selects a figure, zooms on the price scale or
    // moves the crosshair
    public boolean onPointerReleased(int x, int y) {
        if (open == null || !FormController.chartLoaded) {
            return false;
        }
        if (selected() && x >= delX && x < delX + delW && y >= delY && y < delY + delH) {
            askDelete();
            return true;
        } else if (x >= plotX + plotW) {
            zoom(y < mainTop + mainH / 2 ? 1 : -1);
        } else if (placingFigure != null) {
            placePoint(x, y);
        } else {
            Figure f = figureAt(x, y);
            if (f != null && selected() && f == selectedFigure) {
                edit();
                return true;
            }
            setMode((byte) -1);
            if (f != null) {
                selectedFigure = f;
                toolMode = true;
                setCrosshair(-1, -1);
            } else {
                setCrosshair(crosshairIndex >= 0 ? -1 : x, y);
            }
        }
        Draw.repaint();
        return true;
    }

    // ---- painting

    public void paint(Graphics g) {
        int x0 = getX(), y0 = getY(), w = getContentWidth(), h = getContentHeight();
        int fh = Draw.fontHeight(1);
        g.clipRect(x0, y0, w, h);
        g.setColor(0xFFFFFF);
        g.fillRect(x0, y0, w, h);
        if (open == null || times == null || !FormController.chartLoaded || open.length <= historyOffset) {
            text(g, "Ожидание данных", x0 + w / 2, y0 + (h - fh) / 2, 1, 0x808080);
            return;
        }
        // Queued commands are acted on just before drawing.
        while (!commandQueue.isEmpty()) {
            Command c = (Command) commandQueue.elementAt(0);
            commandQueue.removeElementAt(0);
            if (c.type == 16 && c.code == 13) {
                scrollToEnd();
                loadOverlay((byte) 17);
                loadOverlay((byte) 18);
            }
        }
        // the latest quote, also when the redraw was asked for by something else
        refresh();
        int n = open.length - 1;
        // layout: price scale on the right, time scale at the bottom, panes under the bars
        paneCount = 0;
        for (int s = 0; s < 5; s++) {
            byte t = FormController.indicatorTypes[s];
            if (t > 0 && !indicatorReady[s]) {
                recalculate(s);
            }
            if (t > 0 && isSeparatePane(t) && paneCount < 2) {
                paneSlot[paneCount++] = s;
            }
        }
        // The scale is as wide as the newest high's text plus one digit and a margin.
        int scaleW = Draw.stringWidth(formatPrice(high[n]) + "0", 1) + 6;
        chartTop = y0;
        chartRight = x0 + w;
        plotX = x0;
        plotW = w - scaleW;
        timeY = y0 + h - fh - 2;
        // One pane takes 30% of the height above the time scale, and two panes take 25% each.
        paneH = paneCount == 0 ? 0 : (timeY - y0) * (paneCount == 1 ? 30 : 25) / 100;
        mainTop = y0 + fh + 2;
        mainH = timeY - paneCount * paneH - mainTop;
        for (int k = 0; k < paneCount; k++) {
            paneTop[k] = mainTop + mainH + k * paneH;
        }
        // The bar count comes from the plot width, so zooming changes how many bars fit; the view
        // is then clamped as in handleKey.
        visibleCount = Math.max(1, plotW / barWidth);
        lastVisible = Math.max(Math.min(n, historyOffset + visibleCount - 1), Math.min(lastVisible, n));
        firstVisible = Math.max(historyOffset, lastVisible - visibleCount + 1);
        rescale();

        // price grid and scale
        int step = niceStep((maxPrice - minPrice) * (2 * fh + 4) / Math.max(1, mainH));
        // Starts at the first multiple of the step above minPrice.
        for (int p = (minPrice / step + 1) * step; p < maxPrice; p += step) {
            int y = priceY(p);
            g.setColor(0xE8E8E8);
            g.drawLine(plotX, y, plotX + plotW - 1, y);
            text(g, formatPrice(p), plotX + plotW + 3, y - fh / 2, 0, 0x404040);
        }
        // time scale: a label every few bars
        int every = Math.max(1, (Draw.stringWidth("00:00:00", 1) + 12) / barWidth);
        // Ticks show seconds, intraday bars hours and minutes, daily and weekly bars day and
        // month, and monthly bars month and year.
        int style = period == 0 ? 2 : period < 1440 ? 4 : period < 43200 ? 1 : 5;
        g.setColor(0xC0C0C0);
        g.drawLine(plotX, timeY, x0 + w - 1, timeY);
        g.drawLine(plotX + plotW, y0, plotX + plotW, timeY);
        for (int i = firstVisible; i <= lastVisible; i++) {
            if (i % every == 0) {
                g.setColor(0xE8E8E8);
                g.drawLine(barX(i), mainTop, barX(i), timeY - 1);
                text(g, formatTime(times[i], style), barX(i), timeY + 1, 1, 0x404040);
            }
        }

        // clipRect only narrows the clip, so the old clip is saved and restored after the main
        // area is drawn.
        int[] clip = {g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight()};
        g.clipRect(plotX, mainTop, plotW, mainH);
        for (int i = 0; i < objects.size(); i++) {
            paintFigure(g, (Figure) objects.elementAt(i), fh, true);
        }
        paintBars(g);
        for (int s = 0; s < 5; s++) {
            byte t = FormController.indicatorTypes[s];
            if (t > 0 && !isSeparatePane(t) && indicatorValues[s] != null) {
                paintLines(g, s, t, mainTop, mainH, minPrice, maxPrice);
            }
        }
        // positions and orders
        g.setStrokeStyle(Graphics.DOTTED);
        for (int k = 0; k < 2; k++) {
            for (int j = 0; j < lineCount[k]; j++) {
                int y = priceY(linePrices[k][j]);
                g.setColor(k == 0 ? 0x0000CC : 0xCC6600);
                g.drawLine(plotX, y, plotX + plotW, y);
                // A label that would rise above the main area is moved below its line.
                text(g, lineTexts[k][j], plotX + 2, y - fh < mainTop ? y + 1 : y - fh, 0, k == 0 ? 0x0000CC : 0xCC6600);
            }
        }
        g.setStrokeStyle(Graphics.SOLID);
        for (int i = 0; i < objects.size(); i++) {
            paintFigure(g, (Figure) objects.elementAt(i), fh, false);
        }
        g.setClip(clip[0], clip[1], clip[2], clip[3]);

        // the last price on the scale
        int yl = priceY(close[n]);
        // The last price box is drawn only when the last close lies inside the main area.
        if (yl >= mainTop && yl < mainTop + mainH) {
            box(g, formatPrice(close[n]), plotX + plotW + 1, yl - fh / 2 - 1, scaleW - 1, fh + 2, 0x404040);
        }
        for (int k = 0; k < paneCount; k++) {
            paintPane(g, paneSlot[k], paneTop[k], paneH, fh);
        }
        // crosshair
        int ci = crosshairIndex;
        // The crosshair is drawn only on a visible bar. Its price box shows the price at the
        // crosshair's y, while the top line shows the bar's open, high, low and close.
        if (ci >= firstVisible && ci <= lastVisible) {
            int x = barX(ci), y = chartTop + crosshairOffset;
            g.setColor(0x808080);
            g.setStrokeStyle(Graphics.DOTTED);
            g.drawLine(x, mainTop, x, timeY - 1);
            g.drawLine(plotX, y, plotX + plotW, y);
            g.setStrokeStyle(Graphics.SOLID);
            box(g, formatPrice(priceAt(y)), plotX + plotW + 1, y - fh / 2 - 1, scaleW - 1, fh + 2, 0x000080);
            String d = formatTime(times[ci], 0) + " " + formatTime(times[ci], period == 0 ? 2 : 4);
            int dw = Draw.stringWidth(d, 1) + 4;
            // The date box is centred on the crosshair but kept inside the plot width.
            box(g, d, Math.max(plotX, Math.min(x - dw / 2, plotX + plotW - dw)), timeY, dw, fh + 2, 0x000080);
            text(g, "O " + formatPrice(open[ci]) + "  H " + formatPrice(high[ci]) + "  L " + formatPrice(low[ci])
                    + "  C " + formatPrice(close[ci]), plotX + 2, y0 + 1, 0, 0x000000);
        } else if (placingFigure != null) {
            text(g, "Укажите точку " + (placingFigure.points + 1) + " из " + placingFigure.needed(), plotX + 2, y0 + 1, 0, 0x000000);
        }
        // Reset on every paint, so the delete box only exists while a finished figure is selected.
        delX = -1;
        if (selected()) {
            delW = Draw.stringWidth("Удалить", 1) + 8;
            delH = fh + 4;
            delX = plotX + plotW - delW - 2;
            delY = mainTop + 2;
            box(g, "Удалить", delX, delY, delW, delH, 0xAA0000);
        }
    }

    /**
     * Chart type 0 joins the closes, type 1 draws OHLC bars with the open tick on the left and the
     * close tick on the right, and any other type draws candles, hollow green when rising and
     * filled red when falling.
     */
    private static void paintBars(Graphics g) {
        int kind = FormController.chartType, half = Math.max(1, barWidth / 2 - 1), px = -1, py = 0;
        for (int i = firstVisible; i <= lastVisible; i++) {
            int x = barX(i), yo = priceY(open[i]), yc = priceY(close[i]), yh = priceY(high[i]), yl = priceY(low[i]);
            boolean up = close[i] >= open[i];
            g.setColor(kind == 0 ? 0x0000C0 : up ? 0x008000 : 0xD00000);
            if (kind == 0) {
                if (px >= 0) {
                    g.drawLine(px, py, x, yc);
                }
                px = x;
                py = yc;
            } else if (kind == 1) {
                g.drawLine(x, yh, x, yl);
                g.drawLine(x - half, yo, x, yo);
                g.drawLine(x, yc, x + half, yc);
            } else {
                int top = Math.min(yo, yc), bh = Math.max(1, Math.abs(yo - yc));
                g.drawLine(x, yh, x, yl);
                if (up) {
                    g.setColor(0xFFFFFF);
                    g.fillRect(x - half, top, 2 * half, bh);
                    g.setColor(0x008000);
                    g.drawRect(x - half, top, 2 * half, bh);
                } else {
                    g.fillRect(x - half, top, 2 * half + 1, bh + 1);
                }
            }
        }
    }

    private static void paintPane(Graphics g, int s, int top, int h, int fh) {
        byte t = FormController.indicatorTypes[s];
        double[][] v = indicatorValues[s];
        double[] lv = levels(t, s);
        double mn = Double.MAX_VALUE, mx = -Double.MAX_VALUE;
        // The pane's range includes its level lines, so they stay visible; a flat series widens by
        // 1 on each side, and a tenth of the range is added as padding.
        for (int k = 0; k < lv.length; k++) {
            mn = Math.min(mn, lv[k]);
            mx = Math.max(mx, lv[k]);
        }
        for (int k = 0; v != null && k < v.length; k++) {
            for (int i = firstVisible; i <= lastVisible; i++) {
                if (v[k][i] == v[k][i]) {
                    mn = Math.min(mn, v[k][i]);
                    mx = Math.max(mx, v[k][i]);
                }
            }
        }
        if (mn > mx) {
            mn = 0;
            mx = 1;
        } else if (mn == mx) {
            mn -= 1;
            mx += 1;
        }
        double pad = (mx - mn) / 10;
        mn -= pad;
        mx += pad;
        g.setColor(0xC0C0C0);
        g.drawLine(plotX, top, chartRight, top);
        int[] clip = {g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight()};
        g.clipRect(plotX, top + 1, plotW, h - 1);
        g.setStrokeStyle(Graphics.DOTTED);
        for (int k = 0; k < lv.length; k++) {
            int y = top + (int) ((mx - lv[k]) * (h - 1) / (mx - mn));
            g.setColor(0x909090);
            g.drawLine(plotX, y, plotX + plotW, y);
        }
        g.setStrokeStyle(Graphics.SOLID);
        if (v != null) {
            paintLines(g, s, t, top, h, mn, mx);
        }
        g.setClip(clip[0], clip[1], clip[2], clip[3]);
        // name, parameters and the value at the crosshair or the last bar
        int i = crosshairIndex >= firstVisible && crosshairIndex <= lastVisible ? crosshairIndex : lastVisible;
        boolean price = PRICE_PANES.indexOf("," + t + ",") >= 0;
        String label = NAMES[t] + "(" + period1[s] + ")";
        for (int k = 0; v != null && k < v.length; k++) {
            label += " " + (v[k][i] == v[k][i] ? price ? formatPrice(v[k][i]) : format(v[k][i], 2) : "-");
        }
        text(g, label, plotX + 2, top + 1, 0, 0x000000);
        text(g, price ? formatPrice(mx) : format(mx, 2), plotX + plotW + 3, top + 1, 0, 0x404040);
        text(g, price ? formatPrice(mn) : format(mn, 2), plotX + plotW + 3, top + h - fh - 1, 0, 0x404040);
    }

    // the lines of slot s between top and top + h for values mn..mx; SAR as dots, the adaptive
    // MA in its rising and falling colours
    private static void paintLines(Graphics g, int s, int t, int top, int h, double mn, double mx) {
        double[][] v = indicatorValues[s];
        for (int k = 0; k < v.length; k++) {
            int color = LINE_COLORS[(s + k) % LINE_COLORS.length], px = 0, py = 0;
            boolean prev = false;
            for (int i = firstVisible; i <= lastVisible && i < v[k].length; i++) {
                double a = v[k][i];
                if (a != a) {
                    prev = false;
                    continue;
                }
                int x = barX(i), y = top + (int) ((mx - a) * (h - 1) / (mx - mn));
                g.setColor(t == 15 ? colorOf(i > 0 && a < v[k][i - 1] ? period4[s] : period3[s], color) : color);
                if (t == 8) {
                    g.fillRect(x - 1, y - 1, 3, 3);
                } else if (prev) {
                    g.drawLine(px, py, x, y);
                }
                px = x;
                py = y;
                prev = true;
            }
        }
    }

    // fills (under the bars) or lines (over them) of a figure
    private static void paintFigure(Graphics g, Figure f, int fh, boolean fill) {
        if (f.instrument != FormController.currentInstrumentId || f.points == 0 || fill && !(f.filled && f.kind == 4 && f.points == 3)) {
            return;
        }
        int color = colorOf(f.getColor(), 0x0000FF), right = plotX + plotW;
        int ax = figX(f.x1), ay = priceY(f.y1), bx = figX(f.x2), by = priceY(f.y2), cx = figX(f.x3), cy = priceY(f.y3);
        if (fill) {
            int d = channelShift(f);
            // Each colour channel becomes 0xC0 plus a quarter of its value, giving a light tint of
            // the figure's colour.
            g.setColor(0xC0C0C0 | (color >> 2 & 0x3F3F3F));
            // Two triangles cover the parallelogram between the base line and its parallel through
            // point 3.
            g.fillTriangle(ax, ay, bx, by, bx, by + d);
            g.fillTriangle(ax, ay, bx, by + d, ax, ay + d);
            return;
        }
        g.setColor(color);
        if (f.kind == 1) {
            g.drawLine(ax, mainTop, ax, mainTop + mainH);
        } else if (f.kind == 2) {
            g.drawLine(plotX, ay, right, ay);
            text(g, formatPrice(f.y1), right - 2, ay - fh, 2, color);
        } else if (f.points >= 2 && f.kind == 8) {
            int l = Math.min(ax, bx), r = f.extendLines ? right : Math.max(ax, bx);
            for (int k = 0; k < f.levels.length; k++) {
                int y = priceY(f.levelPrice(k));
                g.drawLine(l, y, r, y);
                text(g, format(f.levels[k], 1) + (f.showPrices ? " " + formatPrice(f.levelPrice(k)) : ""), l + 2, y - fh, 0, color);
            }
            g.setStrokeStyle(Graphics.DOTTED);
            g.drawLine(ax, ay, bx, by);
            g.setStrokeStyle(Graphics.SOLID);
        } else if (f.points >= 2) {
            if (f.kind == 4 && f.points == 3) {
                int d = channelShift(f);
                g.drawLine(ax, ay + d, bx, by + d);
            }
            g.drawLine(ax, ay, bx, by);
        }
        // Handles show the placed points of the selected figure; a vertical line's handle sits at
        // mid height and a horizontal line's at mid width.
        if (f == selectedFigure && toolMode) {
            for (int i = 1; i <= f.points; i++) {
                int x = i == 1 ? ax : i == 2 ? bx : cx, y = i == 1 ? ay : i == 2 ? by : cy;
                g.fillRect(f.kind == 2 ? plotX + plotW / 2 - 2 : x - 2, f.kind == 1 ? mainTop + mainH / 2 - 2 : y - 2, 5, 5);
            }
        }
    }

    /**
     * Looks up the colour table and falls back to dflt when the table is missing or the index is
     * out of range.
     */
    private static int colorOf(int index, int dflt) {
        int[] c = FormController.colorValues;
        return c != null && index >= 0 && index < c.length ? c[index] : dflt;
    }

    // text in the small font; anchor 0 left, 1 centre, 2 right
    private static void text(Graphics g, String s, int x, int y, int anchor, int rgb) {
        Draw.drawText(g, s, x, y, anchor, (rgb << 8) | 0x81);
    }

    private static void box(Graphics g, String s, int x, int y, int w, int h, int bg) {
        g.setColor(bg);
        g.fillRect(x, y, w, h);
        text(g, s, x + 2, y + 1, 0, 0xFFFFFF);
    }

    // 1, 2 or 5 times a power of ten, at least r
    private static int niceStep(int r) {
        int p = 1;
        while (p * 10 <= r) {
            p *= 10;
        }
        return r <= p ? p : r <= 2 * p ? 2 * p : r <= 5 * p ? 5 * p : 10 * p;
    }
}
