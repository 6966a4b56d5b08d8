import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;

/**
 * Test helper: the broker stand-in on a free loopback port and the MIDlet in MicroEmulator,
 * headless and on the system class loader, so that tests read the classes the phone runs.
 */
public class Phone {
    static int port;
    private static boolean started;

    public interface Condition {
        boolean holds() throws Exception;
    }

    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        started = true;
        ServerSocket free = new ServerSocket(0);
        port = free.getLocalPort();
        free.close();
        daemon(new Runnable() {
            public void run() {
                try {
                    BrokerServer.main(new String[] {"" + port});
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        File jad = File.createTempFile("forex", ".jad");
        jad.deleteOnExit();
        FileWriter w = new FileWriter(jad);
        w.write("MIDlet-1: Forex, , ForexMIDlet\nMIDlet-Name: Forex\nMIDlet-Vendor: Forex\nMIDlet-Version: 3.32\n"
                + "Server-Address: 127.0.0.1:" + port + "\n");
        w.close();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + port);
        // record stores in memory, or with -Dphone.rms=file in files under user.home
        final String[] args = {"--appclassloader", "system", "--resizableDevice", "432", "240", "ForexMIDlet",
                "--propertiesjad", jad.getPath(), "--rms", System.getProperty("phone.rms", "memory")};
        daemon(new Runnable() {
            public void run() {
                org.microemu.app.Headless.main(args);
            }
        });
        // Draw and FormController load only once the phone has started the MIDlet: they make
        // a Canvas and an Image as they load. The login screen shows before it fills its fields
        // from the kept settings; the link opens after that.
        long end = System.currentTimeMillis() + 30000;
        // A timeout here throws nothing; the next await fails instead.
        while ((ForexMIDlet.instance == null || Draw.getCurrentScreen() == null || !PacketWriter.connected)
                && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r);
        // Daemon threads do not keep the JVM alive once the tests end.
        t.setDaemon(true);
        t.start();
    }

    /** Waits up to 30 s for the condition, checked under the data lock the network thread takes. */
    public static void await(Condition c) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            synchronized (FormController.lock) {
                if (c.holds()) {
                    return;
                }
            }
            // The deadline is checked only after a failed check, so the condition gets a last try
            // at 30 s.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(50);
        }
    }

    public static FormController top() {
        return Draw.getCurrentScreen();
    }

    /** Paints the top form as the phone's screen would; the forms place their items while painting. */
    public static FormController paint() {
        FormController f = top();
        // 432x240 matches the device size given in start. Widget positions are valid only after a
        // paint, so every tap paints first.
        f.paint(javax.microedition.lcdui.Image.createImage(432, 240).getGraphics());
        return f;
    }

    /** A finger tap in the middle of the top form's widget with that key, scrolled into view first. */
    public static void tap(String key) throws Exception {
        tap(paint().findWidgetByName(key));
    }

    /** The top form's widget that shows this text. */
    public static TextItem item(String text) {
        for (int i = 0; i < top().items.size(); i++) {
            Object w = top().items.elementAt(i);
            if (w instanceof TextItem && text.equals(((TextItem) w).getText())) {
                return (TextItem) w;
            }
        }
        throw new AssertionError("no item " + text);
    }

    public static void tap(CanvasItem w) throws Exception {
        FormController f = paint();
        // Up to 10 upward drags of 60 px (150 to 90) while the widget's bottom is below the
        // visible area. Each drag is given 300 ms to settle before the next paint.
        for (int i = 0; i < 10 && w.getY() + w.getContentHeight() > f.offsetY + f.height; i++) {
            f.pointerPressed(216, 150);
            f.pointerDragged(216, 90);
            f.pointerReleased(216, 90);
            Thread.sleep(300);
            paint();
        }
        int x = w.getX() + w.getContentWidth() / 2;
        int y = w.getY() + w.getContentHeight() / 2;
        // f is the form painted before scrolling. The drags do not replace the top form.
        f.pointerPressed(x, y);
        f.pointerReleased(x, y);
    }

    public static void awaitScreen(final int id) throws Exception {
        await(new Condition() {
            public boolean holds() {
                // top() is null until the MIDlet shows its first screen.
                return top() != null && top().screenId == id;
            }
        });
    }

    /** Picks an option from the top form's drop-down list: its list pops up, the option is tapped. */
    public static void choose(String list, int option) throws Exception {
        int form = top().screenId;
        tap(list);
        // Screen 1 is the drop-down's option list.
        awaitScreen(1);
        tap("l_select_" + option);
        awaitScreen(form);
    }

    /** The phone started and logged in as the demo user, on the main menu. */
    public static void atMainMenu() throws Exception {
        start();
        logIn("demo", "demo");
        awaitScreen(5);
    }

    /** Logs in from the login screen as the user would: user, password, "Вход". */
    public static void logIn(String user, String password) throws Exception {
        awaitScreen(0);
        FormController.setText(top(), "e_login", user);
        FormController.setText(top(), "e_passw", password);
        tap("l_enter");
    }
}
