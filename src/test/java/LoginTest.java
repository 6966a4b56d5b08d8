import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LoginTest {
    @Test
    public void logInLoadsTheInstrumentsAndOpensTheMainMenu() throws Exception {
        Phone.start();
        Phone.logIn("demo", "demo");
        Phone.awaitScreen(5);
        assertTrue(PacketWriter.authorized);
        assertTrue(FormController.instrumentIds.length > 0);
    }
}
