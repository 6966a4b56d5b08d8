/*
 * Checks a deposit from the account state screen. The payment methods come from the server, and
 * entering a sum sends a request the server records. Choosing the card method enables the pay
 * button, and tapping it opens a link, which the test catches through a MicroEmulator message
 * listener.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

public class DepositTest {
    /** Waits for the account state (23); its data request's wait dialog is closed if it stays. */
    static void awaitAccountState() throws Exception {
        Phone.await(new Phone.Condition() {
            public boolean holds() {
                return Phone.top().screenId == 23 || RegistrationTest.shows(10);
            }
        });
        // The pause lets a wait dialog that is about to show or close settle before it is checked
        // again under the lock.
        Thread.sleep(1000);
        synchronized (FormController.lock) {
            if (RegistrationTest.shows(10)) {
                Phone.tap("l_ok");
            }
        }
        Phone.awaitScreen(23);
    }

    @Test
    public void anAcceptedDepositOffersTheServersPaymentMethodsAndOpensTheChosenOnesLink() throws Exception {
        Phone.atMainMenu();
        Phone.tap("m10");
        awaitAccountState();
        Phone.tap(Phone.item("Зачислить"));
        Phone.awaitScreen(24);
        assertTrue(FormController.dataLoaded);
        assertEquals("[Банковский перевод, Карта]", FormController.titles.toString());

        FormController.setText(Phone.top(), "e_sum", "500");
        Phone.tap("l_ok");
        Phone.awaitScreen(26);
        // The server's first recorded request is command 46 with the user and the sum typed.
        assertArrayEquals(new String[] {"46", "demo", "500"}, BrokerServer.requests.get(0));
        assertFalse(Phone.top().findWidgetByName("l_e").enabled);   // a bank transfer has no link

        Phone.choose("ls_me", 2);   // Карта
        assertEquals("Оплатить", ((TextItem) Phone.top().findWidgetByName("l_e")).text);
        assertEquals("10 USD", ((TextItem) Phone.top().findWidgetByName("l_info_fv_0")).text);
        final String[] opened = new String[1];
        // The emulator reports the opened link as a message, and the listener keeps its text for
        // the wait below.
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable e) {
                opened[0] = text;
            }
        });
        Phone.tap("l_e");
        Phone.await(new Phone.Condition() {
            public boolean holds() {
                return opened[0] != null;
            }
        });
        // The link must point at the local server's port and its card payment path.
        assertTrue(opened[0].endsWith("http://127.0.0.1:" + Phone.port + "/pay/card"));
    }
}
