import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LoginTest {
    // the connecting dialog comes first; the refusal replaces it with the error dialog
    static void awaitError() throws Exception {
        Phone.await(new Phone.Condition() {
            public boolean holds() {
                // The connecting dialog is screen 2 as well. Only the "Ошибка" header tells the
                // error apart.
                return Phone.top().screenId == 2 && "Ошибка".equals(Phone.top().header.getText());
            }
        });
    }

    @Test
    public void aRefusedLoginShowsTheErrorAndTheRightOneOpensTheMainMenu() throws Exception {
        Phone.start();
        Phone.logIn("demo", "wrong");
        awaitError();
        Phone.tap("l_ok");
        // After the error the login screen comes back for another try.
        Phone.awaitScreen(0);
        // an empty user goes out as it is and the server refuses it the same way
        Phone.logIn("", "demo");
        awaitError();
        Phone.tap("l_ok");
        Phone.logIn("demo", "demo");
        Phone.awaitScreen(5);
        assertTrue(PacketWriter.authorized);
        assertTrue(FormController.instrumentIds.length > 0);
        // the server holds the device info: the id made at login, the build and the platform
        String[] info = BrokerServer.reports.get(BrokerServer.reports.size() - 1);
        // info.length - 2 == 3 checks that the report has five fields. The part after the slash is
        // the 432x240 size Phone.start gives the device.
        assertEquals("3005 demo " + FormController.deviceId + " 3 /432x240", info[0] + " " + info[1] + " " + info[2] + " "
                + (info.length - 2) + " " + info[4].substring(info[4].indexOf('/')));
    }
}
