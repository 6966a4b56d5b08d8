import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LoginTest {
    @Test
    public void aRefusedLoginShowsTheErrorAndTheRightOneOpensTheMainMenu() throws Exception {
        Phone.start();
        Phone.logIn("demo", "wrong");
        Phone.awaitScreen(2);
        assertEquals("Ошибка", Phone.top().header.getText());
        Phone.tap("l_ok");
        Phone.awaitScreen(0);
        // an empty user goes out as it is and the server refuses it the same way
        Phone.logIn("", "demo");
        Phone.awaitScreen(2);
        Phone.tap("l_ok");
        Phone.logIn("demo", "demo");
        Phone.awaitScreen(5);
        assertTrue(PacketWriter.authorized);
        assertTrue(FormController.instrumentIds.length > 0);
    }
}
