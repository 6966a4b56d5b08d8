/*
 * A stand-in for the broker's trading server, used for local runs and tests. It is not part of
 * the MIDlet and not packed into its jar. It listens on 127.0.0.1 only, on the port given as the
 * first argument, keeps its own state (users, instruments with a moving price each, news) and
 * computes every answer from that state and from what the client sent.
 *
 *   javac -d /tmp/stub stubs/BrokerServer.java && java -cp /tmp/stub BrokerServer 7000
 *
 * The same port answers the client's binary protocol and HTTP: a connection that starts with
 * "GET " is HTTP, and a proxy-style GET (the client run with -Dhttp.proxyHost=127.0.0.1
 * -Dhttp.proxyPort=7000) of .../ddparameters_r.xml gets the payment methods as XML.
 *
 * Wire (the client's PacketWriter): a 20-byte header i32 type, i32 reply tag, i32 payload
 * length, i32 status, i32 sequence; little-endian; CP1251 text, strings end with a NUL. A command
 * packet has type (cmd << 16) | 8 and carries i32 string bytes, i32 count, the strings. A reply
 * echoes the request's type and tag; a push carries its own type as the tag: 7 quotes, 2 events.
 *
 * Answered: 3 login, 1 symbols, 7 subscription (then quote pushes every receive window),
 * 15 receive window (ms), 9 chart bars, cmd 3012 quote groups, 3013 instruments' groups,
 * 21/22 news list and item (new items are pushed as event 5), 1003 demo registration.
 * Demo user: demo / demo.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;

public class BrokerServer {

    static final Charset CP1251 = Charset.forName("windows-1251");
    static final int TICK_MS = 250;

    static class Instrument {
        final int id, lot, cross, group;
        final String name;
        final double point;
        final boolean divide;   // profit in the quote currency is divided by the cross's price
        int bid, spread;
        double time;
        final Random walk;

        Instrument(int id, String name, double point, int lot, int cross, boolean divide, int group, int bid, int spread) {
            this.id = id; this.name = name; this.point = point; this.lot = lot; this.cross = cross;
            this.divide = divide; this.group = group; this.bid = bid; this.spread = spread;
            this.walk = new Random(id * 7919L);
            this.time = oleNow();
        }

        // one step of the price: up to 3 points either way, the spread widening now and then
        void move() {
            int step = walk.nextInt(7) - 3;
            if (bid + step > 10 * spread) {
                bid += step;
            }
            spread = base(this) + (walk.nextInt(10) == 0 ? 1 : 0);
            time = oleNow();
        }
    }

    static class Account {
        final String login, name;
        String password;
        final int kind;
        double balance;

        Account(String login, String password, String name, int kind, double balance) {
            this.login = login; this.password = password; this.name = name; this.kind = kind; this.balance = balance;
        }
    }

    static class News {
        final int id;
        final double time;
        final String title, text;

        News(int id, double time, String title, String text) {
            this.id = id; this.time = time; this.title = title; this.text = text;
        }
    }

    static final List<Instrument> instruments = new ArrayList<Instrument>();
    static final int[] baseSpreads = new int[128];
    static final Map<Integer, String> groups = new LinkedHashMap<Integer, String>();
    static final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
    static final List<News> news = new ArrayList<News>();
    static final List<String[]> payMethods = new ArrayList<String[]>();
    static final List<Session> sessions = new ArrayList<Session>();
    static int nextLogin = 1001;
    static int eventSeq;

    static int base(Instrument in) {
        return baseSpreads[in.id];
    }

    static void addInstrument(Instrument in) {
        instruments.add(in);
        baseSpreads[in.id] = in.spread;
    }

    static Instrument instrument(int id) {
        for (Instrument in : instruments) {
            if (in.id == id) {
                return in;
            }
        }
        return null;
    }

    static double oleNow() {
        long now = System.currentTimeMillis();
        return (now + TimeZone.getDefault().getOffset(now)) / 86400000.0 + 25569.0;
    }

    // OLE date of the first day of the month k months before the one holding the OLE date t
    static double monthStart(double t, int k) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.setTimeInMillis(Math.round((t - 25569.0) * 86400000.0));
        c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH) - k, 1, 0, 0, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis() / 86400000.0 + 25569.0;
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        groups.put(1, "\u041e\u0441\u043d\u043e\u0432\u043d\u044b\u0435");          // Основные
        groups.put(2, "\u041a\u0440\u043e\u0441\u0441-\u043a\u0443\u0440\u0441\u044b"); // Кросс-курсы
        groups.put(3, "\u0422\u043e\u0432\u0430\u0440\u044b");                    // Товары
        addInstrument(new Instrument(1, "EURUSD", 0.0001, 1000, 0, false, 1, 10850, 2));
        addInstrument(new Instrument(2, "GBPUSD", 0.0001, 1000, 0, false, 1, 12710, 3));
        addInstrument(new Instrument(3, "USDJPY", 0.01, 1000, 3, true, 1, 15120, 3));
        addInstrument(new Instrument(4, "USDCHF", 0.0001, 1000, 4, true, 1, 8830, 3));
        addInstrument(new Instrument(5, "EURGBP", 0.0001, 1000, 2, false, 2, 8540, 3));
        addInstrument(new Instrument(6, "AUDUSD", 0.0001, 1000, 0, false, 2, 6570, 2));
        addInstrument(new Instrument(7, "XAUUSD", 0.01, 10, 0, false, 3, 234050, 50));
        addInstrument(new Instrument(8, "BRENT", 0.01, 100, 0, false, 3, 8312, 4));
        accounts.put("demo", new Account("demo", "demo", "Demo", 0, 10000.0));
        payMethods.add(new String[] {"\u0411\u0430\u043d\u043a\u043e\u0432\u0441\u043a\u0438\u0439 \u043f\u0435\u0440\u0435\u0432\u043e\u0434", // Банковский перевод
                "http://127.0.0.1:" + port + "/pay/bank", "\u041e\u043f\u043b\u0430\u0442\u0438\u0442\u044c", "0"});
        payMethods.add(new String[] {"\u041a\u0430\u0440\u0442\u0430", // Карта
                "http://127.0.0.1:" + port + "/pay/card", "\u041e\u043f\u043b\u0430\u0442\u0438\u0442\u044c", "1",
                "\u041c\u0438\u043d\u0438\u043c\u0443\u043c", "10 USD"});   // Минимум

        Thread market = new Thread(new Runnable() {
            public void run() {
                long ticks = 0;
                while (true) {
                    try {
                        Thread.sleep(TICK_MS);
                    } catch (InterruptedException e) {
                        return;
                    }
                    ticks++;
                    synchronized (BrokerServer.class) {
                        for (Instrument in : instruments) {
                            in.move();
                        }
                        // a market note every minute, from the prices themselves
                        if (ticks % (60000 / TICK_MS) == 0) {
                            addMarketNews();
                        }
                    }
                    Session[] all;
                    synchronized (sessions) {
                        all = sessions.toArray(new Session[0]);
                    }
                    for (Session s : all) {
                        s.pushQuotesIfDue();
                    }
                }
            }
        });
        market.setDaemon(true);
        market.start();

        ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        System.out.println("BrokerServer listening on 127.0.0.1:" + port);
        while (true) {
            final Socket socket = server.accept();
            new Thread(new Runnable() {
                public void run() {
                    serve(socket);
                }
            }).start();
        }
    }

    static void serve(Socket socket) {
        try {
            InputStream in = socket.getInputStream();
            byte[] head = new byte[20];
            readFully(in, head, 0, 4);
            if (head[0] == 'G' && head[1] == 'E' && head[2] == 'T' && head[3] == ' ') {
                Http.answer(in, socket.getOutputStream());
                socket.close();
                return;
            }
            Session s = new Session(socket);
            synchronized (sessions) {
                sessions.add(s);
            }
            try {
                readFully(in, head, 4, 16);
                while (true) {
                    byte[] d = new byte[20 + le(head, 8)];
                    System.arraycopy(head, 0, d, 0, 20);
                    readFully(in, d, 20, d.length - 20);
                    s.handle(d);
                    readFully(in, head, 0, 20);
                }
            } finally {
                synchronized (sessions) {
                    sessions.remove(s);
                }
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
    }

    static synchronized void addMarketNews() {
        Instrument in = instruments.get(news.size() % instruments.size());
        int id = news.size() + 1;
        String price = fmt(in.bid * in.point, in.point);
        String title = in.name + ": " + price;
        String text = in.name + " \u0442\u043e\u0440\u0433\u0443\u0435\u0442\u0441\u044f \u043f\u043e " + price   // торгуется по
                + ", \u0441\u043f\u0440\u0435\u0434 " + in.spread + " \u043f.";                                        // , спред N п.
        news.add(new News(id, oleNow(), title, text));
        Session[] all;
        synchronized (sessions) {
            all = sessions.toArray(new Session[0]);
        }
        for (Session s : all) {
            s.pushEvent(5, id);
        }
    }

    static int digits(double point) {
        int digits = 0;
        while (point < 0.99) {
            point *= 10;
            digits++;
        }
        return digits;
    }

    static String fmt(double v, double point) {
        return String.format(java.util.Locale.ROOT, "%." + digits(point) + "f", v);
    }

    // ── one client connection ───────────────────────────────────────

    static class Session {
        final Socket socket;
        final OutputStream out;
        Account account;
        final Set<Integer> subscribed = new HashSet<Integer>();
        final Map<Integer, int[]> sent = new LinkedHashMap<Integer, int[]>();   // last bid/spread pushed
        int windowMs = 1000;
        long lastPush;

        Session(Socket socket) throws IOException {
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        void handle(byte[] d) throws IOException {
            int type = le(d, 0), tag = le(d, 4);
            if ((type & 0xFFFF) == 8) {
                command(type >>> 16, type, tag, strings(d));
                return;
            }
            switch (type) {
                case 3: login(d, tag); break;
                case 1: if (account != null) symbols(tag); break;
                case 7: if (account != null) subscribe(d); break;
                case 15: if (le(d, 20) >= 1000) windowMs = Math.min(le(d, 20), 20000); break;
                case 9: if (account != null) bars(d, tag); break;
                default: break;   // 4 (status) and the trading packets are not answered yet
            }
        }

        void login(byte[] d, int tag) throws IOException {
            String login = fixed(d, 20, 20), password = fixed(d, 40, 20);
            Account a;
            synchronized (BrokerServer.class) {
                a = accounts.get(login);
            }
            Packet p = new Packet(3, tag);
            if (a == null || !a.password.equals(password)) {
                account = null;
                p.i32(1).i32(0).str("\u041d\u0435\u0432\u0435\u0440\u043d\u043e\u0435 \u0438\u043c\u044f "   // Неверное имя
                        + "\u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u0442\u0435\u043b\u044f "           // пользователя
                        + "\u0438\u043b\u0438 \u043f\u0430\u0440\u043e\u043b\u044c");                           // или пароль
            } else {
                account = a;
                p.i32(0).i32(a.kind).str(a.name);
            }
            send(p);
        }

        // 65-byte records: i32 id, char[20] name, f64 point, i32 lot, 8 unused, i32 cross id,
        // 12 unused, i32 0 = multiply by the cross / 1 = divide, 1 unused
        void symbols(int tag) throws IOException {
            Packet p = new Packet(1, tag);
            synchronized (BrokerServer.class) {
                p.i32(instruments.size());
                for (Instrument in : instruments) {
                    p.i32(in.id).fixed(in.name, 20).f64(in.point).i32(in.lot).zeros(8).i32(in.cross).zeros(12)
                            .i32(in.divide ? 1 : 0).zeros(1);
                }
            }
            send(p);
        }

        void subscribe(byte[] d) throws IOException {
            if (!fixed(d, 20, 25).equals("SEND_RATE_INSTRUMENT")) {
                return;
            }
            synchronized (this) {
                subscribed.clear();
                sent.clear();
                for (String id : cstr(d, 45).split(",")) {
                    try {
                        if (instrument(Integer.parseInt(id.trim())) != null) {
                            subscribed.add(Integer.parseInt(id.trim()));
                        }
                    } catch (NumberFormatException e) {
                        // not an id
                    }
                }
            }
            pushQuotes();
        }

        void pushQuotesIfDue() {
            if (account != null && System.currentTimeMillis() - lastPush >= windowMs) {
                try {
                    pushQuotes();
                } catch (IOException e) {
                    // the reader thread ends the session
                }
            }
        }

        // @20 i8 short records, @21 i8 long records; short: i8 id, f64 time, u16 bid, i8 spread;
        // long (bid or spread too big for those): i8 id, f64 time, i32 bid, i16 spread
        synchronized void pushQuotes() throws IOException {
            lastPush = System.currentTimeMillis();
            List<int[]> small = new ArrayList<int[]>(), large = new ArrayList<int[]>();
            List<Double> smallTimes = new ArrayList<Double>(), largeTimes = new ArrayList<Double>();
            synchronized (BrokerServer.class) {
                for (Instrument in : instruments) {
                    if (!subscribed.contains(in.id)) {
                        continue;
                    }
                    int[] last = sent.get(in.id);
                    if (last != null && last[0] == in.bid && last[1] == in.spread) {
                        continue;
                    }
                    sent.put(in.id, new int[] {in.bid, in.spread});
                    boolean fits = in.bid <= 0xFFFF && in.spread <= 127;
                    (fits ? small : large).add(new int[] {in.id, in.bid, in.spread});
                    (fits ? smallTimes : largeTimes).add(in.time);
                }
            }
            if (small.isEmpty() && large.isEmpty()) {
                return;
            }
            Packet p = new Packet(7, 7);
            p.i8(small.size()).i8(large.size());
            for (int i = 0; i < small.size(); i++) {
                int[] q = small.get(i);
                p.i8(q[0]).f64(smallTimes.get(i)).i16(q[1]).i8(q[2]);
            }
            for (int i = 0; i < large.size(); i++) {
                int[] q = large.get(i);
                p.i8(q[0]).f64(largeTimes.get(i)).i32(q[1]).i16(q[2]);
            }
            send(p);
        }

        // events: 24-byte records: i32 sequence, i32 0, i32 kind, f64 time, i32 value
        void pushEvent(int kind, int value) {
            if (account == null) {
                return;
            }
            Packet p = new Packet(2, 2);
            p.i32(1).i32(++eventSeq).i32(0).i32(kind).f64(oleNow()).i32(value);
            try {
                send(p);
            } catch (IOException e) {
                // the reader thread ends the session
            }
        }

        // request: i32 instrument, i32 period in minutes (0 = ticks), i32 bars, f64, f64.
        // The bars end at the current price; earlier ones are the instrument's walk run backwards
        // from it, the same for the same instrument and period. Month bars start on the 1st.
        void bars(byte[] d, int tag) throws IOException {
            int id = le(d, 20), period = le(d, 24), n = Math.max(1, Math.min(le(d, 28), 1000));
            Instrument in = instrument(id);
            if (in == null) {
                return;
            }
            int close;
            double now;
            synchronized (BrokerServer.class) {
                close = in.bid;
                now = in.time;
            }
            double step = period == 0 ? 5.0 / 86400 : period / 1440.0;
            double last = period == 0 ? now : Math.floor(now / step) * step;
            Random r = new Random(id * 31L + period);
            int scale = (int) Math.max(1, Math.round(Math.sqrt(Math.max(period, 1)) * 2));
            int[][] bar = new int[n][];
            int c = close;
            boolean wide = false;
            for (int i = n - 1; i >= 0; i--) {
                int o = Math.max(1, c - (r.nextInt(2 * scale + 1) - scale));
                int hi = Math.max(o, c) + r.nextInt(scale + 1), lo = Math.max(1, Math.min(o, c) - r.nextInt(scale + 1));
                bar[i] = new int[] {o, c, hi, lo, 1 + r.nextInt(200)};
                wide |= hi > Short.MAX_VALUE;
                c = o;
            }
            Packet p = new Packet(9, tag);
            p.i32(id).i32(period).i32(digits(in.point)).i32(wide ? 1 : 0).i32(n).zeros(4);
            for (int i = 0; i < n; i++) {
                p.f64(period == 43200 ? monthStart(now, n - 1 - i) : last - (n - 1 - i) * step);
                for (int k = 0; k < 4; k++) {
                    if (wide) {
                        p.i32(bar[i][k]);
                    } else {
                        p.i16(bar[i][k]);
                    }
                }
                p.i16(bar[i][4]);
            }
            send(p);
        }

        void command(int cmd, int type, int tag, List<String> s) throws IOException {
            if (cmd == 1003) {
                register(type, tag, s);
                return;
            }
            if (account == null) {
                return;
            }
            Rows rows = new Rows(type, tag);
            synchronized (BrokerServer.class) {
                switch (cmd) {
                    case 3012:   // quote groups: i32 id, name, note
                        for (Map.Entry<Integer, String> g : groups.entrySet()) {
                            rows.row().i32(g.getKey()).str(g.getValue()).str("");
                        }
                        break;
                    case 3013:   // instruments' groups: i32 instrument, i32 group
                        for (Instrument in : instruments) {
                            rows.row().i32(in.id).i32(in.group);
                        }
                        break;
                    case 21: {   // news from an id on: i32 id, title, i32 1 = text on request, f64 time
                        int from = s.size() > 1 ? parse(s.get(1), 0) : 0;
                        for (News n : news) {
                            if (n.id >= from) {
                                rows.row().i32(n.id).str(n.title).i32(1).f64(n.time);
                            }
                        }
                        break;
                    }
                    case 22: {   // one news text: i32 id, i32 0, text
                        int id = s.isEmpty() ? 0 : parse(s.get(0), 0);
                        for (News n : news) {
                            if (n.id == id) {
                                rows.row().i32(n.id).i32(0).str(n.text);
                            }
                        }
                        break;
                    }
                    default:
                        return;   // not answered yet
                }
            }
            send(rows.packet());
        }

        // demo account (cmd 1003): name, surname, phone, e-mail, password, referrer, newsletter.
        // Answer: one row with the new login and its password.
        void register(int type, int tag, List<String> s) throws IOException {
            Rows rows = new Rows(type, tag);
            if (s.size() >= 5 && s.get(4).length() > 0) {
                Account a;
                synchronized (BrokerServer.class) {
                    String login = Integer.toString(nextLogin++);
                    a = new Account(login, s.get(4), s.get(0) + " " + s.get(1), 0, 10000.0);
                    accounts.put(login, a);
                }
                rows.row().str(a.login).str(a.password);
            }
            send(rows.packet());
        }

        void send(Packet p) throws IOException {
            byte[] b = p.bytes();
            synchronized (out) {
                out.write(b);
                out.flush();
            }
        }
    }

    // ── packets ─────────────────────────────────────────────────────

    static class Packet {
        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        final int type, tag;

        Packet(int type, int tag) {
            this.type = type;
            this.tag = tag;
        }

        Packet i8(int v) { body.write(v); return this; }
        Packet i16(int v) { body.write(v); body.write(v >> 8); return this; }
        Packet i32(int v) { i16(v); return i16(v >> 16); }
        Packet f64(double v) { long b = Double.doubleToLongBits(v); i32((int) b); return i32((int) (b >>> 32)); }
        Packet zeros(int n) { for (int i = 0; i < n; i++) body.write(0); return this; }
        Packet str(String s) { byte[] b = s.getBytes(CP1251); body.write(b, 0, b.length); return i8(0); }
        Packet fixed(String s, int width) {
            byte[] b = s.getBytes(CP1251);
            for (int i = 0; i < width; i++) body.write(i < b.length ? b[i] : 0);
            return this;
        }

        byte[] bytes() {
            byte[] b = body.toByteArray();
            Packet h = new Packet(0, 0);
            h.i32(type).i32(tag).i32(b.length).i32(0).i32(0);
            byte[] out = new byte[20 + b.length];
            System.arraycopy(h.body.toByteArray(), 0, out, 0, 20);
            System.arraycopy(b, 0, out, 20, b.length);
            return out;
        }
    }

    /** A rowset reply: @20 i32 rows, @24 i32 bytes of the rows, rows from @28. */
    static class Rows {
        final Packet rows = new Packet(0, 0);
        final int type, tag;
        int count;

        Rows(int type, int tag) {
            this.type = type;
            this.tag = tag;
        }

        Packet row() {
            count++;
            return rows;
        }

        Packet packet() {
            byte[] b = rows.body.toByteArray();
            Packet p = new Packet(type, tag).i32(count).i32(b.length);
            p.body.write(b, 0, b.length);
            return p;
        }
    }

    static int le(byte[] b, int off) {
        return (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8 | (b[off + 2] & 0xFF) << 16 | b[off + 3] << 24;
    }

    static String cstr(byte[] b, int off) {
        int end = off;
        while (end < b.length && b[end] != 0) {
            end++;
        }
        return new String(b, off, end - off, CP1251);
    }

    static String fixed(byte[] b, int off, int width) {
        int end = off;
        while (end < off + width && b[end] != 0) {
            end++;
        }
        return new String(b, off, end - off, CP1251);
    }

    /** A command packet's strings: @24 i32 count, strings from @28. */
    static List<String> strings(byte[] d) {
        List<String> s = new ArrayList<String>();
        int n = le(d, 24), at = 28;
        for (int i = 0; i < n && at < d.length; i++) {
            String v = cstr(d, at);
            s.add(v);
            at += v.getBytes(CP1251).length + 1;
        }
        return s;
    }

    static int parse(String s, int fallback) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    static void readFully(InputStream in, byte[] b, int off, int len) throws IOException {
        while (len > 0) {
            int n = in.read(b, off, len);
            if (n < 0) {
                throw new IOException("closed");
            }
            off += n;
            len -= n;
        }
    }

    // ── HTTP: the payment methods for the client's fetchPayData ────

    static class Http {
        static void answer(InputStream in, OutputStream out) throws IOException {
            String request = "GET " + line(in);
            while (line(in).length() > 0) {
                // the request headers are not needed
            }
            String target = request.split(" ")[1];
            byte[] body;
            String status;
            if (target.endsWith("/ddparameters_r.xml")) {
                status = "200 OK";
                body = payData().getBytes(CP1251);
            } else {
                status = "404 Not Found";
                body = new byte[0];
            }
            String head = "HTTP/1.0 " + status + "\r\nContent-Type: text/xml; charset=windows-1251\r\nContent-Length: "
                    + body.length + "\r\nConnection: close\r\n\r\n";
            out.write(head.getBytes(CP1251));
            out.write(body);
            out.flush();
        }

        static String line(InputStream in) throws IOException {
            StringBuilder line = new StringBuilder();
            int c;
            while ((c = in.read()) >= 0 && c != '\n') {
                if (c != '\r') {
                    line.append((char) c);
                }
            }
            return line.toString();
        }

        // The client drops the first byte it reads, so the document starts after a newline.
        static String payData() {
            StringBuilder x = new StringBuilder("\n<PAYDATAS>");
            synchronized (BrokerServer.class) {
                for (String[] m : payMethods) {
                    x.append("<PAYDATA AUTO=\"").append(m[3]).append("\"><NAME>").append(m[0]).append("</NAME><URL>")
                            .append(m[1]).append("</URL><BUTTONTEXT>").append(m[2]).append("</BUTTONTEXT>");
                    if (m.length > 4) {
                        x.append("<FIELDS><FIELD NAME=\"").append(m[4]).append("\"><value>").append(m[5]).append("</value></FIELD></FIELDS>");
                    } else {
                        x.append("<FIELDS/>");
                    }
                    x.append("</PAYDATA>");
                }
            }
            return x.append("</PAYDATAS>").toString();
        }
    }
}
