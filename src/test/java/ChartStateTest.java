/*
 * Unit tests of ChartState's static state, run without a screen. Indicator values over eight fixed
 * bars are compared with hand-worked numbers, a tick either updates the last bar or shifts the
 * history to open a new one, figure points are turned into form text and scaled prices, and
 * figures are placed by taps, selected and removed. setUp rebuilds every bar and time array before
 * each test, because the tests change this shared static state and would otherwise see each
 * other's bars, figures and mode.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class ChartStateTest {

    // eight bars after two free history slots
    private static int[] bars(int[] a) {
        // The copy is two longer with zeros at indexes 0 and 1, so a[0] lands at index 2, the
        // historyOffset set in setUp.
        int[] r = new int[a.length + 2];
        System.arraycopy(a, 0, r, 2, a.length);
        return r;
    }

    @Before
    public void setUp() {
        ChartState.open = bars(new int[] {10, 11, 13, 12, 14, 15, 14, 16});
        ChartState.high = bars(new int[] {12, 14, 14, 15, 16, 17, 16, 18});
        ChartState.low = bars(new int[] {9, 10, 11, 11, 13, 14, 12, 15});
        ChartState.close = bars(new int[] {11, 13, 12, 14, 15, 14, 15, 17});
        ChartState.volume = bars(new int[] {100, 200, 150, 100, 300, 200, 100, 400});
        // Time arrays get the same length 10 as the padded bar arrays.
        ChartState.seconds = new byte[10];
        ChartState.minutes = new byte[10];
        ChartState.hours = new byte[10];
        ChartState.days = new byte[10];
        ChartState.months = new byte[10];
        ChartState.years = new short[10];
        ChartState.times = new double[10];
        ChartState.historyOffset = 2;
        ChartState.objects.removeAllElements();
        ChartState.setMode((byte) -1);
    }

    // {type, period1..4, factor1, factor2, line, bar (from the first real bar), value by hand}
    private static final double[][] CASES = {
        {1, 3, 0, 0, 0, 0, 0, 0, 7, 58.730159},        // ADX: Wilder DX average
        {23, 3, 0, 0, 0, 0, 0, 1, 6, 18.881119},       // DMI -DI
        {2, 1, 3, 0, 0, 2, 0, 1, 2, 13.632993},        // Bollinger upper: 12 + 2 * sqrt(2/3)
        {3, 3, 0, 0, 0, -100, 100, 0, 2, 50},          // CCI: (12.333 - 11.778) / (0.015 * 0.741)
        {5, 3, 0, 0, 0, 0, 0, 0, 4, 13.666667},        // MA: (12 + 14 + 15) / 3
        {6, 3, 0, 0, 0, 0, 0, 0, 4, 14},               // EMA: 13 + 0.5 * (15 - 13)
        {7, 2, 4, 2, 0, 0, 0, 1, 4, 0.888889},         // MACD signal
        {8, 0, 0, 0, 0, 0.02, 0, 0, 3, 9.1},           // SAR: 9 + 0.02 * (14 - 9)
        {9, 3, 70, 30, 0, 0, 0, 0, 3, 80},             // RSI: gains 4/3, losses 1/3
        {10, 2, 0, 0, 0, 0, 0, 0, 4, 25},              // ROC: (15 - 12) / 12
        {11, 3, 2, 25, 75, 0, 0, 1, 3, 70},            // Stochastic %D: (60 + 80) / 2
        {12, 2, 0, 0, 0, 0, 0, 0, 4, 3},               // Momentum: 15 - 12
        {15, 2, 3, 7, 11, 3, 0, 0, 7, 15.5},           // Adaptive MA: 14 + 0.5 * 1 * (17 - 14)
        {17, 3, 0, 0, 0, 0, 0, 0, 2, 3.333333},        // ATR: (3 + 4 + 3) / 3
        {19, 2, 3, 0, 0, 0, 0, 0, 3, 8.333333},        // Chaikin Oscillator
        {20, 3, 70, -70, 0, 0, 0, 0, 6, 33.333333},    // CMO: (2 - 1) / (2 + 1)
        {21, 3, 0, 0, 0, 0.7, 0.3, 0, 6, 0.5},         // DeMarker: 2 / (2 + 2)
        {22, 4, 0, 0, 0, 0, 0, 0, 6, 2.5},             // DPO: 15 - 12.5
        {24, 2, 3, 0, 0, 0, 0, 1, 3, 150},             // Elder Force Index, slow
        {26, 2, 3, 4, 0, 0, 0, 0, 1, 11.5},            // Ichimoku Tenkan: (14 + 9) / 2
        {26, 2, 3, 4, 0, 0, 0, 2, 5, 11.75},           // Senkou A, 3 bars ahead
        {27, 3, 1, 0, 0, 0, 0, 0, 4, 13.5},            // Linear Regression of 13,12,14, one bar ahead
        {29, 3, 0, 0, 0, 10, 10, 0, 2, 13.2},          // Envelope up: 12 * 1.1
        {30, 3, 0, 0, 0, 0, 0, 0, 5, 250},             // OBV
        {31, 2, 2, 0, 0, 0, 0, 1, 5, 17},              // Resistance at the fractal high of bar 5
        {32, 3, 0, 0, 0, 0, 0, 3, 2, 9.333333},        // Tirone mean, regular low: 2 * 32/3 - 14
        {33, 3, 0, 0, 0, 0, 0, 0, 2, 12.333333},       // Tirone mid, top: 14 - 5/3
        {34, 2, 3, 0, 0, 0, 0, 0, 3, 7.142857},        // TAI: (13 - 12) / 14
        {35, 2, 0, 0, 0, 0, 0, 0, 4, 7.936508},        // TRIX
        {36, 1, 2, 3, 0, 0, 0, 0, 5, 16.666667},       // Ultimate Oscillator
    };

    @Test
    public void indicatorsMatchValuesWorkedOutByHand() {
        for (int k = 0; k < CASES.length; k++) {
            double[] c = CASES[k];
            ChartState.period1[0] = (short) c[1];
            ChartState.period2[0] = (short) c[2];
            ChartState.period3[0] = (short) c[3];
            ChartState.period4[0] = (short) c[4];
            ChartState.factor1[0] = (float) c[5];
            ChartState.factor2[0] = (float) c[6];
            // compute returns, for slot 0, lines by bar index over the padded arrays, so a case's
            // bar column is shifted by 2: bar 7 is read from v[line][9], the last real bar.
            double[][] v = ChartState.compute((int) c[0], 0);
            // The hand values are rounded to six decimals, hence the 1e-5 tolerance.
            assertEquals("type " + (int) c[0], c[9], v[(int) c[7]][2 + (int) c[8]], 1e-5);
        }
        ChartState.period1[0] = 3;
        // Index 3 is only the second real bar, too early for a 3-bar average, so the value there
        // is NaN.
        assertTrue(Double.isNaN(ChartState.compute(5, 0)[0][3]));   // a 3-bar MA needs 3 bars
    }

    @Test
    public void quoteMovesLastBarOrStartsNewOne() {
        // Period 60 makes hourly bars; times i/24 of a day apart put bar i at hour i of OLE day
        // 40607.
        ChartState.period = 60;
        for (int i = 2; i < 10; i++) {
            ChartState.setDate(40607 + i / 24.0, i);
        }
        // Hour 9.5 falls in the last bar (hour 9), so close and high both become 19 and the call
        // reports a change.
        assertTrue(ChartState.applyTick(19, 40607 + 9.5 / 24));
        assertEquals(19, ChartState.close[9]);
        assertEquals(19, ChartState.high[9]);
        // The same price at hour 9.6 changes nothing, so the call returns false.
        assertFalse(ChartState.applyTick(19, 40607 + 9.6 / 24));
        // Hour 10.2 starts a new hour: bars shift down one index, historyOffset drops from 2 to 1,
        // the bar with close 19 moves to index 8, and the new bar at index 9 opens at 18 with hour
        // 10.
        assertTrue(ChartState.applyTick(18, 40607 + 10.2 / 24));
        assertEquals(1, ChartState.historyOffset);
        assertEquals(19, ChartState.close[8]);
        assertEquals(18, ChartState.open[9]);
        assertEquals(10, ChartState.hours[9]);
    }

    @Test
    public void timesAndPricesOfFigurePoints() {
        // dateToTime takes a zero-based month, as month 2 is shown below as 03, and normalizeTime
        // gives whole OLE day 40607 for midnight.
        assertEquals(40607.0, ChartState.normalizeTime(ChartState.dateToTime(2011, 2, 5, 0, 0, 0)), 1e-9);
        ChartState.precision = 2;
        ChartState.priceScale = 100;
        // A nonzero period formats times with seconds only; period 0 would add milliseconds.
        ChartState.period = 5;
        Figure f = new Figure(8, 1);
        f.addPoint(ChartState.normalizeTime(ChartState.dateToTime(2011, 2, 5, 14, 30, 15)), 12345);
        f.addPoint(40608, 12445);
        assertTrue(f.isComplete());
        assertEquals("2011-03-05", f.getDate(1));
        assertEquals("14:30:15", f.getTime(1));
        assertEquals("123.45", f.getPrice(1));
        // Level 4 is 61.8 % from point 2 at 12445 toward point 1 at 12345: 12445 + (12345 - 12445)
        // * 0.618 = 12383.2.
        assertEquals(12383.2, f.levelPrice(4), 1e-9);   // 61.8 %: 12445 - 100 * 0.618
        // moveBy moves each point one day later and 45 points lower, so point 2 goes from 12445 to
        // 12400, shown as 124.00 with priceScale 100 and precision 2.
        f.moveBy(1, -45);
        assertEquals("2011-03-06", f.getDate(1));
        assertEquals("124.00", f.getPrice(2));
    }

    @Test
    public void figuresArePlacedSelectedAndDeleted() {
        // With plotX 0, barWidth 10 and firstVisible 2, x 15 falls on index 2 + 1 = 3 and x 45 on
        // index 6; mainH 101 over prices 0 to 100 makes one pixel one price point counted down
        // from the top, so y 30 is price 70.
        ChartState.plotX = 0;
        ChartState.barWidth = 10;
        ChartState.firstVisible = 2;
        ChartState.mainTop = 0;
        ChartState.mainH = 101;
        ChartState.minPrice = 0;
        ChartState.maxPrice = 100;
        for (int i = 2; i < 10; i++) {
            ChartState.times[i] = 40607 + i;
        }
        Figure f = new Figure(4, 0);
        ChartState.objects.addElement(f);
        ChartState.selectedFigure = ChartState.placingFigure = f;
        ChartState.toolMode = true;
        ChartState.placePoint(15, 30);
        ChartState.placePoint(45, 20);
        // Two of a channel's three points are in, so it is still the figure being placed.
        assertSame(f, ChartState.placingFigure);
        ChartState.placePoint(130, 60);   // past the last bar the spacing goes on
        assertNull(ChartState.placingFigure);
        // Point 1 at x 15 is index 3, whose time was set to 40607 + 3.
        assertEquals(40608.0 + 2, f.x1, 1e-9);
        assertEquals(70.0, f.y1, 1e-9);
        // Point 3 at x 130 maps to index 2 + 13 = 15, beyond the last index 9, and gets time 40607
        // + 15 by the one-day spacing.
        assertEquals(40607.0 + 15, f.x3, 1e-9);
        assertTrue(ChartState.selected());
        Figure g = new Figure(2, 0);
        ChartState.objects.addElement(g);
        ChartState.placingFigure = g;
        // Besides dropping the unfinished line, mode -1 clears the selection, as the checks below
        // show.
        ChartState.setMode((byte) -1);      // an unfinished figure goes, a finished one stays
        assertEquals(1, ChartState.objects.size());
        assertSame(f, ChartState.objects.elementAt(0));
        assertFalse(ChartState.selected());
        // clearAll removes the finished channel too.
        ChartState.clearAll();
        assertEquals(0, ChartState.objects.size());
    }
}
