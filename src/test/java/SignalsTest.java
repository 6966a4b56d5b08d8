import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Both tests open screen 69 first, so neither relies on the screen the other left behind.
 */
public class SignalsTest {
    @BeforeClass
    public static void logIn() throws Exception {
        Phone.atMainMenu();
    }

    // the header's buttons from the right: price signal (70), trade signals (71)
    static void headerButton(int fromRight) throws Exception {
        TextItem h = Phone.paint().header;
        // The buttons are spaced 72 pixels apart and tapped 36 pixels in and 5 below the header's
        // top: fromRight 1 taps 36 + 72 = 108 pixels left of the header's right end.
        Phone.top().pointerPressed(h.getX() + h.getContentWidth() - 36 - 72 * fromRight, h.getY() + 5);
        Phone.top().pointerReleased(h.getX() + h.getContentWidth() - 36 - 72 * fromRight, h.getY() + 5);
    }

    // a price signal for GBPUSD (the second instrument), above (0) or below (1) a price that many
    // points from its bid
    static void addSignal(int direction, int points) throws Exception {
        headerButton(0);
        Phone.awaitScreen(70);
        Phone.choose("lst_i", 2);
        // the price field starts at the bid
        Phone.await(() -> FormController.getTextValue(Phone.top(), "e_pr").length() > 0);
        assertEquals(2, FormController.currentInstrumentId);
        // Index 1 is GBPUSD, as checked above. The price is the bid in points plus the offset,
        // times the point: a bid of 12710 plus 50 points at 0.0001 gives 1.2760.
        double price = FormController.bidPoints[1] * FormController.pointSizes[1] + points * FormController.pointSizes[1];
        FormController.setText(Phone.top(), "e_pr", FormController.formatPositive(price, 1));
        FormController.setOptionIndex(Phone.top(), "ls_lh", (byte) direction);
        Phone.tap("l_ok");
        Phone.awaitScreen(69);
    }

    @Test
    public void aPriceSignalGoesOffWhenThePriceIsPastItAndOneIsDeleted() throws Exception {
        TradingTest.open(69);
        // 5000 points above the bid, far beyond what the market walks in one test, so this signal
        // stays set.
        addSignal(0, 5000);
        addSignal(1, 50);
        // the bid is already below the second one's price: its alert comes with the next quote
        Phone.await(() -> Phone.top().screenId == 2 && FormController.alertInstrumentIds.length == 1);
        assertTrue(FormController.getLabel(Phone.top(), "l_info").startsWith("Цена ниже GBPUSD"));
        Phone.tap("l_ok");
        Phone.awaitScreen(69);
        // the first one stays until deleted: the delete column of its row
        FormController f = Phone.paint();
        TradeTable list = (TradeTable) f.findWidgetByName("t_s");
        // The middle of the third column in the first row, which the remaining signal fills; no
        // header row is stepped over here.
        int x = list.getX() + list.colWidths[0] + list.colWidths[1] + list.colWidths[2] / 2;
        int y = list.getY() + list.getRowHeight(0) / 2;
        f.pointerPressed(x, y);
        f.pointerReleased(x, y);
        // Null and an empty array both mean no signal is left.
        Phone.await(() -> FormController.alertInstrumentIds == null || FormController.alertInstrumentIds.length == 0);
        // the last one left goes off, and the rest of that quote update runs: no exception logged
        java.io.PrintStream err = System.err;
        java.io.ByteArrayOutputStream log = new java.io.ByteArrayOutputStream();
        System.setErr(new java.io.PrintStream(log, true));
        try {
            addSignal(1, 50);
            // With the last signal gone the list is null, not an empty array.
            Phone.await(() -> Phone.top().screenId == 2 && FormController.alertInstrumentIds == null);
        } finally {
            System.setErr(err);
        }
        // The captured log is the failure message, so any trace shows in the report.
        assertFalse(log.toString(), log.toString().contains("Exception"));
        Phone.tap("l_ok");
    }

    static boolean closeAlert() {
        return FormController.activeDialog != null
                && FormController.getLabel(FormController.activeDialog, "l_info").startsWith("Закрытие позиции");
    }

    @Test
    public void aPositionClosedByItsStopRaisesTheTradeSignal() throws Exception {
        TradingTest.open(69);
        headerButton(1);
        Phone.awaitScreen(71);
        Phone.tap("chk_t2");
        Phone.tap("l_ok");
        Phone.awaitScreen(69);
        assertTrue(FormController.signalOptions[2]);
        // closed positions count from the server's time (cmd 3002) on
        Phone.await(() -> FormController.lastHistoryTime > 0);
        // a sell of EURUSD with its stop 20 points above the price; the market rises through it
        TradingTest.trade(1);
        // 20 points above the ask, the price a sell closes at: (10850 + 2 + 20) × 0.0001 = 1.0872
        // at the starting prices.
        double stop = (FormController.bidPoints[0] + FormController.spreadPoints[0] + 20) * FormController.pointSizes[0];
        FormController.setText(Phone.top(), "e_stp", FormController.formatPositive(stop, 0));
        Phone.tap("l_pr_market");
        TradingTest.awaitDialog(-1, "Сделка заключена");
        // A 40-point rise of the bid lifts the ask past the stop.
        TradingTest.move(1, 40);
        TradingTest.awaitDialog(-1, "Закрытие позиции стопом");
        Phone.tap("l_ok");
        // a position closed by hand later raises no stop alert again
        final int id = TradingTest.sell(1);
        TradingTest.open(12);
        Phone.await(() -> FormController.positionCount == 1 && FormController.getCellTextAt(0, 0).equals("" + id));
        TradingTest.tapIcon("t_op", 0, 2);
        TradingTest.awaitDialog(6, "Вы хотите Купить");
        Phone.tap("l_ok");
        TradingTest.awaitDialog(14, "Позиция № " + id);
        final double closed;
        synchronized (BrokerServer.class) {
            closed = TradingTest.book().closed.get(TradingTest.book().closed.size() - 1).closeTime;
        }
        // Whichever comes first: the history catching up with the close, or an unwanted alert.
        Phone.await(() -> FormController.lastHistoryTime >= closed || closeAlert());
        assertFalse(closeAlert());
        // the server answers only the range asked for: yesterday holds no closes
        synchronized (FormController.lock) {
            // floor(closed) is midnight of the close's day, so both times fall on the day before:
            // noon and 18:00.
            FormController.lastHistoryTime = Math.floor(closed) - 0.5;
            FormController.serverTime = Math.floor(closed) - 0.25;
            FormController.sendPositionsRequest(true);
        }
        // The answer moves lastHistoryTime up to serverTime, 18:00 of the day before.
        Phone.await(() -> FormController.lastHistoryTime == Math.floor(closed) - 0.25 || closeAlert());
        assertFalse(closeAlert());
    }
}
