import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LoginTest {
    // the connecting dialog comes first; the refusal replaces it with the error dialog
    static void awaitError() throws Exception {
        Phone.await(new Phone.Condition() {
            public boolean holds() {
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
        Phone.awaitScreen(0);
        // an empty user goes out as it is and the server refuses it the same way
        Phone.logIn("", "demo");
        awaitError();
        Phone.tap("l_ok");
        Phone.logIn("demo", "demo");
        Phone.awaitScreen(5);
        assertTrue(PacketWriter.authorized);
        assertTrue(FormController.instrumentIds.length > 0);
    }
}
