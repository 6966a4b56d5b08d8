/*
 * Checks the demo account form. An empty required field gives dialog -1 and no account is created.
 * Once every field is filled and the callback box is ticked, dialog 0 follows, the server holds
 * the account and its phone report, and the new login enters the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RegistrationTest {
    static boolean shows(int dialogId) {
        // Null-safe: no dialog shown means false.
        return FormController.activeDialog != null && FormController.activeDialog.dialogId == dialogId;
    }

    static void await(final int dialogId) throws Exception {
        Phone.await(new Phone.Condition() {
            public boolean holds() {
                return shows(dialogId);
            }
        });
    }

    static String info() {
        return ((TextItem) FormController.activeDialog.findWidgetByName("l_info")).text;
    }

    @Test
    public void aDemoAccountOpensOnceEveryStarredFieldIsFilledAndItsLoginLogsIn() throws Exception {
        Phone.start();
        Phone.awaitScreen(0);
        Phone.tap("l_r_demo");
        Phone.awaitScreen(3);
        // Pairs of field key and value. The last name is left empty so that the first send is
        // refused.
        String[] fields = {"e_d_login", "newbie", "e_d_pass", "pw1", "e_d_mail", "n@example.org", "e_d_fname", "Иван",
                "e_d_lname", ""};
        for (int i = 0; i < fields.length; i += 2) {
            FormController.setText(Phone.top(), fields[i], fields[i + 1]);
        }
        Phone.tap("l_send");
        await(-1);
        assertTrue(info().startsWith("Не заполнено"));
        Phone.tap("l_ok");
        Phone.awaitScreen(3);
        // The refused send must not reach the server's account table.
        assertFalse(BrokerServer.accounts.containsKey("newbie"));

        FormController.setText(Phone.top(), "e_d_lname", "Петров");
        FormController.setText(Phone.top(), "e_d_ph", "+79001234567");
        Phone.tap("chk_d_ph");
        Phone.tap("l_send");
        await(0);
        // The server joins the first and last name with a space.
        assertEquals("Иван Петров", BrokerServer.accounts.get("newbie").name);
        // the phone went with it, "Перезвоните мне" ticked
        String[] call = BrokerServer.reports.get(BrokerServer.reports.size() - 1);
        // Fields 0, 4 and 5 of the last report are the command, the phone number and the ticked
        // callback flag.
        assertEquals("1016 +79001234567 1", call[0] + " " + call[4] + " " + call[5]);
        Phone.tap("l_ok");
        Phone.logIn("newbie", "pw1");
        Phone.awaitScreen(5);
        assertTrue(PacketWriter.authorized);
    }
}
