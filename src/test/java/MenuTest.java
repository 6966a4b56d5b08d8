import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest {
    static void back() throws Exception {
        // a wait dialog for the section's data is answered by its button
        if (Phone.top().screenId == 2) {
            Phone.tap("l_ok");
        }
        FormController f = Phone.paint();
        // keypad bar slot 5: the main menu
        f.pointerPressed(5 * 72 + 36, 225);
        f.pointerReleased(5 * 72 + 36, 225);
        Phone.awaitScreen(5);
    }

    static int bottom() {
        // The bottom of the stack stays the section even when a wait dialog covers it.
        return Draw.getScreenStack()[0].screenId;
    }

    @BeforeClass
    public static void logIn() throws Exception {
        Phone.atMainMenu();
    }

    @Test
    public void eachSectionAndKeypadSlotOpensItsScreen() throws Exception {
        // Sections m1 to m13 open these screens, in this order.
        int[] screens = {6, 29, 8, 12, 17, 28, 19, 15, 22, 23, 69, 73, 80};
        for (int i = 0; i < screens.length; i++) {
            Phone.tap("m" + (i + 1));
            final int id = screens[i];
            Phone.await(new Phone.Condition() {
                public boolean holds() {
                    return bottom() == id;
                }
            });
            back();
            // the menu marks the section last opened with the second image of its pair
            assertEquals(-(47 + 2 * i), Phone.top().findWidgetByName("m" + (i + 1)).bgColor);
        }
        // Slots 0 to 4 open the same screens as m1 to m5.
        int[] slots = {6, 29, 8, 12, 17};
        for (int i = 0; i < slots.length; i++) {
            FormController f = Phone.paint();
            f.pointerPressed(i * 72 + 36, 225);
            f.pointerReleased(i * 72 + 36, 225);
            final int id = slots[i];
            Phone.await(new Phone.Condition() {
                public boolean holds() {
                    return bottom() == id;
                }
            });
            back();
        }
    }

    @Test
    public void theQuotesHeaderOpensTheActionsPopup() throws Exception {
        Phone.tap("m1");
        Phone.awaitScreen(6);
        FormController f = Phone.paint();
        // the header's action buttons sit at its right end: the menu, then the settings
        TextItem header = f.header;
        // 110 px from the right end is the second button from the right, about 36 + 72.
        f.pointerPressed(header.getX() + header.getContentWidth() - 110, header.getY() + 5);
        f.pointerReleased(header.getX() + header.getContentWidth() - 110, header.getY() + 5);
        Phone.awaitScreen(77);
        // The popup opens over the quotes, which stay at the bottom.
        assertEquals(6, bottom());
        Draw.goBack(true);
        back();
    }
}
