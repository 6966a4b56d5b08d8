/*
 * Starts the phone, taps exit on the login screen and waits until MicroEmulator holds no context
 * for the MIDlet.
 */
import org.junit.Test;

public class ExitTest {
    @Test
    public void exitEndsTheMidlet() throws Exception {
        Phone.start();
        Phone.awaitScreen(0);
        Phone.tap("l_exit");
        Phone.await(new Phone.Condition() {
            public boolean holds() {
                return org.microemu.MIDletBridge.getMIDletContext(ForexMIDlet.instance) == null;
            }
        });
    }
}
