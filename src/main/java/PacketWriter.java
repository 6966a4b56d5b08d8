import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * The trading connection. Builds request packets, sends them, and runs the receive thread that
 * frames each reply and hands it to its FormController handler.
 *
 * Every packet starts with a 20-byte header: i32 type, i32 reply tag, i32 payload length (bytes
 * after the header), i32 status, i32 sequence number. A reply echoes the type and tag of its
 * request; a push carries its own type as the tag. Numbers are little-endian; text is single-byte
 * CP1251, strings end with a NUL. A command packet (type (cmd << 16) | 8) carries i32 string bytes,
 * i32 string count, then the strings.
 *
 * The server address "host:port" is the descriptor attribute Server-Address.
 */
public final class PacketWriter implements Runnable {

    public static boolean connected;
    public static boolean authorized;
    public static final Object lock = new Object();

    // Packets under construction; create returns the slot index.
    private static final byte[][] packets = new byte[16][];
    private static final int[] positions = new int[16];
    private static int sequence;

    // Guards the link fields below; packets sent before the link is up wait in it.
    private static final Vector queue = new Vector();
    private static StreamConnection link;
    private static OutputStream out;
    private static int generation;
    private static boolean connecting;
    // Log in again once the next link is up.
    private static boolean relogin;

    private final int gen;

    private PacketWriter(int gen) {
        this.gen = gen;
    }

    // ── building and sending ─────────────────────────────────────────

    public static int create(int type, int size) {
        return create(type, type, size);
    }

    public static synchronized int create(int type, int tag, int size) {
        // Takes the first free slot, so a slot that send has freed is reused at once.
        int h = 0;
        while (packets[h] != null) {
            h++;
        }
        byte[] p = new byte[20 + size];
        put(p, 0, type);
        put(p, 4, tag);
        // Sequence numbers rise by one per packet across all threads, starting at 1, under the
        // class monitor.
        put(p, 16, ++sequence);
        packets[h] = p;
        // a command packet keeps bytes 20..23 for the length of its strings, set by send
        positions[h] = (type & 0xFFFF) == 8 ? 24 : 20;
        return h;
    }

    /**
     * No bounds check: size passed to create must cover every write, because the array is 20 +
     * size bytes long.
     */
    public static void writeInt(int v, int h) {
        put(packets[h], positions[h], v);
        positions[h] += 4;
    }

    public static void writeByte(byte v, int h) {
        packets[h][positions[h]++] = v;
    }

    public static void writeDouble(double v, int h) {
        long bits = Double.doubleToLongBits(v);
        put(packets[h], positions[h], (int) bits);
        put(packets[h], positions[h] + 4, (int) (bits >>> 32));
        positions[h] += 8;
    }

    public static void writeString(String s, int h) {
        // Width is length + 1, so exactly one NUL ends the text; each char takes one byte.
        writeFixed(s, s.length() + 1, h);
    }

    /** Writes s into a field of width bytes, NUL-padded; a longer s is cut. */
    public static void writeFixed(String s, int width, int h) {
        byte[] p = packets[h];
        int at = positions[h];
        for (int i = 0; i < width; i++) {
            // If s is as long as width or longer, no NUL is written.
            p[at + i] = i < s.length() ? encode(s.charAt(i)) : 0;
        }
        positions[h] = at + width;
    }

    /** Sends the written part of the packet; without a link it waits for the one connect opens. */
    public static void send(int h) {
        byte[] p;
        int end;
        synchronized (PacketWriter.class) {
            // The slot is freed under the same monitor as create, before the bytes go out.
            p = packets[h];
            end = positions[h];
            packets[h] = null;
        }
        // Only the written part goes out, so a size larger than needed costs nothing on the wire.
        if (end < p.length) {
            byte[] q = new byte[end];
            System.arraycopy(p, 0, q, 0, end);
            p = q;
        }
        // Payload length: for 20 header bytes, two i32 fields and the string "ab" plus its NUL,
        // end is 31, this field is 11 and the command field below is 3.
        put(p, 8, end - 20);
        if ((readInt(p, 0) & 0xFFFF) == 8) {
            put(p, 20, end - 28);
        }
        // Writing under the queue monitor keeps packets from different threads from interleaving.
        // It also lets run flush the queued packets before any new one.
        synchronized (queue) {
            // out is null until run sets it, so the packet waits in the queue and a link is
            // started.
            if (out == null) {
                queue.addElement(p);
                connect();
                return;
            }
            try {
                out.write(p);
                out.flush();
            } catch (IOException e) {
                // the receive thread sees the broken link and reports it
            }
        }
    }

    // ── reading ─────────────────────────────────────────────────────

    public static int readInt(byte[] b, int off) {
        // The top byte is not masked, so its sign carries into the result.
        return (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8 | (b[off + 2] & 0xFF) << 16 | b[off + 3] << 24;
    }

    public static short readShort(byte[] b, int off) {
        // Signed: bytes FF FF give -1; readUnsignedShort gives 65535 for the same bytes.
        return (short) ((b[off] & 0xFF) | b[off + 1] << 8);
    }

    public static int readUnsignedShort(byte[] b, int off) {
        return (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8;
    }

    public static double readDouble(byte[] b, int off) {
        // The low word is masked so that its sign does not fill the high 32 bits.
        return Double.longBitsToDouble((readInt(b, off) & 0xFFFFFFFFL) | (long) readInt(b, off + 4) << 32);
    }

    /** A NUL-terminated string from off. */
    public static String readString(byte[] b, int off) {
        // Without a NUL the text runs to the end of the array.
        return readString(b, off, b.length);
    }

    /** A string in bytes start..end, ending early at a NUL. */
    public static String readString(byte[] b, int start, int end) {
        StringBuffer s = new StringBuffer();
        for (int i = start; i < end && b[i] != 0; i++) {
            s.append(decode(b[i]));
        }
        return s.toString();
    }

    /** All bytes from off to the end as text. */
    public static String decodeText(byte[] b, int off) {
        StringBuffer s = new StringBuffer(b.length - off);
        for (int i = off; i < b.length; i++) {
            s.append(decode(b[i]));
        }
        return s.toString();
    }

    // ── the link ────────────────────────────────────────────────────

    /** Opens the link in the background unless it is up or being opened. */
    public static void connect() {
        synchronized (queue) {
            // A second call while a link is up or opening does nothing, so only one receive thread
            // runs per link.
            if (connected || connecting) {
                return;
            }
            close();
            connecting = true;
            // The new generation marks any older thread as stale; its run and lost then back out.
            new Thread(new PacketWriter(++generation)).start();
        }
    }

    public void run() {
        StreamConnection c = null;
        try {
            // The open happens outside the queue monitor, so send can go on queuing while it
            // blocks.
            c = (StreamConnection) Connector.open("socket://" + Draw.getMidlet().getAppProperty("Server-Address"));
            InputStream in = c.openInputStream();
            boolean again;
            synchronized (queue) {
                // If another connect has started since, this connection is closed without being
                // used.
                if (gen != generation) {
                    c.close();
                    return;
                }
                link = c;
                out = c.openOutputStream();
                connected = true;
                connecting = false;
                // Queued packets go out in the order they were sent. send holds the same monitor,
                // so nothing new can get ahead of them.
                for (int i = 0; i < queue.size(); i++) {
                    out.write((byte[]) queue.elementAt(i));
                }
                out.flush();
                queue.removeAllElements();
                // The relogin flag is read and cleared in one step, so a login goes out at most
                // once per new link.
                again = relogin;
                relogin = false;
            }
            synchronized (lock) {
                if (again) {
                    FormController.sendLogin();
                }
                Draw.repaint();
            }
            byte[] head = new byte[20];
            while (true) {
                readFully(in, head, 0, 20);
                // A negative length throws, and the catch below ends the link as a broken stream
                // would.
                byte[] d = new byte[20 + readInt(head, 8)];
                System.arraycopy(head, 0, d, 0, 20);
                readFully(in, d, 20, d.length - 20);
                // key handling holds the same locks in this order
                synchronized (lock) {
                    synchronized (FormController.lock) {
                        // A failing handler is only logged and the loop reads on; only errors on
                        // the stream end the link.
                        try {
                            dispatch(d);
                        } catch (RuntimeException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } catch (Exception e) {
            lost(c);
        }
    }

    /** The link failed to open or broke: report it unless a newer link has replaced it. */
    private void lost(StreamConnection c) {
        boolean wasAuthorized;
        boolean waiting = false;
        synchronized (queue) {
            // c is null when the open itself failed; the NullPointerException falls in the empty
            // catch.
            if (gen != generation) {
                try {
                    c.close();
                } catch (Exception e) {
                }
                return;
            }
            close();
            connected = false;
            connecting = false;
            wasAuthorized = authorized;
            authorized = false;
            // Queued packets are dropped, not kept for the next link; waiting notes that something
            // was lost.
            for (int i = 0; i < queue.size(); i++) {
                waiting = true;
                // a login that could not go out is sent again on the next link
                if (readInt((byte[]) queue.elementAt(i), 0) == 3) {
                    relogin = true;
                }
            }
            queue.removeAllElements();
            // A session that was logged in logs in again on the next link, even if no login was
            // queued.
            if (wasAuthorized) {
                relogin = true;
            }
        }
        synchronized (lock) {
            // A lost logged-in session takes precedence over undelivered packets. With neither, no
            // dialog is shown.
            if (wasAuthorized) {
                FormController.showDialog("\u041e\u0448\u0438\u0431\u043a\u0430",
                        "\u0421\u043e\u0435\u0434\u0438\u043d\u0435\u043d\u0438\u0435 \u0441 \u0441\u0435\u0440\u0432\u0435\u0440\u043e\u043c \u043f\u043e\u0442\u0435\u0440\u044f\u043d\u043e",
                        "\u0412\u043e\u0441\u0441\u0442\u0430\u043d\u043e\u0432\u0438\u0442\u044c", "", (byte) 20);
            } else if (waiting) {
                FormController.showDialog("\u041e\u0448\u0438\u0431\u043a\u0430",
                        "\u041d\u0435\u0442 \u0441\u043e\u0435\u0434\u0438\u043d\u0435\u043d\u0438\u044f \u0441 \u0441\u0435\u0440\u0432\u0435\u0440\u043e\u043c",
                        "Ok", "\u041f\u043e\u0432\u0442\u043e\u0440\u0438\u0442\u044c", (byte) 2);
            }
            Draw.repaint();
        }
    }

    // Called with the queue monitor held.
    private static void close() {
        try {
            if (link != null) {
                link.close();
            }
        } catch (Exception e) {
        }
        link = null;
        // The fields are cleared even when close throws, so send queues instead of writing to a
        // dead stream.
        out = null;
    }

    /** Hands a reply or push to its handler by tag: a command's number, else the type. */
    private static void dispatch(byte[] d) {
        int tag = readInt(d, 4);
        // Command tags carry the command number in the high 16 bits: (21 << 16) | 8 = 1376264 goes
        // to parseMessageList. Unknown numbers are ignored.
        if ((tag & 0xFFFF) == 8) {
            switch (tag >>> 16) {
                case 21: FormController.parseMessageList(d); break;
                case 22: FormController.parseNewsItem(d); break;
                case 46: FormController.transferReceived(d); break;
                case 47: FormController.transferReceived(d); break;
                case 73: FormController.applyPositions(d, false); break;
                case 79: FormController.journalReceived(d); break;
                case 89: FormController.quoteAccepted(d); break;
                case 111: FormController.quoteAccepted(d); break;
                case 117: FormController.bankDetailsReceived(d); break;
                case 119: FormController.parseOrders(d); break;
                case 121: FormController.orderChanged(d); break;
                case 122: FormController.loadRows(d); break;
                case 125: FormController.aggregateReceived(d); break;
                case 128: FormController.rowChanged(d); break;
                case 129: FormController.rowChanged(d); break;
                case 131: FormController.orderChanged(d); break;
                case 133: FormController.accountStateReceived(d); break;
                case 1002: FormController.registrationReceived(d); break;
                case 1003: FormController.registrationReceived(d); break;
                case 2001: FormController.parseChatInfo(d); break;
                case 2002: FormController.parseRegisterResponse(d); break;
                case 2003: FormController.parseMessages(d); break;
                case 2004: FormController.parseUserList(d); break;
                case 2005: FormController.parseLoginResponse(d); break;
                case 2009: FormController.parseRoomList(d); break;
                case 3002: FormController.parseServerTime(d, false); break;
                case 3010: FormController.transferReceived(d); break;
                case 3012: FormController.parseTariffs(d); break;
                case 3013: FormController.groupsMapped(d); break;
                default: break;
            }
            return;
        }
        // These are plain types, so 1011 to 1015 here are not command numbers.
        switch (tag) {
            case 1: FormController.symbolsReceived(d); break;
            case 2: FormController.applyUpdates(d); break;
            case 3: FormController.loginReceived(d); break;
            case 7: FormController.applyServerUpdate(d); break;
            case 9: FormController.applyChartBars(d); break;
            case 11: FormController.dealDone(d); break;
            case 12: FormController.priceQuoted(d); break;
            case 15: FormController.stepReceived(d); break;
            case 1011: FormController.dealDone(d); break;
            case 1012: FormController.dealDone(d); break;
            case 1013: FormController.quoteAccepted(d); break;
            case 1014: FormController.applyPositions(d, true); break;
            case 1015: FormController.parseServerTime(d, true); break;
            default: break;
        }
    }

    // ── helpers ─────────────────────────────────────────────────────

    private static void put(byte[] b, int off, int v) {
        b[off] = (byte) v;
        b[off + 1] = (byte) (v >> 8);
        b[off + 2] = (byte) (v >> 16);
        b[off + 3] = (byte) (v >> 24);
    }

    private static void readFully(InputStream in, byte[] b, int off, int len) throws IOException {
        // read may return fewer bytes than asked, so the loop runs until len is filled. End of
        // stream before that throws and ends the link.
        while (len > 0) {
            int n = in.read(b, off, len);
            if (n < 0) {
                throw new IOException();
            }
            off += n;
            len -= n;
        }
    }

    // CP1251: ASCII, А..я at 0xC0..0xFF, Ё 0xA8, ё 0xB8, № 0xB9.
    private static byte encode(char c) {
        if (c < 128) {
            return (byte) c;
        }
        if (c >= '\u0410' && c <= '\u044f') {
            // Subtracting 0x350 maps U+0410 to 0xC0 and U+044F to 0xFF.
            return (byte) (c - 0x350);
        }
        if (c == '\u0401') {
            return (byte) 0xA8;
        }
        if (c == '\u0451') {
            return (byte) 0xB8;
        }
        if (c == '\u2116') {
            return (byte) 0xB9;
        }
        // Any other character goes out as '?'.
        return (byte) '?';
    }

    private static char decode(byte b) {
        int c = b & 0xFF;
        if (c < 128) {
            return (char) c;
        }
        // Bytes 0x80 to 0xBF other than 0xA8, 0xB8 and 0xB9 come back as '?', so they do not
        // survive a round trip.
        if (c >= 0xC0) {
            return (char) (c + 0x350);
        }
        if (c == 0xA8) {
            return '\u0401';
        }
        if (c == 0xB8) {
            return '\u0451';
        }
        if (c == 0xB9) {
            return '\u2116';
        }
        return '?';
    }
}
