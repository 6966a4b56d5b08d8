/*
 * Drives the running application from its logged-in main menu: the about screen opens from menu
 * entry m13 with some text in l_ab and closes back to the menu, and the key pair 0 then 9 hides
 * the application, after which a pause and a start bring back the very same menu screen with the
 * connection still up and logged in.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

public class AboutTest {
    @BeforeClass
    public static void logIn() throws Exception {
        Phone.atMainMenu();
    }

    @Test
    public void aboutOpensFromTheMenuAndOkGoesBack() throws Exception {
        Phone.tap("m13");
        Phone.awaitScreen(80);
        assertTrue(FormController.getLabel(Phone.top(), "l_ab").length() > 0);
        Phone.tap("l_c");
        Phone.awaitScreen(5);
    }

    @Test
    public void zeroThenNineHidesAndTheResumedMidletShowsTheSameScreen() throws Exception {
        final FormController menu = Phone.top();
        menu.keyPressed(Canvas.KEY_NUM0);
        menu.keyPressed(Canvas.KEY_NUM9);
        Phone.await(() -> FormController.hiddenByKeys);
        // the phone pauses the hidden MIDlet and later starts it again
        org.microemu.MIDletAccess phone = org.microemu.MIDletBridge.getMIDletAccess(ForexMIDlet.instance);
        phone.pauseApp();
        phone.startApp();
        assertFalse(FormController.hiddenByKeys);
        // The same FormController instance, not a new one, has to be on top after the restart.
        assertSame(menu, Phone.top());
        Phone.await(() -> Draw.display().getCurrent() == Draw.currentDisplayable);
        assertTrue(PacketWriter.connected && PacketWriter.authorized);
    }
}
