import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Trading as a user drives it against the stand-in: orders, price requests, positions, lists. */
public class TradingTest {

    @BeforeClass
    public static void logIn() throws Exception {
        Phone.atMainMenu();
    }

    /** Each test starts from an empty book (the stand-in's state for demo). */
    @Before
    public void emptyBook() {
        synchronized (BrokerServer.class) {
            BrokerServer.Trade.books.remove(BrokerServer.accounts.get("demo"));
        }
    }

    static void open(int screen) throws Exception {
        // Any dialog left open by an earlier step is closed before the screen opens.
        synchronized (FormController.lock) {
            FormController.closeDialog(false);
            FormController.openScreen((byte) screen);
        }
        Phone.awaitScreen(screen);
    }

    /** The market order form, the instrument picked from its list, with its prices and its volume. */
    static void trade(final int id) throws Exception {
        open(6);
        open(8);
        final BrokerServer.Instrument in = BrokerServer.instrument(id);
        Phone.tap("lst_o_instr");
        Phone.awaitScreen(1);
        Phone.tap(Phone.item(in.name));
        Phone.awaitScreen(8);
        // the stand-in trades lots of 1000 and more one by one, smaller lots ten at a time
        final OptionSelector volume = (OptionSelector) Phone.top().findWidgetByName("lst2_dl_vol");
        // The volume starts at one step: EURUSD's lot of 1000 gives 1000, and XAUUSD's lot of 10
        // gives 10 × 10 = 100.
        Phone.await(() -> FormController.bidPrice > 0 && volume.value == in.lot * (in.lot >= 1000 ? 1 : 10));
    }

    /** A finger tap in a table cell, dy pixels below the row's top. */
    static void tapCell(String key, int row, int col, int dy) {
        FormController f = Phone.paint();
        TradeTable t = (TradeTable) f.findWidgetByName(key);
        // The middle of the column, moved right below by the widths of the columns before it.
        int x = t.getX() + t.colWidths[col] / 2;
        int y = t.getY() + dy + (t.hasHeader ? t.getRowHeight(0) : 0);
        for (int i = 0; i < col; i++) {
            x += t.colWidths[i];
        }
        // Rows count only from the first one shown. A row above it is tapped as the top row.
        for (int i = t.getTopRow(); i < row; i++) {
            y += t.getRowHeight(i);
        }
        f.pointerPressed(x, y);
        f.pointerReleased(x, y);
    }

    /** The icon line at the foot of a table row. */
    static void tapIcon(String key, int row, int col) {
        TradeTable t = (TradeTable) Phone.paint().findWidgetByName(key);
        // 4 pixels above the row's bottom, on the icon line.
        tapCell(key, row, col, t.getRowHeight(row) - 4);
    }

    /** Waits for dialog id showing a text that starts so; returns the text. */
    static String awaitDialog(final int id, final String start) throws Exception {
        try {
            Phone.await(() -> FormController.activeDialog != null && FormController.activeDialog.dialogId == id
                    && ((TextItem) FormController.activeDialog.findWidgetByName("l_info")).getText().startsWith(start));
        } catch (AssertionError e) {
            // On a timeout the error names what was showing instead: the dialog's id and text, or
            // the screen.
            FormController d = FormController.activeDialog;
            throw new AssertionError(d == null ? "no dialog on " + Phone.top().screenId
                    : d.dialogId + ": " + ((TextItem) d.findWidgetByName("l_info")).getText());
        }
        return ((TextItem) FormController.activeDialog.findWidgetByName("l_info")).getText();
    }

    static String text(String key) {
        return ((TextItem) Phone.top().findWidgetByName(key)).getText();
    }

    /** Moves the stand-in's market for the instrument. */
    static void move(int id, int points) {
        synchronized (BrokerServer.class) {
            // The market thread moves bid too, under the same lock.
            BrokerServer.instrument(id).bid += points;
        }
    }

    static BrokerServer.Trade.Book book() {
        synchronized (BrokerServer.class) {
            return BrokerServer.Trade.book(BrokerServer.accounts.get("demo"));
        }
    }

    /** A market sell of one lot from form 8; returns the position id. */
    static int sell(int id) throws Exception {
        trade(id);
        Phone.tap("l_pr_market");
        awaitDialog(-1, "Сделка заключена. Вы продали");
        synchronized (BrokerServer.class) {
            // The book appends, so the last open position is the one just made.
            return book().open.get(book().open.size() - 1).id;
        }
    }

    @Test
    public void marketOrderOpensAPosition() throws Exception {
        final int id = sell(1);
        open(12);
        Phone.await(() -> FormController.positionCount == 1 && FormController.getCellTextAt(0, 0).equals("" + id));
        assertEquals("EURUSD 1000", FormController.getCellTextAt(1, 0) + " " + FormController.getCellTextAt(3, 0));
    }

    @Test
    public void priceRequestTakesTheQuoteOrTheNewPrice() throws Exception {
        trade(1);
        Phone.tap("l_query_p");
        // the dealer's quote shows on the buttons while form 8 counts it down
        Phone.await(() -> FormController.quoteShown && text("l_query_p").startsWith("Осталось"));
        Phone.tap("l_pok_market");
        awaitDialog(22, "Сделка заключена. Вы купили 1000 EURUSD");
        Phone.tap("l_ok");
        Phone.awaitScreen(8);
        Phone.tap("l_query_p");
        Phone.await(() -> FormController.quoteShown);
        // the market runs away from the quote: form 10 offers its price with a countdown
        move(1, 100);
        Phone.tap("l_pok_market");
        Phone.awaitScreen(10);
        // The countdown has run one second off the 10 an offer holds.
        Phone.await(() -> text("l_time").equals("9"));
        assertEquals(FormController.formatPadded(FormController.price, FormController.findInstrumentIndex(1)), text("l_price"));
        Phone.tap("l_r_ok");
        awaitDialog(22, "Сделка заключена. Вы купили");
        synchronized (BrokerServer.class) {
            assertEquals(2, book().open.size());
            // The position opens at the price the dealer offered.
            assertEquals(FormController.price, book().open.get(1).open, 1e-9);
        }
    }

    @Test
    public void requoteDialogTakesTheDealersPrice() throws Exception {
        trade(2);
        // the longest receive window: no quote comes between the market's move and the deal; the
        // stand-in takes it after the pick's subscription, whose quote has then gone out
        FormController.sendRequestForCode(20000);
        try {
            Phone.await(() -> {
                synchronized (BrokerServer.sessions) {
                    // The newest session is taken as this client's connection.
                    return BrokerServer.sessions.get(BrokerServer.sessions.size() - 1).windowMs == 20000;
                }
            });
            // 100 points against the sell is past the slippage of 50, so the dealer offers a new
            // price.
            move(2, -100);
            Phone.tap("l_pr_market");
            awaitDialog(7, "Дилер предложил новую цену");
            Phone.tap("l_ok");
            awaitDialog(-1, "Сделка заключена. Вы продали 1000 GBPUSD");
            synchronized (BrokerServer.class) {
                assertEquals(FormController.dealerPrice, book().open.get(0).open, 1e-9);
            }
        } finally {
            // The chosen window comes back even when the test fails, so later tests get quotes at
            // their usual rate.
            FormController.sendRequestForCode(FormController.receiveWindowsMs[FormController.receiveWindowIndex]);
        }
    }

    /** A buy order at 1.0000 from form 9; returns the order id. */
    static int order() throws Exception {
        // Well below EURUSD's price of about 1.0850, so the buy order is not filled while the test
        // runs.
        FormController.setText(Phone.top(), "e_d_price", "1.0000");
        Phone.tap("l_q");
        awaitDialog(-1, "Заявка принята. В заявке указано КУПИТЬ 1000 EURUSD");
        synchronized (BrokerServer.class) {
            // The book was emptied before the test, so its first order is this one.
            return book().orders.get(0).id;
        }
    }

    @Test
    public void pendingOrderWithItsParametersIsListed() throws Exception {
        trade(1);
        open(9);
        open(11);
        Phone.tap("chk_srok");
        // A date far ahead, so the order does not expire during the test.
        FormController.setText(Phone.top(), "e_sr_date", "2031-05-06");
        FormController.setText(Phone.top(), "e_sr_time", "12:30");
        FormController.setText(Phone.top(), "e_n_gr", "7");
        Phone.tap("l_ok");
        Phone.awaitScreen(9);
        int id = order();
        open(19);
        Phone.await(() -> FormController.orderRowCount == 1);
        assertEquals("" + id, FormController.getOrderValue(0, 0));
        assertEquals("1.0000", FormController.getOrderValue(4, 0));
        // Columns 9, 10 and 13 hold the expiry date, its time and the group.
        assertEquals("2031-05-06 12:30 7", FormController.getOrderValue(9, 0) + " " + FormController.getOrderValue(10, 0) + " "
                + FormController.getOrderValue(13, 0));
    }

    @Test
    public void positionViewStopLimitAndClose() throws Exception {
        final int id = sell(3);
        open(12);
        Phone.await(() -> FormController.positionCount == 1 && FormController.getCellTextAt(0, 0).equals("" + id));
        tapIcon("t_op", 0, 0);
        Phone.awaitScreen(13);
        assertEquals("" + id, text("l_pnv"));
        assertEquals("USDJPY", text("l_i"));
        Phone.tap("l_r_ok");
        Phone.awaitScreen(12);
        tapIcon("t_op", 0, 1);
        Phone.awaitScreen(14);
        FormController.setText(Phone.top(), "e_stop", "190.00");
        FormController.setText(Phone.top(), "e_limit", "110.00");
        Phone.tap("l_ok");
        awaitDialog(17, "Изменения приняты.");
        Phone.tap("l_ok");
        Phone.awaitScreen(12);
        Phone.await(() -> FormController.getCellTextAt(12, 0).equals("190.00") && FormController.getCellTextAt(13, 0).equals("110.00"));
        tapIcon("t_op", 0, 2);
        awaitDialog(6, "Вы хотите Купить");
        Phone.tap("l_ok");
        awaitDialog(14, "Позиция № " + id + " закрыта по цене");
        synchronized (BrokerServer.class) {
            assertEquals(0, book().open.size());
            assertEquals(id, book().closed.get(0).id);
        }
    }

    @Test
    public void pendingOrderViewChangeAndCancel() throws Exception {
        trade(1);
        open(9);
        final int id = order();
        open(19);
        Phone.await(() -> FormController.orderRowCount == 1 && FormController.getOrderValue(0, 0).equals("" + id));
        tapIcon("t_op_ord", 0, 0);
        Phone.awaitScreen(20);
        assertEquals("" + id, text("l_pnv"));
        Phone.tap("l_r_ok");
        Phone.awaitScreen(19);
        tapIcon("t_op_ord", 0, 1);
        Phone.awaitScreen(21);
        FormController.setText(Phone.top(), "e_pro", "1.0100");
        // the list as the change's reply leaves it: the stand-in's push of the orders waits
        synchronized (BrokerServer.sessions) {
            Phone.tap("l_ok");
            Phone.awaitScreen(19);
            assertEquals("1.0100", FormController.getOrderValue(4, 0));
            assertEquals(4, FormController.orderFlags[0] & 4);
        }
        // an emptied price is refused, and the order keeps its price
        tapIcon("t_op_ord", 0, 1);
        Phone.awaitScreen(21);
        FormController.setText(Phone.top(), "e_pro", "");
        Phone.tap("l_ok");
        awaitDialog(-1, "Неверная цена");
        open(19);
        Phone.await(() -> FormController.orderRowCount == 1);
        assertEquals("1.0100", FormController.getOrderValue(4, 0));
        // a buy made trailing keeps its price from the ask
        tapIcon("t_op_ord", 0, 1);
        Phone.awaitScreen(21);
        FormController.setChecked(Phone.top(), "chk_trail_o", true);
        // With trailing on, 500 is a distance in points from the ask, not a price.
        FormController.setText(Phone.top(), "e_pro", "500");
        synchronized (BrokerServer.sessions) {
            Phone.tap("l_ok");
            Phone.awaitScreen(19);
            // Bits 1 and 4 must both be set.
            assertEquals(5, FormController.orderFlags[0] & 5);
        }
        tapIcon("t_op_ord", 0, 2);
        awaitDialog(8, "Вы уверены, что хотите отменить");
        Phone.tap("l_ok");
        awaitDialog(-1, "Заявка № " + id + " отменена.");
        Phone.await(() -> FormController.orderRowCount == 0);
    }

    @Test
    public void closedPositionsAndTheJournal() throws Exception {
        final int id = sell(1);
        open(12);
        Phone.await(() -> FormController.positionCount == 1 && FormController.getCellTextAt(0, 0).equals("" + id));
        tapIcon("t_op", 0, 2);
        awaitDialog(6, "Вы хотите Купить");
        Phone.tap("l_ok");
        awaitDialog(14, "Позиция № " + id);
        open(17);
        Phone.await(() -> FormController.closedCount == 1);
        tapIcon("t_cl_pos", 0, 0);
        Phone.awaitScreen(18);
        assertEquals("" + id, text("l_pnv"));
        // the filter's "to today" tick stays through Ok and the list's reload
        open(17);
        open(16);
        FormController.setChecked(Phone.top(), "ct", true);
        Phone.tap("l_ok");
        Phone.awaitScreen(17);
        Phone.await(() -> FormController.closedCount == 1);
        open(16);
        // 1 means ticked.
        assertEquals(1, FormController.getCheckState(Phone.top(), "ct"));
        // the journal: the sell and the close
        open(15);
        // The sell's entry and the close's; row 1 is the close.
        Phone.await(() -> FormController.historyCount == 2);
        tapIcon("t_history", 1, 2);
        Phone.awaitScreen(79);
        assertEquals("" + id, text("l_pnv"));
        assertEquals("Рыноч.(закр.)", text("l_tv"));
        // a filter range without deals
        open(15);
        open(16);
        // A range long before any deal in the book.
        FormController.setText(Phone.top(), "bd", "2001-01-01");
        FormController.setText(Phone.top(), "ed", "2001-01-31");
        Phone.tap("l_ok");
        Phone.awaitScreen(15);
        Phone.await(() -> FormController.historyCount == 0);
    }

    @Test
    public void aggregatePositionAndAccountState() throws Exception {
        sell(1);
        sell(1);
        open(22);
        Phone.await(() -> FormController.aggregateCount == 1);
        // Two sells of one lot of 1000 add up to one row for EURUSD's sell side. The buy side has
        // no positions and gives no row.
        assertEquals("2000", FormController.aggregateVolumes[1][0]);
        open(23);
        Phone.await(() -> FormController.accountStateData[1] != null);
        assertEquals("demo", text("l_acv"));
        synchronized (BrokerServer.class) {
            assertEquals(FormController.formatWhole(BrokerServer.accounts.get("demo").balance), text("l_blv"));
        }
        // the account state comes again every 7 seconds
        final byte[] first = FormController.accountStateData[1];
        // A new array, compared by identity, means a new answer came.
        Phone.await(() -> FormController.accountStateData[1] != first);
    }

    // ── the rules the trading rests on ──

    static String closedCell(int row, int cell) {
        // Each closed row takes 15 field entries, so cell c of row r is at r × 15 + c.
        return FormController.decodeString(FormController.closedData[row], FormController.closedFields[row * 15 + cell]);
    }

    @Test
    public void profitInPoints() throws Exception {
        byte eur = FormController.findInstrumentIndex(1), jpy = FormController.findInstrumentIndex(3);
        // an open sell gains as the price falls, a buy as it rises
        assertEquals(7, FormController.priceDistance(1.0843, 1.0850, 0, eur), 1e-6);
        assertEquals(-7, FormController.priceDistance(1.0843, 1.0850, 1, eur), 1e-6);
        assertEquals(25, FormController.priceDistance(151.50, 151.25, 1, jpy), 1e-6);
        // closed rows in whole points; the summary row adds up the profit
        BrokerServer.Rows rows = new BrokerServer.Rows(73 << 16 | 8, 73 << 16 | 8);
        // A buy of EURUSD from 1.0850 to 1.0857 with profit 0.7, then a sell of USDJPY from 151.50
        // to 151.25 with profit 1.65.
        rows.row().i32(1).f64(1.0850).f64(1.0857).f64(0).f64(45000.5).f64(0).f64(0).f64(0.7).f64(45000.25).i32(1).i32(1)
                .str("").str("BUY").str("LIMIT");
        rows.row().i32(2).f64(151.50).f64(151.25).f64(0).f64(45000.5).f64(0).f64(0).f64(1.65).f64(45000.25).i32(1).i32(3)
                .str("").str("SELL").str("");
        synchronized (FormController.lock) {
            FormController.applyPositions(rows.packet().bytes(), false);
            assertEquals("7 1000", closedCell(0, 14) + " " + closedCell(0, 3));
            // A sell shows its volume negative.
            assertEquals("25 -1000", closedCell(1, 14) + " " + closedCell(1, 3));
            // The third row adds up the profits: 0.7 + 1.65 = 2.35.
            assertEquals("2.35", closedCell(2, 8));
        }
    }

    @Test
    public void volumeSteps() throws Exception {
        // gold comes in lots of 10, and the server trades it in steps of 10 lots
        trade(7);
        assertEquals(10, FormController.lotMultiplier);
        OptionSelector volume = (OptionSelector) Phone.top().findWidgetByName("lst2_dl_vol");
        // A step of 100 is 10 lots of 10.
        assertEquals("100 100 10000", volume.step + " " + volume.value + " " + volume.maxValue);
        // a volume above one step stays, a smaller one rises to the step
        synchronized (FormController.lock) {
            FormController.orderAmount = 50;
            FormController.updateVolumeLabels(Phone.top());
            assertEquals(100, volume.value);
            // 250 is kept even though it is not a whole number of steps.
            FormController.orderAmount = 250;
            FormController.updateVolumeLabels(Phone.top());
            assertEquals(250, volume.value);
        }
        // the deal goes out in lots
        Phone.tap("l_pr_market");
        awaitDialog(-1, "Сделка заключена. Вы продали 250 XAUUSD");
        synchronized (BrokerServer.class) {
            // 250 / 10 = 25 lots.
            assertEquals(25, book().open.get(0).lots);
        }
        // the next instrument's volume is one step of its own
        trade(1);
    }

    @Test
    public void expiryDates() {
        // days from 1899-12-30; 1998-05-22 is the "no date" orders carry
        assertEquals(35937.0, FormController.parseDateSerial("1998-05-22"), 0);
        // 2024 is a leap year, so 28 February to 1 March is two days.
        assertEquals(2.0, FormController.parseDateSerial("2024-03-01") - FormController.parseDateSerial("2024-02-28"), 0);
        // A day that does not exist gives 0.
        assertEquals(0.0, FormController.parseDateSerial("2023-02-29"), 0);
        double t = FormController.parseDateSerial("2031-05-06") + FormController.parseTimeFraction("12:30");
        assertEquals("2031-05-06 12:30", FormController.formatDateValue(t) + " " + FormController.formatTime(t, false));
        // a new order's expiry starts two days on
        java.util.Calendar c = java.util.Calendar.getInstance();
        synchronized (FormController.lock) {
            FormController.resetSessionState(true);
            // 172800000 ms is two days; the date is read in the default time zone.
            c.setTime(new java.util.Date(System.currentTimeMillis() + 172800000L));
            assertEquals(FormController.formatDate(c.get(java.util.Calendar.YEAR), c.get(java.util.Calendar.MONTH) + 1,
                    c.get(java.util.Calendar.DATE)), FormController.expiryDate);
        }
    }

    @Test
    public void eachFieldKindOfTheDescriptor() {
        // skip 1 byte, skip 2, i32 shown above 0, i32 negated, f64 shown at 0 or more, a date with
        // its time in the next cell, a string upper-cased, a hidden string
        BrokerServer.Rows rows = new BrokerServer.Rows(117 << 16 | 8, 117 << 16 | 8);
        // 12:30:15 as a fraction of a day: 45015 / 86400.
        double t = FormController.parseDateSerial("2031-05-06") + (12 * 3600 + 30 * 60 + 15) / 86400.0;
        rows.row().i8(9).i16(9).i32(0).i32(5).f64(-1.5).f64(t).str("abc").str("x");
        synchronized (FormController.lock) {
            FormController.parseRecords(rows.packet().bytes(), (byte) 25, 6, "\u00ff\u01ff\u1200\u3201\u2302\u1403\u1505\u05ff");
            // 0 and -1.5 show nothing and 5 shows as -5. The date's time fills the next cell, and
            // "abc" is upper-cased while "x" stays hidden.
            assertEquals("Банк получателя:<br>БИК банка:-5<br>Расчетный счет банка:<br>Кор счет банка:2031-05-06<br>ИНН банка:12:30:15<br>ABC",
                    FormController.infoText);
        }
    }
}
