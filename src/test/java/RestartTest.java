/*
 * Checks settings kept across a restart. The first run uses a temporary user.home with file record
 * stores and fills the demo and real account forms. It sets the receive window, the stop alert,
 * the chart scale and one indicator. It then starts a second JVM running main on the same stores,
 * which checks each value loaded and exits with 0 only if all hold. The first run asserts that
 * status and shows the second run's output on failure.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;

public class RestartTest {
    static void menu() throws Exception {
        if (Phone.top().screenId == 2) {
            Phone.tap("l_ok");
        }
        // keypad bar slot 5: the main menu
        Phone.paint().pointerPressed(5 * 72 + 36, 225);
        // Slot 5 of the keypad bar is centred at x 5*72+36 = 396.
        Phone.top().pointerReleased(5 * 72 + 36, 225);
        Phone.awaitScreen(5);
    }

    static void headerButton(int fromRight) throws Exception {
        TextItem h = Phone.paint().header;
        Phone.top().pointerPressed(h.getX() + h.getContentWidth() - 36 - 72 * fromRight, h.getY() + 5);
        Phone.top().pointerReleased(h.getX() + h.getContentWidth() - 36 - 72 * fromRight, h.getY() + 5);
    }

    // an account form keeps what was typed when "Передать" is pressed, even if it is refused
    static void typeAndSend(String button, int form, String field, String value) throws Exception {
        Phone.tap(button);
        Phone.awaitScreen(form);
        FormController.setText(Phone.top(), field, value);
        Phone.tap("l_send");
        // The send shows dialog screen 2, but the typed value is kept all the same, and cancel
        // returns to the login screen.
        Phone.awaitScreen(2);
        Phone.tap("l_ok");
        Phone.awaitScreen(form);
        Phone.tap("l_cancel");
        Phone.awaitScreen(0);
    }

    @Test
    public void whatTheFormsKeepIsThereAfterARestart() throws Exception {
        File home = Files.createTempDirectory("forex").toFile();
        // Both properties must be set before Phone.start, which reads phone.rms when it builds the
        // emulator's arguments.
        System.setProperty("user.home", home.getPath());
        System.setProperty("phone.rms", "file");
        Phone.start();
        Phone.awaitScreen(0);
        typeAndSend("l_r_demo", 3, "e_d_fname", "Пётр");
        typeAndSend("l_r_real", 4, "e_r_city", "Тверь");
        Phone.logIn("demo", "demo");
        Phone.awaitScreen(5);
        // quote settings (7): receive window 7 s
        Phone.tap("m1");
        Phone.awaitScreen(6);
        headerButton(0);
        Phone.awaitScreen(7);
        // Option 4 gives receive window index 3, which main checks after the second login.
        Phone.choose("l_r_p", 4);
        Phone.tap("l_ok");
        Phone.awaitScreen(6);
        menu();
        // trade signals (71): the stop alert
        Phone.tap("m11");
        Phone.awaitScreen(69);
        headerButton(1);
        Phone.awaitScreen(71);
        // This tick is read back as signalOptions[2].
        Phone.tap("chk_t2");
        Phone.tap("l_ok");
        Phone.awaitScreen(69);
        menu();
        // chart settings (30): 5 minutes
        Phone.tap("m2");
        // The chart may first show a wait dialog on top, so the bottom of the screen stack is
        // checked instead of the top.
        Phone.await(() -> Draw.getScreenStack()[0].screenId == 29);
        if (Phone.top().screenId == 2) {
            Phone.tap("l_ok");
            Phone.awaitScreen(29);
        }
        headerButton(0);
        Phone.awaitScreen(30);
        // Option 3 is read back as chartScale 2.
        Phone.choose("lst_sc", 3);
        Phone.tap("l_ok");
        Phone.await(() -> Draw.getScreenStack()[0].screenId == 29);
        // an indicator, as the chart's menu adds it (MA, 12 bars)
        synchronized (FormController.lock) {
            FormController.indicatorTypes[0] = 5;
            FormController.indicatorCount = 1;
            ChartState.period1[0] = 12;
            FormController.saveIndicators();
        }

        // the restart: another JVM on the same record stores
        Process second = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
                "-Duser.home=" + home, "-Dphone.rms=file", "RestartTest").redirectErrorStream(true).start();
        InputStream out = second.getInputStream();
        ByteArrayOutputStream seen = new ByteArrayOutputStream();
        // All output is read before waitFor, with stderr merged, so the child cannot block on a
        // full pipe.
        for (int b; (b = out.read()) >= 0;) {
            seen.write(b);
        }
        // The child's output is the failure message.
        assertEquals(seen.toString(), 0, second.waitFor());
    }

    /** The second run: checks what the phone loaded, then ends the JVM. */
    public static void main(String[] args) {
        // The status stays 1 unless every check passes.
        int status = 1;
        try {
            Phone.start();
            Phone.awaitScreen(0);
            assertEquals("demo", FormController.getTextValue(Phone.top(), "e_login"));
            assertEquals(2, FormController.chartScale);
            assertTrue(FormController.signalOptions[2]);
            assertEquals(5, FormController.indicatorTypes[0]);
            assertEquals(12, ChartState.period1[0]);
            Phone.tap("l_r_demo");
            Phone.awaitScreen(3);
            assertEquals("Пётр", FormController.getTextValue(Phone.top(), "e_d_fname"));
            Phone.tap("l_cancel");
            Phone.awaitScreen(0);
            Phone.tap("l_r_real");
            Phone.awaitScreen(4);
            assertEquals("Тверь", FormController.getTextValue(Phone.top(), "e_r_city"));
            Phone.tap("l_cancel");
            Phone.awaitScreen(0);
            // the kept login and password are enough
            Phone.tap("l_enter");
            Phone.awaitScreen(5);
            assertEquals(3, FormController.receiveWindowIndex);
            status = 0;
        } catch (Throwable t) {
            t.printStackTrace(System.out);
        }
        // The exit code is the result the first run asserts.
        System.exit(status);
    }
}
