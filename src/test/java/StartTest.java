/*
 * Starts the client and checks that screen 0 is on top of the screen stack, that the connection
 * comes up and that image 96 loads.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void startShowsTheLoginScreenAndOpensTheLink() throws Exception {
        Phone.start();
        Phone.awaitScreen(0);
        FormController[] stack = Draw.getScreenStack();
        assertEquals(0, stack[stack.length - 1].screenId);
        Phone.await(new Phone.Condition() {
            public boolean holds() {
                return PacketWriter.connected;
            }
        });
        assertTrue(Draw.loadImage(96).getWidth() > 1);
    }
}
