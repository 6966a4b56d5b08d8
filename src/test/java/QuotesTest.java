/*
 * Checks the quote screen against the local server: pushed prices must change what is stored and
 * shown. Settings made on screen 7 must change the active instrument list and the receive window,
 * and they must be written to a record store that loading form 7 reads back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

public class QuotesTest {
    @BeforeClass
    public static void openQuotes() throws Exception {
        Phone.atMainMenu();
        Phone.tap("m1");
        Phone.awaitScreen(6);
    }

    @Test
    public void pricesMoveAsTheServerPushesThem() throws Exception {
        // Both the first row's point value and its text must change, so a push updates the stored
        // number and the shown string alike.
        final int first = FormController.bidPoints[0];
        final String shown = FormController.bidTexts[0];
        Phone.await(new Phone.Condition() {
            public boolean holds() {
                return FormController.bidPoints[0] != first && !FormController.bidTexts[0].equals(shown);
            }
        });
    }

    @Test
    public void quoteSettingsChooseWhatIsShownAndAreKept() throws Exception {
        FormController f = Phone.paint();
        // the header's second action button: the quote settings
        f.pointerPressed(f.header.getX() + f.header.getContentWidth() - 36, f.header.getY() + 5);
        f.pointerReleased(f.header.getX() + f.header.getContentWidth() - 36, f.header.getY() + 5);
        Phone.awaitScreen(7);
        Phone.choose("lst_tp", 2);
        final CheckBoxItem audusd = (CheckBoxItem) Phone.item("AUDUSD");
        final boolean was = audusd.checked;
        Phone.tap(audusd);
        Phone.await(new Phone.Condition() {
            public boolean holds() {
                return audusd.checked != was;
            }
        });
        // Option 4 is stored as receive window index 3, so list options count from 1 and the index
        // from 0.
        Phone.choose("l_r_p", 4);
        Phone.tap("l_ok");
        Phone.awaitScreen(6);
        int audusdIndex = FormController.findInstrumentIndex(6);
        boolean listed = false;
        // The instrument is listed only if some active slot holds its index, and listing must
        // follow the flipped tick.
        for (int i = 0; i < FormController.activeCount; i++) {
            listed |= FormController.activeIndexes[i] == audusdIndex;
        }
        assertEquals(!was, listed);
        assertEquals(3, FormController.receiveWindowIndex);
        RecordStore kept = RecordStore.openRecordStore("fDynamSetQuot", false);
        assertTrue(kept.getNumRecords() > 0);
        // what the login loads back from the store
        FormController.receiveWindowIndex = 0;
        FormController.loadForm(7);
        assertEquals(3, FormController.receiveWindowIndex);
    }
}
