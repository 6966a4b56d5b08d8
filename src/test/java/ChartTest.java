/*
 * Drives the chart screen of the running application by taps and menu picks: opening it and
 * changing its type, period and instrument, opening it from a quote, adding, setting and deleting
 * every indicator, placing, editing, dragging and deleting each drawing object, and drawing open
 * positions and orders. Helpers open the chart and wait until its bars are in, tap screen points
 * through press and release events, and pick header icons and menu entries. Each step waits on a
 * screen id or a condition before the next, since replies and screen changes do not arrive at
 * once.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class ChartTest {
    @BeforeClass
    public static void logIn() throws Exception {
        // Every test starts from the logged-in main menu, screen 5.
        Phone.atMainMenu();
    }

    // the chart from the main menu, with its bars in
    static void open() throws Exception {
        // A previous test may have left another screen on top, so MenuTest.back returns to the
        // main menu first.
        if (Phone.top().screenId != 5) {
            MenuTest.back();
        }
        Phone.tap("m2");
        loaded();
    }

    static void loaded() throws Exception {
        // A period of -1 accepts bars of any period.
        loaded(-1);
    }

    // the chart's bars are in, for this period (minutes; -1 any)
    static void loaded(final int period) throws Exception {
        Phone.await(new Phone.Condition() {
            public boolean holds() {
                // Screen 29 is the chart; the screen id alone does not show that the bars are in,
                // so the loaded flag and, when asked for, the period are checked too.
                return Phone.top().screenId == 29 && FormController.chartLoaded && (period < 0 || ChartState.period == period);
            }
        });
    }

    // the k-th action button from the right end of the chart's header: settings, indicators, objects
    static FormController icon(int k) throws Exception {
        // Paints first so the header's position and width are those of the current layout.
        FormController f = Phone.paint();
        // Buttons sit 72 pixels apart, the first 36 pixels in from the header's right end and 5
        // below its top: k 1 hits right - 36, k 3 hits right - 180.
        touch(f.header.getX() + f.header.getContentWidth() - 36 - 72 * (k - 1), f.header.getY() + 5);
        // Settings (k 1) open screen 30; the other two open menu screen 77.
        Phone.awaitScreen(k == 1 ? 30 : 77);
        return Phone.top();
    }

    static void touch(int x, int y) throws Exception {
        FormController f = Phone.paint();
        // A tap is a press and a release at the same point.
        f.pointerPressed(x, y);
        f.pointerReleased(x, y);
    }

    // a menu entry that replaces the menu with another one
    static void choose(String entry) throws Exception {
        // The current menu is kept so the wait can tell when another screen has replaced it.
        final FormController menu = Phone.top();
        Phone.tap(Phone.item(entry));
        Phone.await(new Phone.Condition() {
            public boolean holds() {
                return Phone.top() != menu;
            }
        });
    }

    @Test
    public void theChartOpensWithBarsOfEachPeriodFromTheStandIn() throws Exception {
        open();
        // n is the last bar index; the real bars run from historyOffset to n, 250 of them.
        int n = ChartState.close.length - 1;
        assertEquals(250, n + 1 - ChartState.historyOffset);
        assertEquals(ChartState.PERIODS[FormController.chartScale], ChartState.period);
        // Adjacent bars are one period apart in OLE days, the period in minutes divided by 1440.
        assertEquals(ChartState.period / 1440.0, ChartState.times[n] - ChartState.times[n - 1], 1e-6);
        assertTrue(Phone.top().header.text.startsWith(FormController.instrumentNames[FormController.findInstrumentIndex(FormController.currentInstrumentId)]));
        // the crosshair comes with a tap on the bars and goes with the next
        touch(ChartState.plotX + ChartState.plotW / 2, ChartState.mainTop + ChartState.mainH / 2);
        assertTrue(ChartState.crosshairIndex >= ChartState.historyOffset);
        touch(ChartState.plotX + ChartState.plotW / 2, ChartState.mainTop + ChartState.mainH / 2);
        assertEquals(-1, ChartState.crosshairIndex);
        // settings: bars, 5 minutes, the third instrument
        icon(1);
        // Choices are one-based: type 2 gives chartType 1, period choice 3 gives 5 minutes, and
        // instrument choice 3 gives active index 2, as checked below.
        Phone.choose("lst_t_g", 2);
        Phone.choose("lst_sc", 3);
        Phone.choose("lst_i", 3);
        Phone.tap("l_ok");
        loaded(5);
        assertEquals(1, FormController.chartType);
        assertEquals(FormController.instrumentIds[FormController.activeIndexes[2]], FormController.currentInstrumentId);
        // the title strip's last cell: months, each bar on the 1st of the month after the last
        FormController f = Phone.paint();
        CanvasItem strip = f.findWidgetByName("l_t_gr");
        // A tap 5 pixels in from the strip's right end hits its last cell; 43200 minutes is 30
        // days, the monthly period.
        touch(strip.getX() + strip.getContentWidth() - 5, strip.getY() + 5);
        loaded(43200);
        n = ChartState.close.length - 1;
        // The last bar is on day 1 of the month after the bar before it, with month 12 wrapping to
        // 1.
        assertEquals(1, ChartState.days[n]);
        assertEquals(ChartState.months[n - 1] % 12 + 1, ChartState.months[n]);
    }

    @Test
    public void aQuoteOpensTheChartOfItsInstrument() throws Exception {
        if (Phone.top().screenId != 5) {
            MenuTest.back();
        }
        Phone.tap("m1");
        Phone.awaitScreen(6);
        TradeTable t = (TradeTable) Phone.paint().findWidgetByName("t_cotirov");
        // The tap is 60 pixels in and half a row into row 1 of the quote table, the row the check
        // below ties to active instrument 1.
        touch(60, t.getY() + t.getRowHeight(0) * 3 / 2);
        Phone.awaitScreen(77);
        // Screen 77 here is the quote's menu, and its chart entry opens the chart.
        Phone.tap(Phone.item("График"));
        loaded();
        assertEquals(FormController.instrumentIds[FormController.activeIndexes[1]], FormController.currentInstrumentId);
    }

    @Test
    public void eachIndicatorIsAddedSetAndDeletedAndItsRecordKept() throws Exception {
        open();
        // Types 1 to 36 index indicatorNames from 0; an empty name marks a type with no indicator
        // and is skipped.
        for (byte type = 1; type <= 36; type++) {
            String name = FormController.indicatorNames[type - 1];
            if (name.length() == 0) {
                continue;
            }
            // panes counts the filled slots whose indicator needs a separate pane.
            int panes = 0;
            for (int i = 0; i < 5; i++) {
                panes += ChartState.isSeparatePane(FormController.indicatorTypes[i]) ? 1 : 0;
            }
            // Five slots are the most, and a pane-needing type cannot join two such panes, so in
            // either case all indicators are deleted first.
            if (FormController.indicatorCount == 5 || ChartState.isSeparatePane(type) && panes == 2) {
                icon(2);
                Phone.tap(Phone.item("Удалить все"));
                Phone.awaitScreen(29);
                assertEquals(0, FormController.indicatorCount);
            }
            // The new indicator goes into the first free slot, at the current count.
            final int slot = FormController.indicatorCount;
            icon(2);
            // With indicators present the menu lists them and the add entry must be picked first;
            // with none it offers the names at once.
            if (slot > 0) {
                choose("Добавить");
            }
            Phone.tap(Phone.item(name));
            Phone.awaitScreen(29);
            assertEquals(type, FormController.indicatorTypes[slot]);
            // From type 14 up the indicator's name appears in the chart header after its start.
            assertTrue(type < 14 || Phone.top().header.text.indexOf(name) > 0);
            // its parameters: the form shows them and Ok puts them back
            icon(2);
            choose(name);
            choose("Параметры");
            // Each parameter form is screen 30 plus the type, so type 1 is 31 and type 36 is 66.
            assertEquals(30 + type, Phone.top().screenId);
            Phone.tap("l_ok");
            Phone.awaitScreen(29);
            Phone.paint();
            // After Ok and a paint, the slot's values are ready and filled.
            assertTrue(ChartState.indicatorReady[slot] && ChartState.indicatorValues[slot] != null);
        }
        // delete the first one: the others move up
        byte second = FormController.indicatorTypes[1];
        int count = FormController.indicatorCount;
        icon(2);
        choose(FormController.indicatorNames[FormController.indicatorTypes[0] - 1]);
        Phone.tap(Phone.item("Удалить"));
        Phone.awaitScreen(29);
        // Deleting slot 0 lowers the count by one and moves slot 1's type into slot 0.
        assertEquals(count - 1, FormController.indicatorCount);
        assertEquals(second, FormController.indicatorTypes[0]);
        // what the next start loads back
        short p1 = ChartState.period1[0];
        // Clearing slot 0 in memory leaves loadForm(31) as the only way to get its type and period
        // back.
        FormController.indicatorTypes[0] = 0;
        ChartState.period1[0] = 0;
        FormController.loadForm(31);
        assertEquals(second, FormController.indicatorTypes[0]);
        assertEquals(p1, ChartState.period1[0]);
    }

    @Test
    public void eachDrawingObjectIsPlacedEditedMovedAndDeleted() throws Exception {
        open();
        String[] names = {"Верт. линия", "Гориз. линия", "Линия тренда", "Канал", "Фибоначчи"};
        // Point p of each figure lies 70p pixels right and 25p down from 40 pixels into the plot
        // and 20 below the main area's top.
        int x = ChartState.plotX + 40, y = ChartState.mainTop + 20;
        for (int k = 0; k < names.length; k++) {
            icon(3);
            Phone.tap(Phone.item(names[k]));
            Phone.awaitScreen(29);
            Figure f = ChartState.placingFigure;
            // needed() gives 1 for the two single lines, 3 for the channel and 2 for the rest.
            for (int p = 0; p < f.needed(); p++) {
                touch(x + 70 * p, y + 25 * p);
            }
            assertTrue(f.isComplete() && ChartState.selected());
            // a tap on the selected figure opens its form
            touch(x, y);
            Phone.awaitScreen(new int[] {81, 82, 83, 84, 85}[k]);
            if (k == 3) {
                // ch_f is shown only for a channel; ticking it turns the background on, checked
                // after the loop.
                Phone.tap("ch_f");
            }
            Phone.tap("l_ok");
            Phone.awaitScreen(29);
            assertEquals(k + 1, ChartState.objects.size());
        }
        // The Fibonacci figure, placed last, is the one still selected.
        final Figure fib = ChartState.selectedFigure;
        assertTrue(((Figure) ChartState.objects.elementAt(3)).filled);
        // drag it 3 bars right
        final double x1 = fib.x1;
        FormController f = Phone.paint();
        f.pointerPressed(x, y);
        // Dragging three bar widths from point 1 moves the whole figure later in time.
        f.pointerDragged(x + 3 * ChartState.barWidth, y);
        f.pointerReleased(x + 3 * ChartState.barWidth, y);
        Phone.await(new Phone.Condition() {
            public boolean holds() {
                return fib.x1 > x1;
            }
        });
        // its "Удалить" box, then "Да"
        touch(ChartState.plotX + ChartState.plotW - 10, ChartState.mainTop + 6);
        Phone.awaitScreen(2);
        Phone.tap("l_ok");
        Phone.awaitScreen(29);
        assertEquals(4, ChartState.objects.size());
        assertFalse(ChartState.objects.contains(fib));
        icon(3);
        Phone.tap(Phone.item("Удалить все"));
        Phone.awaitScreen(29);
        assertEquals(0, ChartState.objects.size());
    }

    @Test
    public void openPositionsAndOrdersAreDrawnOnTheChart() throws Exception {
        TradingTest.sell(1);
        TradingTest.open(9);
        TradingTest.order();
        MenuTest.back();
        FormController.currentInstrumentId = 1;
        open();
        // lineCount and lineTexts are private, so reflection reads them; index 0 holds the
        // position lines and index 1 the order lines, as the labels below show.
        final java.lang.reflect.Field lines = ChartState.class.getDeclaredField("lineCount");
        lines.setAccessible(true);
        Phone.await(new Phone.Condition() {
            public boolean holds() throws Exception {
                // Paints before each read, so the counts reflect the latest drawing.
                Phone.paint();
                int[] n = (int[]) lines.get(null);
                return n[0] == 1 && n[1] == 1;
            }
        });
        // each labelled by its side: the sold position, the buy order
        java.lang.reflect.Field texts = ChartState.class.getDeclaredField("lineTexts");
        texts.setAccessible(true);
        String[][] s = (String[][]) texts.get(null);
        assertEquals("Продажа 1 Заявка: покупка", s[0][0] + " " + s[1][0]);
        // with both drawn, the last bar still takes the quote as the market moves
        final int before = ChartState.close[ChartState.close.length - 1];
        TradingTest.move(1, 200);
        Phone.await(new Phone.Condition() {
            public boolean holds() {
                Phone.paint();
                // The close must end more than 100 above its earlier value, showing the drawn
                // lines do not stop the last bar from taking new quotes.
                return ChartState.close[ChartState.close.length - 1] > before + 100;
            }
        });
    }
}
