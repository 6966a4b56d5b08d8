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
 * 21/22 news list and item (new items are pushed as event 5), 1003 demo registration,
 * 1002 real account application, 46 deposit and 47/3010 withdrawal requests, 117 bank details;
 * trading (see Trade): 11 deals, 12 price requests, cmds 111/89 quote and new price taken, 121
 * order cancelled, 129/128 and 131 position and order changed, 122 positions, 119 orders, 73
 * closed positions, 79 journal, 125 aggregate position, 133 account state; changes are pushed as
 * events 2 (orders), 3 (positions), 4 (closed positions).
 * Applications and money requests are only recorded (requests); no money moves here. So are
 * (reports), unanswered, cmd 1016 (sent with the demo registration: user, time, call-back phone,
 * "1" to be called, version) and 3005 (after login: device id, build, platform).
 * 3002 server time (for the trade signals). Chat: 2001 info, 2002 name, 2005 enter, 2009 rooms,
 * 2004 users, 2003 messages after an id, 2006 send (then event 21 with the room to everyone).
 * Demo user: demo / demo. User real / real has a bank account (kind 11): its withdrawals go to
 * its bank details.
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
        // 0 demo; else the settlement method, the application's payment code (10 none yet,
        // 11 bank account: the client withdraws to the bank details, cmd 117 then 3010)
        final int kind;
        double balance;
        // bank, BIK, account, correspondent account, INN, recipient
        String[] bank = {"", "", "", "", "", ""};

        Account(String login, String password, String name, int kind, double balance) {
            this.login = login; this.password = password; this.name = name; this.kind = kind; this.balance = balance;
        }
    }

    static class ChatUser {
        final int id;
        final String name, colour;

        ChatUser(int id, String name) {
            this.id = id; this.name = name;
            this.colour = new String[] {"3366CC", "CC3333", "339933", "996633", "663399"}[id % 5];
        }
    }

    static class ChatMessage {
        final int id, room, kind, to;
        final ChatUser from;
        final String text;
        final double time = oleNow();

        ChatMessage(int id, int room, ChatUser from, int kind, int to, String text) {
            this.id = id; this.room = room; this.from = from; this.kind = kind; this.to = to; this.text = text;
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
    static final List<String[]> requests = new ArrayList<String[]>();   // cmd, login, what was sent
    static final List<String[]> reports = new ArrayList<String[]>();    // the same, for call-back phones and device info
    static final List<Session> sessions = new ArrayList<Session>();
    static final Map<String, ChatUser> chatUsers = new LinkedHashMap<String, ChatUser>();   // by login
    static final Map<Integer, String> rooms = new LinkedHashMap<Integer, String>();        // besides the main room 0
    static final List<ChatMessage> chat = new ArrayList<ChatMessage>();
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
        Account real = new Account("real", "real", "Real", 11, 5000.0);
        real.bank = new String[] {"\u0410\u041e \u0411\u0430\u043d\u043a", "044525000", "40817810000000000001", "30101810400000000225",  // АО Банк
                "7700000000", "Real"};
        accounts.put("real", real);
        rooms.put(1, "\u0410\u043d\u0430\u043b\u0438\u0442\u0438\u043a\u0430");   // Аналитика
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
                        Trade.tick();
                        // a market note every minute, from the prices themselves
                        if (ticks % (60000 / TICK_MS) == 0) {
                            addMarketNews();
                        }
                    }
                    Trade.flush();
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
                if (s.chatUser != null) {
                    say(s.chatUser, 0, 2, 0, "");   // left the chat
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

    // a chat message (kind 0 text, 1 came, 2 left), then event 21 with its room to everyone
    static void say(ChatUser from, int room, int kind, int to, String text) {
        synchronized (BrokerServer.class) {
            chat.add(new ChatMessage(chat.size() + 1, room, from, kind, to, text));
        }
        Session[] all;
        synchronized (sessions) {
            all = sessions.toArray(new Session[0]);
        }
        for (Session s : all) {
            s.pushEvent(21, room);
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
        ChatUser chatUser;   // set once this connection has entered the chat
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
                case 15:   // the receive window in ms, or an instrument whose volume step is asked for
                    if (le(d, 20) >= 1000) windowMs = Math.min(le(d, 20), 20000); else if (account != null) trade(d, type, tag);
                    break;
                case 9: if (account != null) bars(d, tag); break;
                case 11:
                case 12: if (account != null) trade(d, type, tag); break;
                default: break;   // 4 (status) is not answered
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
            if (cmd == 1003 || cmd == 1002) {
                register(cmd, type, tag, s);
                return;
            }
            if (cmd == 1016 || cmd == 3005) {   // recorded, not answered: a call-back phone, the device info
                synchronized (BrokerServer.class) {
                    record(reports, cmd, account == null ? "" : account.login, s);
                }
                return;
            }
            if (account == null) {
                return;
            }
            Packet traded;
            synchronized (BrokerServer.class) {
                traded = Trade.command(account, cmd, type, tag, s);
            }
            if (traded != null) {
                send(traded);
                Trade.flush();
                return;
            }
            Rows rows = new Rows(type, tag);
            boolean came = false;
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
                    case 46:     // deposit request: the sum
                    case 47:     // withdrawal request: the sum, at most the balance
                    case 3010: { // withdrawal to the bank details (cmd 117): the sum
                        int sum = s.isEmpty() ? 0 : parse(s.get(0), 0);
                        if (sum <= 0) {
                            rows.row().i32(1).str("\u041d\u0435\u0432\u0435\u0440\u043d\u0430\u044f \u0441\u0443\u043c\u043c\u0430");   // Неверная сумма
                        } else if (cmd != 46 && sum > account.balance) {
                            rows.row().i32(1).str("\u041d\u0435\u0434\u043e\u0441\u0442\u0430\u0442\u043e\u0447\u043d\u043e \u0441\u0440\u0435\u0434\u0441\u0442\u0432 \u043d\u0430 \u0441\u0447\u0451\u0442\u0435");   // Недостаточно средств на счёте
                        } else {
                            requests.add(new String[] {"" + cmd, account.login, "" + sum});
                            rows.row().i32(0).str("\u0417\u0430\u044f\u0432\u043a\u0430 \u2116 " + requests.size() + (cmd == 46 ? " \u043d\u0430 \u0437\u0430\u0447\u0438\u0441\u043b\u0435\u043d\u0438\u0435 " : " \u043d\u0430 \u0441\u043f\u0438\u0441\u0430\u043d\u0438\u0435 ")
                                    + sum + " \u043f\u0440\u0438\u043d\u044f\u0442\u0430");   // Заявка № N на зачисление / на списание S принята
                        }
                        break;
                    }
                    case 117:    // the account's bank details, for a withdrawal by cmd 3010
                        rows.row();
                        for (String b : account.bank) {
                            rows.rows.str(b);
                        }
                        break;
                    case 3002:   // the server's time, from which closed positions count
                        rows.row().f64(oleNow());
                        break;
                    case 2001: {   // chat info: i32 user id, i32 1, name, i32 1 enabled, 12 unused, colour
                        ChatUser u = chatUsers.get(account.login);
                        if (u != null) {
                            rows.row().i32(u.id).i32(1).str(u.name).i32(1).zeros(12).str(u.colour);
                        }
                        break;
                    }
                    case 2002: {   // a chat name: f64 1.0 when it is free and the account has none
                        boolean free = !s.isEmpty() && s.get(0).trim().length() > 0 && !chatUsers.containsKey(account.login);
                        for (ChatUser u : chatUsers.values()) {
                            free &= !s.isEmpty() && !u.name.equalsIgnoreCase(s.get(0).trim());
                        }
                        if (free) {
                            chatUsers.put(account.login, new ChatUser(chatUsers.size() + 1, s.get(0).trim()));
                        }
                        rows.row().f64(free ? 1.0 : 0.0);
                        break;
                    }
                    case 2005:   // enter: i32 user id, i32 banned
                        if (chatUsers.containsKey(account.login)) {
                            came = chatUser == null;
                            chatUser = chatUsers.get(account.login);
                            rows.row().i32(chatUser.id).i32(0);
                        }
                        break;
                    case 2009:   // rooms: i32 id, name, f64 unused, note
                        for (Map.Entry<Integer, String> r : rooms.entrySet()) {
                            rows.row().i32(r.getKey()).str(r.getValue()).f64(0).str("");
                        }
                        break;
                    case 2004: {   // users in the chat: i32 id, name, colour
                        Set<ChatUser> in = new java.util.LinkedHashSet<ChatUser>();
                        synchronized (sessions) {
                            for (Session o : sessions) {
                                if (o.chatUser != null) {
                                    in.add(o.chatUser);
                                }
                            }
                        }
                        for (ChatUser u : in) {
                            rows.row().i32(u.id).str(u.name).str(u.colour);
                        }
                        break;
                    }
                    case 2003: {   // a room's messages after an id (user, room, id): i32 sender id, sender,
                                   // colour, i32 id, f64 time, i32 kind, i32 1 = personal, text, i32 to, i32 room
                        int room = s.size() > 1 ? parse(s.get(1), 0) : 0, after = s.size() > 2 ? parse(s.get(2), 0) : 0;
                        int me = chatUser == null ? -1 : chatUser.id;
                        for (ChatMessage m : chat) {
                            if (m.room == room && m.id > after && (m.to == 0 || m.to == me || m.from.id == me)) {
                                rows.row().i32(m.from.id).str(m.from.name).str(m.from.colour).i32(m.id).f64(m.time)
                                        .i32(m.kind).i32(m.to == 0 ? 0 : 1).str(m.text).i32(m.to).i32(m.room);
                            }
                        }
                        break;
                    }
                    case 2006:   // send (user, room, to, text); everyone hears of it by event 21
                        break;
                    default:
                        return;   // not answered yet
                }
            }
            if (cmd == 2006) {
                if (chatUser != null && s.size() > 3 && s.get(3).length() > 0) {
                    say(chatUser, parse(s.get(1), 0), 0, parse(s.get(2), 0), s.get(3));
                }
                return;
            }
            send(rows.packet());
            if (came) {
                say(chatUser, 0, 1, 0, "");   // came to the chat
            }
        }

        // a deal (11), a price request (12) or an instrument's volume step (15), then the events it caused
        void trade(byte[] d, int type, int tag) throws IOException {
            Packet p;
            synchronized (BrokerServer.class) {
                p = type == 11 ? Trade.deal(account, d, tag)
                        : type == 12 ? Trade.quote(account, d, tag) : Trade.step(d, tag);
            }
            if (p != null) {
                send(p);
            }
            Trade.flush();
        }

        // Demo account (cmd 1003): login, password, e-mail, first name, last name, country|partner
        // code, competition "1"/"0"; it opens at once under the login chosen. Real account
        // application (cmd 1002): 31 strings, login at 22, password at 23; it is only recorded.
        // Answer: one row, i32 0 = done (else refused), the text to show.
        void register(int cmd, int type, int tag, List<String> s) throws IOException {
            boolean demo = cmd == 1003;
            int at = demo ? 0 : 22;
            String login = s.size() >= (demo ? 7 : 31) ? s.get(at) : "";
            Rows rows = new Rows(type, tag);
            synchronized (BrokerServer.class) {
                boolean applied = false;
                for (String[] r : requests) {
                    applied |= r[0].equals("1002") && r[1].equals(login);
                }
                if (login.length() == 0 || s.get(at + 1).length() == 0) {
                    rows.row().i32(1).str("\u041d\u0435 \u0443\u043a\u0430\u0437\u0430\u043d\u044b \u043b\u043e\u0433\u0438\u043d \u0438\u043b\u0438 \u043f\u0430\u0440\u043e\u043b\u044c");   // Не указаны логин или пароль
                } else if (accounts.containsKey(login) || applied) {
                    rows.row().i32(1).str("\u041b\u043e\u0433\u0438\u043d " + login + " \u0443\u0436\u0435 \u0437\u0430\u043d\u044f\u0442");   // Логин X уже занят
                } else if (demo) {
                    accounts.put(login, new Account(login, s.get(1), s.get(3) + " " + s.get(4), 0, 10000.0));
                    rows.row().i32(0).str("\u0423\u0447\u0435\u0431\u043d\u044b\u0439 \u0441\u0447\u0451\u0442 \u043e\u0442\u043a\u0440\u044b\u0442, \u043b\u043e\u0433\u0438\u043d " + login);   // Учебный счёт открыт, логин X
                } else {
                    record(requests, cmd, login, s);
                    rows.row().i32(0).str("\u0417\u0430\u044f\u0432\u043a\u0430 \u2116 " + requests.size() + " \u043d\u0430 \u043e\u0442\u043a\u0440\u044b\u0442\u0438\u0435 \u0441\u0447\u0451\u0442\u0430 \u043f\u0440\u0438\u043d\u044f\u0442\u0430");   // Заявка № N на открытие счёта принята
                }
            }
            send(rows.packet());
        }

        // a request kept as it came: cmd, login, the strings sent
        static void record(List<String[]> kept, int cmd, String login, List<String> s) {
            List<String> r = new ArrayList<String>(s);
            r.add(0, login);
            r.add(0, "" + cmd);
            kept.add(r.toArray(new String[0]));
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

    // ── trading: deals, positions, pending orders, history, account state ──

    /**
     * Each account's book: open and closed positions, pending orders, the deal journal and the
     * money ledger. Deals go at the instruments' own prices; profit is turned into the account's
     * dollars through the cross instrument's ask, as the client does; margin is the deal's value
     * over LEVERAGE. Replies to deal requests carry i32 result (0 done, 1 a new price is offered,
     * 2 refused), i32 position, order or offer id, f64 price, i32 seconds an offer holds, a text:
     * from byte 20 in the typed reply to 11, in a one-row rowset for commands.
     */
    static class Trade {
        static final double NO_DATE = 35937.0;   // 1998-05-22, the client's "no date"
        static final int SLIPPAGE = 50;          // points a requested price may be off the market
        static final int OFFER_SECONDS = 10;     // how long a quote or a new price holds
        static final int LEVERAGE = 100;
        static int nextId = 1;
        static final Map<Account, Book> books = new LinkedHashMap<Account, Book>();
        static final Map<Integer, Offer> offers = new LinkedHashMap<Integer, Offer>();
        static final Map<Account, Set<Integer>> events = new LinkedHashMap<Account, Set<Integer>>();

        static class Book {
            final List<Position> open = new ArrayList<Position>(), closed = new ArrayList<Position>();
            final List<Order> orders = new ArrayList<Order>();
            final List<Entry> journal = new ArrayList<Entry>();
            final List<double[]> ledger = new ArrayList<double[]>();   // time, kind (0 in, 1 out, 2 result), sum
        }

        // stop and limit are prices, 0 none; a trailing stop keeps its distance in points in stop;
        // until: the day both stand until, 0 none
        static class Position {
            int id, instr, lots, group;
            boolean buy, trailing, inactive, actAbove;
            double open, openTime, stop, limit, level, actPrice, until, close, closeTime, profit;
            String by = "", reason = "";
        }

        static class Order {
            int id, instr, lots, group, trail;   // trail: 1 the price trails (points), 2 the stop
            boolean buy, above, inactive, actAbove;
            double price, placed, expiry, stop, limit, level, actPrice;
            Entry entry;
        }

        // one request in the journal; status 0 waiting, 1 cancelled, 2 expired, 10 done,
        // 13 no money, 16 requoted, 17 quote too old, 21 cancelled with its group
        static class Entry {
            int id, kind, status, instr, lots, position, group, trail;
            boolean buy;
            double expiry = NO_DATE, trader, stop, price, limit, done, placed = oleNow(), market;
        }

        // a quote (two-sided) or a dealer's new price (one side)
        static class Offer {
            Account acc;
            Entry entry;
            boolean quote, buy, trailing, inactive;
            int instr, lots;
            double bid, ask, price, stop, limit, actPrice;
            long until = System.currentTimeMillis() + OFFER_SECONDS * 1000L;
        }

        static Book book(Account a) {
            Book b = books.get(a);
            if (b == null) {
                books.put(a, b = new Book());
            }
            return b;
        }

        static double bid(Instrument in) { return in.bid * in.point; }
        static double ask(Instrument in) { return (in.bid + in.spread) * in.point; }

        // an amount in the instrument's quote currency in dollars
        static double dollars(Instrument in, double v) {
            if (in.cross == 0) {
                return v;
            }
            double rate = ask(instrument(in.cross));
            return in.divide ? v / rate : v * rate;
        }

        static double round2(double v) {
            return Math.round(v * 100) / 100.0;
        }

        static double profit(Position p, double at) {
            Instrument in = instrument(p.instr);
            return round2(dollars(in, (p.buy ? at - p.open : p.open - at) * p.lots * in.lot));
        }

        static double exit(Position p) {
            Instrument in = instrument(p.instr);
            return p.buy ? bid(in) : ask(in);
        }

        static double margin(Instrument in, int lots, double price) {
            return round2(dollars(in, lots * in.lot * price) / LEVERAGE);
        }

        static double openResult(Book b) {
            double sum = 0;
            for (Position p : b.open) {
                sum += profit(p, exit(p));
            }
            return sum;
        }

        static double margin(Book b) {
            double sum = 0;
            for (Position p : b.open) {
                sum += margin(instrument(p.instr), p.lots, p.open);
            }
            return sum;
        }

        static void changed(Account a, int event) {
            Set<Integer> s = events.get(a);
            if (s == null) {
                events.put(a, s = new java.util.TreeSet<Integer>());
            }
            s.add(event);
        }

        /** Pushes the queued events (2 orders, 3 positions, 4 closed positions); not under the lock. */
        static void flush() {
            Map<Account, Set<Integer>> due;
            synchronized (BrokerServer.class) {
                due = new LinkedHashMap<Account, Set<Integer>>(events);
                events.clear();
            }
            Session[] all;
            synchronized (sessions) {
                all = sessions.toArray(new Session[0]);
            }
            for (Session s : all) {
                Set<Integer> kinds = due.get(s.account);
                for (int k : kinds == null ? new HashSet<Integer>() : kinds) {
                    s.pushEvent(k, 0);
                }
            }
        }

        static Entry enter(Book b, int kind, int instr, boolean buy, int lots) {
            Entry e = new Entry();
            e.id = nextId++;
            e.kind = kind;
            e.instr = instr;
            e.buy = buy;
            e.lots = lots;
            e.market = buy ? ask(instrument(instr)) : bid(instrument(instr));
            b.journal.add(e);
            return e;
        }

        /** Opens a position at the price, or refuses (null) when the free money can't cover it. */
        static Position open(Account a, Entry e, double price, double stop, double limit, boolean trailing,
                boolean inactive, double actPrice, int group, String by) {
            Book b = book(a);
            Instrument in = instrument(e.instr);
            if (margin(in, e.lots, price) > a.balance + openResult(b) - margin(b)) {
                e.status = 13;
                return null;
            }
            Position p = new Position();
            p.id = nextId++;
            p.instr = e.instr;
            p.buy = e.buy;
            p.lots = e.lots;
            p.open = price;
            p.openTime = oleNow();
            p.group = group;
            p.by = by;
            setStops(p, stop, limit, trailing, inactive, actPrice);
            b.open.add(p);
            e.status = 10;
            // a price request keeps its bid and ask
            if (e.kind != 4 && e.kind != 5) {
                e.price = price;
            }
            e.position = p.id;
            e.done = p.openTime;
            changed(a, 3);
            return p;
        }

        static void setStops(Position p, double stop, double limit, boolean trailing, boolean inactive, double actPrice) {
            p.stop = Math.max(stop, 0);
            p.limit = Math.max(limit, 0);
            p.trailing = trailing && stop > 0;
            p.level = 0;
            p.inactive = inactive && actPrice > 0;
            p.actPrice = p.inactive ? actPrice : 0;
            p.actAbove = actPrice > exit(p);
        }

        static void close(Account a, Position p, double price, String reason) {
            Book b = book(a);
            p.close = price;
            p.closeTime = oleNow();
            p.profit = profit(p, price);
            p.reason = reason;
            b.open.remove(p);
            b.closed.add(p);
            b.ledger.add(new double[] {p.closeTime, 2, p.profit});
            a.balance = round2(a.balance + p.profit);
            changed(a, 4);
        }

        static boolean crossed(boolean above, double price, double level) {
            return above ? price >= level : price <= level;
        }

        /** One market step: stops, limits, trailing stops, activations and pending orders. */
        static void tick() {
            double now = oleNow();
            for (Integer id : new ArrayList<Integer>(offers.keySet())) {
                if (System.currentTimeMillis() > offers.get(id).until + 60000) {
                    offers.remove(id);
                }
            }
            for (Map.Entry<Account, Book> me : books.entrySet()) {
                Account a = me.getKey();
                Book b = me.getValue();
                for (Position p : new ArrayList<Position>(b.open)) {
                    Instrument in = instrument(p.instr);
                    double px = exit(p);
                    if (p.until > 0 && now >= p.until) {
                        setStops(p, 0, 0, false, false, 0);
                        p.until = 0;
                        changed(a, 3);
                    }
                    if (p.inactive && crossed(p.actAbove, px, p.actPrice)) {
                        p.inactive = false;
                        changed(a, 3);
                    }
                    if (p.inactive) {
                        continue;
                    }
                    if (p.trailing) {
                        double level = p.buy ? px - p.stop * in.point : px + p.stop * in.point;
                        p.level = p.level == 0 ? level : p.buy ? Math.max(p.level, level) : Math.min(p.level, level);
                    }
                    double stop = p.trailing ? p.level : p.stop;
                    String reason = stop > 0 && crossed(!p.buy, px, stop) ? "STOP"
                            : p.limit > 0 && crossed(p.buy, px, p.limit) ? "LIMIT" : null;
                    if (reason != null) {
                        Entry e = enter(b, 11, p.instr, !p.buy, p.lots);
                        e.status = 10;
                        e.price = px;
                        e.position = p.id;
                        e.done = now;
                        close(a, p, px, reason);
                    }
                }
                for (Order o : new ArrayList<Order>(b.orders)) {
                    Instrument in = instrument(o.instr);
                    double px = o.buy ? ask(in) : bid(in);
                    if (o.expiry != NO_DATE && now >= o.expiry) {
                        o.entry.status = 2;
                        b.orders.remove(o);
                        changed(a, 2);
                        continue;
                    }
                    if (o.inactive && crossed(o.actAbove, px, o.actPrice)) {
                        o.inactive = false;
                        changed(a, 2);
                    }
                    if (o.inactive) {
                        continue;
                    }
                    boolean due;
                    if ((o.trail & 1) != 0) {
                        double level = o.buy ? px + o.price * in.point : px - o.price * in.point;
                        o.level = o.level == 0 ? level : o.buy ? Math.min(o.level, level) : Math.max(o.level, level);
                        due = crossed(o.buy, px, o.level);
                    } else {
                        due = crossed(o.above, px, o.price);
                    }
                    if (due) {
                        b.orders.remove(o);
                        changed(a, 2);
                        open(a, o.entry, px, o.stop, o.limit, (o.trail & 2) != 0, o.inactive, 0, o.group, "ASKING");
                        // the other orders of its group go with it
                        for (Order g : new ArrayList<Order>(b.orders)) {
                            if (o.group != 0 && g.group == o.group) {
                                g.entry.status = 21;
                                b.orders.remove(g);
                            }
                        }
                    }
                }
            }
        }

        static double f64(byte[] d, int off) {
            return Double.longBitsToDouble((le(d, off) & 0xFFFFFFFFL) | (long) le(d, off + 4) << 32);
        }

        static double number(String s) {
            try {
                return Double.parseDouble(s.trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        /**
         * "yyyy-mm-dd hh:mm:ss", or a day number (its fraction dropped) and a time as the range requests
         * send them (either without the time), as a day number from 1899-12-30; else the fallback.
         */
        static double date(String s, double fallback) {
            String[] p = (s.trim() + " 00:00:00").split(" ");
            try {
                return (p[0].indexOf('-') < 0 ? Math.floor(Double.parseDouble(p[0])) : java.time.LocalDate.parse(p[0]).toEpochDay() + 25569)
                        + java.time.LocalTime.parse(p[1]).toSecondOfDay() / 86400.0;
            } catch (RuntimeException e) {
                return fallback;
            }
        }

        static Packet result(int type, int tag, int result, int id, double price, String text) {
            if (type == 11) {
                return new Packet(11, tag).i32(result).i32(id).f64(price).i32(OFFER_SECONDS).str(text);
            }
            Rows rows = new Rows(type, tag);
            rows.row().i32(result).i32(id).f64(price).i32(OFFER_SECONDS).str(text);
            return rows.packet();
        }

        static Packet refuse(int type, int tag, String text) {
            return result(type, tag, 2, 0, 0, text);
        }

        static final String NO_MONEY = "\u041d\u0435\u0434\u043e\u0441\u0442\u0430\u0442\u043e\u0447\u043d\u043e \u0441\u0440\u0435\u0434\u0441\u0442\u0432";   // Недостаточно средств
        static final String TOO_LATE = "\u0412\u0440\u0435\u043c\u044f \u0432\u044b\u0448\u043b\u043e";   // Время вышло
        static final String BAD_PRICE = "\u041d\u0435\u0432\u0435\u0440\u043d\u0430\u044f \u0446\u0435\u043d\u0430";   // Неверная цена
        static final String NOT_FOUND = "\u041d\u0435 \u043d\u0430\u0439\u0434\u0435\u043d\u043e";   // Не найдено

        /**
         * Type 11: i32 instrument, i8 buy, f64 price, i32 lots, f64 stop, f64 limit (-1 none), i8 kind
         * (0/3 market, 20/21 pending order, 1 close), i32 position to close, f64 expiry, i8 trailing
         * (1 order, 2 stop), i32 group, i8 stop/limit or order active, f64 activation price.
         */
        static Packet deal(Account a, byte[] d, int tag) {
            Instrument in = instrument(le(d, 20));
            boolean buy = d[24] == 1;
            double price = f64(d, 25), stop = f64(d, 37), limit = f64(d, 45), expiry = f64(d, 58), act = f64(d, 72);
            int lots = le(d, 33), kind = d[53], group = le(d, 67), trail = d[66];
            boolean inactive = d[71] == 0;
            Book b = book(a);
            if (kind == 1) {
                for (Position p : b.open) {
                    if (p.id == le(d, 54)) {
                        Entry e = enter(b, 1, p.instr, !p.buy, p.lots);
                        e.trader = price;
                        e.status = 10;
                        e.price = exit(p);
                        e.position = p.id;
                        e.done = oleNow();
                        close(a, p, e.price, "");
                        return result(11, tag, 0, p.id, e.price, "");
                    }
                }
                return refuse(11, tag, NOT_FOUND);
            }
            if (in == null || lots <= 0) {
                return refuse(11, tag, NOT_FOUND);
            }
            Entry e = enter(b, kind, in.id, buy, lots);
            e.trader = price;
            e.stop = Math.max(stop, 0);
            e.limit = Math.max(limit, 0);
            e.trail = trail;
            e.group = group;
            if (kind >= 20) {
                if (price <= 0) {
                    return refuse(11, tag, BAD_PRICE);
                }
                Order o = new Order();
                o.id = e.id;
                o.entry = e;
                o.instr = in.id;
                o.buy = buy;
                o.lots = lots;
                o.price = price;
                o.stop = e.stop;
                o.limit = e.limit;
                o.trail = trail;
                o.group = group;
                o.placed = e.placed;
                o.expiry = e.expiry = expiry;
                o.above = price > e.market;
                o.inactive = inactive && act > 0;
                o.actPrice = o.inactive ? act : 0;
                o.actAbove = act > e.market;
                b.orders.add(o);
                changed(a, 2);
                return result(11, tag, 0, o.id, price, "");
            }
            if (price > 0 && Math.abs(price - e.market) > SLIPPAGE * in.point) {
                return offer(a, e, tag, 11, stop, limit, (trail & 2) != 0, inactive, act);
            }
            Position p = open(a, e, e.market, stop, limit, (trail & 2) != 0, inactive, act, 0, "");
            return p == null ? refuse(11, tag, NO_MONEY) : result(11, tag, 0, p.id, p.open, "");
        }

        // the dealer offers the market's price for a request whose price is gone
        static Packet offer(Account a, Entry e, int tag, int type, double stop, double limit, boolean trailing,
                boolean inactive, double act) {
            Offer o = new Offer();
            o.acc = a;
            o.entry = e;
            o.instr = e.instr;
            o.buy = e.buy;
            o.lots = e.lots;
            o.price = e.market;
            o.stop = stop;
            o.limit = limit;
            o.trailing = trailing;
            o.inactive = inactive;
            o.actPrice = act;
            e.status = 16;
            int id = nextId++;
            offers.put(id, o);
            return result(type, tag, 1, id, o.price, "");
        }

        /**
         * Type 12, a price request: i32 instrument, i32 lots, f64 stop, f64 limit, i8 kind (4, or 5
         * only to open), f64 expiry, i8 trailing (2 stop), i8 stop/limit active, f64 activation price.
         * Answer (type 12): i32 offer id (0 refused), f64 bid, f64 ask, i32 seconds, text.
         */
        static Packet quote(Account a, byte[] d, int tag) {
            Instrument in = instrument(le(d, 20));
            int lots = le(d, 24);
            if (in == null || lots <= 0) {
                return new Packet(12, tag).i32(0).f64(0).f64(0).i32(0).str(NOT_FOUND);
            }
            Offer o = new Offer();
            o.acc = a;
            o.quote = true;
            o.instr = in.id;
            o.lots = lots;
            o.stop = f64(d, 28);
            o.limit = f64(d, 36);
            o.trailing = (d[53] & 2) != 0;
            o.inactive = d[54] == 0;
            o.actPrice = f64(d, 55);
            o.bid = bid(in);
            o.ask = ask(in);
            o.entry = enter(book(a), d[44], in.id, true, lots);
            o.entry.price = o.bid;
            o.entry.trader = o.ask;
            int id = nextId++;
            offers.put(id, o);
            return new Packet(12, tag).i32(id).f64(o.bid).f64(o.ask).i32(OFFER_SECONDS).str("");
        }

        /** Type 15 for an instrument: i32 instrument, i32 lots in one volume step. */
        static Packet step(byte[] d, int tag) {
            Instrument in = instrument(le(d, 20));
            return in == null ? null : new Packet(15, tag).i32(in.id).i32(in.lot >= 1000 ? 1 : 10);
        }

        // a deal at an offer's price: the quote's side or the new price
        static Packet take(Offer o, boolean buy, double price, int type, int tag) {
            o.entry.buy = buy;
            Position p = open(o.acc, o.entry, price, o.stop, o.limit, o.trailing, o.inactive, o.actPrice, 0, "");
            return p == null ? refuse(type, tag, NO_MONEY) : result(type, tag, 0, p.id, price, "");
        }

        static Position position(Book b, int id) {
            for (Position p : b.open) {
                if (p.id == id) {
                    return p;
                }
            }
            return null;
        }

        static Order order(Book b, int id) {
            for (Order o : b.orders) {
                if (o.id == id) {
                    return o;
                }
            }
            return null;
        }

        static String side(boolean buy) {
            return buy ? "BUY" : "SELL";
        }

        static boolean within(double t, List<String> s) {
            int n = s.size();
            return n >= 2 && t >= date(s.get(n - 2), 0) && t <= date(s.get(n - 1), Double.MAX_VALUE);
        }

        /** A trading command; null when cmd is not one. */
        static Packet command(Account a, int cmd, int type, int tag, List<String> s) {
            Book b = book(a);
            int id = s.isEmpty() ? 0 : (int) number(s.get(0));
            Offer offer = offers.get(id);
            if (offer != null && offer.acc != a) {
                offer = null;
            }
            Rows rows = new Rows(type, tag);
            switch (cmd) {
                case 111: {   // a quote taken: offer id, "1" buy / "0" sell
                    if (offer == null || !offer.quote) {
                        return refuse(type, tag, NOT_FOUND);
                    }
                    offers.remove(id);
                    boolean buy = s.size() > 1 && s.get(1).equals("1");
                    Instrument in = instrument(offer.instr);
                    double quoted = buy ? offer.ask : offer.bid, market = buy ? ask(in) : bid(in);
                    offer.entry.buy = buy;
                    offer.entry.market = market;
                    if (System.currentTimeMillis() > offer.until) {
                        offer.entry.status = 17;
                        return refuse(type, tag, TOO_LATE);
                    }
                    if (Math.abs(market - quoted) > SLIPPAGE * in.point) {
                        return offer(a, offer.entry, tag, type, offer.stop, offer.limit, offer.trailing, offer.inactive,
                                offer.actPrice);
                    }
                    return take(offer, buy, quoted, type, tag);
                }
                case 89:      // a new price accepted: offer id
                    if (offer == null || offer.quote) {
                        return refuse(type, tag, NOT_FOUND);
                    }
                    offers.remove(id);
                    if (System.currentTimeMillis() > offer.until) {
                        offer.entry.status = 17;
                        return refuse(type, tag, TOO_LATE);
                    }
                    return take(offer, offer.buy, offer.price, type, tag);
                case 121: {   // cancel an order: id
                    Order o = order(b, id);
                    if (o == null) {
                        return refuse(type, tag, NOT_FOUND);
                    }
                    b.orders.remove(o);
                    o.entry.status = 1;
                    changed(a, 2);
                    return result(type, tag, 0, id, o.price, "");
                }
                case 128:
                case 129: {   // a position's stop/limit: id, stop, limit, valid until, "2" trailing, "1" active, group,
                              // activation price
                    Position p = position(b, id);
                    if (p == null || s.size() < 8) {
                        return refuse(type, tag, NOT_FOUND);
                    }
                    // a fixed stop below the market for a buy and above it for a sell; a limit the other way
                    double stop = number(s.get(1)), limit = number(s.get(2)), px = exit(p);
                    if (!s.get(4).equals("2") && stop > 0 && (p.buy ? stop >= px : stop <= px)
                            || limit > 0 && (p.buy ? limit <= px : limit >= px)) {
                        return refuse(type, tag, BAD_PRICE);
                    }
                    setStops(p, stop, limit, s.get(4).equals("2"), s.get(5).equals("0"), number(s.get(7)));
                    p.until = date(s.get(3), 0);
                    p.group = (int) number(s.get(6));
                    changed(a, 3);
                    return result(type, tag, 0, id, p.open, "");
                }
                case 131: {   // an order: id, price, stop, limit, expiry, trailing (1 price, 2 stop), "1" active,
                              // group, activation price
                    Order o = order(b, id);
                    if (o == null || s.size() < 9) {
                        return refuse(type, tag, NOT_FOUND);
                    }
                    if (number(s.get(1)) <= 0) {
                        return refuse(type, tag, BAD_PRICE);
                    }
                    Instrument in = instrument(o.instr);
                    o.price = number(s.get(1));
                    o.stop = number(s.get(2));
                    o.limit = number(s.get(3));
                    o.expiry = o.entry.expiry = date(s.get(4), NO_DATE);
                    o.trail = (int) number(s.get(5));
                    o.level = 0;
                    o.above = o.price > (o.buy ? ask(in) : bid(in));
                    o.inactive = s.get(6).equals("0") && number(s.get(8)) > 0;
                    o.actPrice = o.inactive ? number(s.get(8)) : 0;
                    o.actAbove = o.actPrice > (o.buy ? ask(in) : bid(in));
                    o.group = (int) number(s.get(7));
                    changed(a, 2);
                    return result(type, tag, 0, id, o.price, "");
                }
                case 122:     // open positions
                    for (Position p : b.open) {
                        rows.row().i32(p.id).i32(p.inactive ? 4 : 0).i32(p.buy ? 1 : 0).i32(p.instr).i32(p.lots).f64(exit(p))
                                .f64(p.openTime).f64(profit(p, exit(p))).f64(p.open).f64(0).f64(0).f64(p.limit).f64(p.stop)
                                .f64(p.trailing ? 2 : 0).f64(p.until).f64(p.level).f64(p.actPrice).i32(p.group).str("").str(p.by);
                    }
                    break;
                case 119:     // pending orders
                    for (Order o : b.orders) {
                        rows.row().i32(o.id).i32(o.buy ? 1 : 0).i32(o.lots).i32(o.instr).i32(o.trail).i32(o.group).f64(o.price)
                                .f64(o.stop).f64(o.limit).f64(o.placed).f64(o.expiry).f64(o.level).f64(o.actPrice)
                                .str(instrument(o.instr).name).str(side(o.buy)).str(o.inactive ? "DISABLED" : "ACTIVE");
                    }
                    break;
                case 73:      // closed positions in a date range
                    for (Position p : b.closed) {
                        if (within(p.closeTime, s)) {
                            rows.row().i32(p.id).f64(p.open).f64(p.close).f64(0).f64(p.closeTime).f64(0).f64(0).f64(p.profit)
                                    .f64(p.openTime).i32(p.lots).i32(p.instr).str(p.by).str(side(p.buy)).str(p.reason);
                        }
                    }
                    break;
                case 79:      // the journal in a date range
                    for (Entry e : b.journal) {
                        if (within(e.placed, s)) {
                            rows.row().i32(e.trail).i32(e.id).i32(e.kind).i32(e.status).i32(e.position).i32(e.group).i32(e.lots)
                                    .i32(e.instr).str(side(e.buy)).f64(e.expiry).f64(e.trader).f64(e.stop).f64(e.price).f64(e.limit)
                                    .f64(e.done).f64(e.placed).f64(e.market);
                        }
                    }
                    break;
                case 125:     // the aggregate position, by instrument and side
                    for (Instrument in : instruments) {
                        for (int buy = 1; buy >= 0; buy--) {
                            aggregate(rows, b, in, buy == 1, s);
                        }
                    }
                    break;
                case 133: {   // the account in a date range
                    double from = date(s.size() >= 2 ? s.get(s.size() - 2) : "", 0), in = 0, out = 0, result = 0, later = 0;
                    for (double[] l : b.ledger) {
                        if (l[0] >= from) {
                            later += l[2];
                            if (within(l[0], s)) {
                                in += l[1] == 0 ? l[2] : 0;
                                out -= l[1] == 1 ? l[2] : 0;
                                result += l[1] == 2 ? l[2] : 0;
                            }
                        }
                    }
                    double start = round2(a.balance - later), open = round2(openResult(b)), margin = margin(b);
                    double equity = round2(a.balance + open);
                    rows.row().str(a.login).f64(start).f64(round2(in)).f64(round2(out)).f64(0).f64(round2(result)).f64(0)
                            .f64(round2(start + in - out + result)).f64(open).f64(equity).f64(margin).f64(equity < margin ? 1 : 0)
                            .f64(round2(equity - margin));
                    break;
                }
                default:
                    return null;
            }
            return rows.packet();
        }

        // one side of one instrument: volume, average price, results, the nearest stop and limit
        static void aggregate(Rows rows, Book b, Instrument in, boolean buy, List<String> s) {
            int volume = 0, lots = 0, trailing = 0;
            double cost = 0, open = 0, closed = 0, stop = 0, loss = 0, limit = 0, gain = 0, margin = 0, level = 0;
            boolean any = false;
            for (Position p : b.closed) {
                if (p.instr == in.id && p.buy == buy && within(p.closeTime, s)) {
                    closed += p.profit;
                    any = true;
                }
            }
            for (Position p : b.open) {
                if (p.instr != in.id || p.buy != buy) {
                    continue;
                }
                any = true;
                lots += p.lots;
                cost += p.lots * p.open;
                open += profit(p, exit(p));
                margin += margin(in, p.lots, p.open);
                double at = p.trailing ? p.level : p.stop;
                if (at > 0) {
                    loss += profit(p, at);
                    if (stop == 0 || (buy ? at > stop : at < stop)) {
                        stop = at;
                        trailing = p.trailing ? 1 : 0;
                        level = p.trailing ? at : 0;
                    }
                }
                if (p.limit > 0) {
                    gain += profit(p, p.limit);
                    limit = limit == 0 || (buy ? p.limit < limit : p.limit > limit) ? p.limit : limit;
                }
            }
            if (any) {
                volume = lots * in.lot;
                rows.row().i32(volume).i32(in.id).i32(trailing).f64(lots > 0 ? cost / lots : 0).f64(buy ? bid(in) : ask(in))
                        .f64(round2(open)).f64(round2(closed)).f64(trailing == 1 ? 0 : stop).f64(round2(loss)).f64(limit)
                        .f64(round2(gain)).f64(round2(margin)).f64(level).str("").str(side(buy));
            }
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
