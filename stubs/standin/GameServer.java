/*
 * Stand-in for the game's TCP game server (lobby, tables, chat, invitations, player info), which is not rebuilt.
 * It speaks the protocol that com.syvavex.base.model.TCPClient writes and reads, on 127.0.0.1, a thread per client.
 * Logins are checked against the sessions the stand-in web API made (Accounts). The dominoes referee and the bot
 * that sits at table 1 (tid 0) are in GameServerGame. A player whose connection drops during a game keeps the seat
 * until logging in again (or until the opponent aborts or takes the win); QUIT leaves at once.
 */
package standin;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public final class GameServer {
    /** Guards every player, table and game; each client's reader and the timer take it. */
    static final Object LOCK = new Object();
    static final int BOT_PID = 32000, BOT_TID = 0, BUILT_IN_TABLES = 3;
    /** DataProvider.MessageType and the wire values of InviteType. */
    private static final int MSG_ALL = -2, MSG_TABLE = -3, MSG_INDIV = -4, MSG_COMMAND = -5, MSG_YOU = -6, MSG_GOD = -7;
    private static final int INVITE_ALL = 0, INVITE_IND = 1, INVITE_DECLINE = 2, INVITE_SIMILAR = 3;
    /** TCPClient.JoinMode. */
    private static final int JOIN_WATCH = 1, JOIN_LEAVE = -2, JOIN_LEAVE_S = -3;
    private static final int ALIVE_NORMAL = 1, ALIVE_BOT = 4, TABLE_OP_BAR = 7, SERVICE_EMAIL = 1, MSG_INFO = -8;
    private static final byte[] CLOSE = new byte[0];

    static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "game-server-timer");
            t.setDaemon(true);
            return t;
        }
    });
    private static final Map<Integer, Pl> players = new LinkedHashMap<Integer, Pl>();
    private static final Map<Integer, Table> tables = new TreeMap<Integer, Table>();
    /** Finished games per pid: games, won, lost, sum of the opponents' ratings. */
    private static final Map<Integer, int[]> results = new HashMap<Integer, int[]>();
    private static ServerSocket server;
    static Pl bot;

    private GameServer() {
    }

    /** A logged-in player, or the bot (no connection). */
    static final class Pl {
        final int pid, rating, status, avatar;
        final String name, countryCode, country;
        final long since = System.currentTimeMillis();
        Conn conn;
        Table table;

        Pl(int pid, String name, int rating, long status, int avatar, String countryCode, String country) {
            this.pid = pid;
            this.name = name;
            this.rating = rating;
            this.status = (int) status;
            this.avatar = avatar;
            this.countryCode = countryCode == null ? "" : countryCode;
            this.country = country == null ? "" : country;
        }
    }

    static final class Table {
        final int tid;
        final Pl[] seats = new Pl[12];
        final Set<Integer> invited = new HashSet<Integer>(), barred = new HashSet<Integer>();
        final GameServerGame game = new GameServerGame(this);
        /** The 26 bytes of TableOptions as the app writes them. */
        byte[] opt;
        int owner = -1;

        Table(int tid, byte[] opt) {
            this.tid = tid;
            this.opt = opt;
        }

        int seatOf(Pl p) {
            for (int i = 0; i < seats.length; i++) {
                if (seats[i] == p) {
                    return i;
                }
            }
            return -1;
        }

        private int optShort(int at) {
            return ByteBuffer.wrap(opt).getShort(at);
        }

        boolean inviteOnly() {
            return opt[0] != 0;
        }

        int timePerMove() {
            return optShort(13);
        }

        boolean withTimePerMove() {
            return opt[15] != 0;
        }

        int maxPoints() {
            return optShort(16);
        }

        /** minPoints carries the game type: 0 Five-Up, 1 Draw, 2 Block. */
        int gameType() {
            return optShort(18);
        }

        boolean noWatchers() {
            return opt[21] != 0;
        }

        int signs() {
            return ByteBuffer.wrap(opt).getInt(22);
        }
    }

    /** A server-to-client packet without its length. */
    static final class Out {
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        private final DataOutputStream out = new DataOutputStream(bytes);

        Out b(int v) {
            try {
                out.writeByte(v);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return this;
        }

        Out s(int v) {
            return b(v >> 8).b(v);
        }

        Out i(int v) {
            return s(v >> 16).s(v);
        }

        Out l(long v) {
            return i((int) (v >> 32)).i((int) v);
        }

        Out utf(String v) {
            try {
                out.writeUTF(v);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return this;
        }

        Out raw(byte[] v) {
            bytes.write(v, 0, v.length);
            return this;
        }

        byte[] bytes() {
            return bytes.toByteArray();
        }
    }

    public static synchronized void start(int port) throws IOException {
        if (server != null) {
            return;
        }
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        synchronized (LOCK) {
            bot = new Pl(BOT_PID, "DominoBot", 1500, 0, 1, "", "");
            players.put(BOT_PID, bot);
            // Table 1: Five-Up to 100 against the bot; 2: Draw to 150; 3: Block to 50 with 9 bones each.
            tables.put(0, new Table(0, options(60, 100, 0, 0x304C)));
            tables.put(1, new Table(1, options(120, 150, 1, 0x3048)));
            tables.put(2, new Table(2, options(60, 50, 2, 0x3058)));
        }
        daemon(new Runnable() {
            public void run() {
                while (true) {
                    try {
                        daemon(new Conn(server.accept()), "game-server-client");
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        }, "game-server");
        TIMER.scheduleWithFixedDelay(new Runnable() {
            public void run() {
                synchronized (LOCK) {
                    for (Pl p : players.values()) {
                        if (p.conn != null) {
                            p.conn.alive();
                        }
                    }
                }
            }
        }, 10, 10, TimeUnit.SECONDS);
    }

    private static void daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    /** TableOptions as TableOptions.writeToStream lays them out; time per move on, not rated, free. */
    private static byte[] options(int timePerMove, int maxPoints, int gameType, int signs) {
        return new Out().b(0).s(5).s(0).b(0).s(0).s(0).s(1).b(0).s(timePerMove).b(1).s(maxPoints).s(gameType)
                .b(0).b(0).i(signs).bytes();
    }

    /** One connection: reads the client's packets (no length prefix: each layout is known) and writes through a queue. */
    static final class Conn implements Runnable {
        private final Socket socket;
        private final LinkedBlockingQueue<byte[]> queue = new LinkedBlockingQueue<byte[]>();
        private Pl player;
        private boolean colored = true, quit;
        private long aliveAt, lag;

        Conn(Socket socket) {
            this.socket = socket;
        }

        public void run() {
            daemon(new Runnable() {
                public void run() {
                    write();
                }
            }, "game-server-writer");
            try {
                read(new DataInputStream(new BufferedInputStream(socket.getInputStream())));
            } catch (IOException | RuntimeException e) {
                // the client went away, or sent what no layout fits
            }
            synchronized (LOCK) {
                if (player != null && (quit || player.table == null || !player.table.game.hold(player))) {
                    logout(player);
                }
            }
            queue.add(CLOSE);
        }

        private void write() {
            try {
                DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
                for (byte[] packet = queue.take(); packet != CLOSE; packet = queue.take()) {
                    out.writeShort(packet.length);
                    out.write(packet);
                    if (queue.isEmpty()) {
                        out.flush();
                    }
                }
                out.flush();
            } catch (Exception e) {
                // closed below
            }
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }

        void send(Out o) {
            queue.add(o.bytes());
        }

        void alive() {
            aliveAt = System.currentTimeMillis();
            send(pk(0x1B).b(ALIVE_NORMAL).s(player.pid));
        }

        private void read(DataInputStream in) throws IOException {
            while (true) {
                int type = in.read();
                switch (type) {
                case 0x7F: {
                    in.readByte();
                    String usr = in.readUTF();
                    login(Accounts.bySession(usr, in.readUTF()));
                    continue;
                }
                case 0x01: {
                    int mode = in.readShort(), tid = in.readShort();
                    String text = in.readUTF();
                    synchronized (LOCK) {
                        if (player != null) {
                            chat(player, mode, tid, text);
                        }
                    }
                    continue;
                }
                case 0x02: {
                    int tid = in.readShort(), mode = in.readByte();
                    synchronized (LOCK) {
                        if (player != null) {
                            joinTable(player, tid, mode);
                        }
                    }
                    continue;
                }
                case 0x03: {
                    int tid = in.readShort();
                    byte[] opt = new byte[26];
                    in.readFully(opt);
                    synchronized (LOCK) {
                        if (player != null) {
                            serveTable(player, tid, opt);
                        }
                    }
                    continue;
                }
                case 0x04: {
                    int cmd = in.readUnsignedByte();
                    in.readShort();
                    int tid = in.readShort();
                    synchronized (LOCK) {
                        Table t = tables.get(tid);
                        if (player != null && t != null) {
                            t.game.onPlay(player, cmd);
                        }
                    }
                    continue;
                }
                case 0x05:
                    quit = true;
                    return;
                case -1:
                    return;
                case 0x06:
                    synchronized (LOCK) {
                        if (player != null) {
                            alive();
                        }
                    }
                    continue;
                case 0x07: {
                    in.readByte();
                    int pid = in.readShort();
                    in.readShort();
                    in.readLong();
                    synchronized (LOCK) {
                        Pl p = players.get(pid);
                        if (player != null && p != null) {
                            send(pk(0x0A).b(2).s(pid).s(-1).l(p.conn == null ? 0 : p.conn.lag));
                        }
                    }
                    continue;
                }
                case 0x09: {
                    int pid = in.readShort();
                    synchronized (LOCK) {
                        if (player != null) {
                            finger(pid);
                        }
                    }
                    continue;
                }
                case 0x0A: {
                    // SERVICE: e-mail of a game and the reconnection timers.
                    int kind = in.readUnsignedByte(), tid = in.readShort();
                    in.readShort();
                    synchronized (LOCK) {
                        Table t = tables.get(tid);
                        if (player != null && t != null && kind == SERVICE_EMAIL) {
                            email(player, t);
                        } else if (player != null && t != null) {
                            t.game.onService(player, kind);
                        }
                    }
                    continue;
                }
                case 0x0C: {
                    int kind = in.readUnsignedByte(), pid = in.readShort(), tid = in.readShort();
                    synchronized (LOCK) {
                        if (player != null) {
                            invite(player, kind, pid, tid);
                        }
                    }
                    continue;
                }
                case 0x0D: {
                    int tid = in.readShort(), time = in.readInt();
                    byte[] move = new byte[in.readUnsignedByte()];
                    in.readFully(move);
                    synchronized (LOCK) {
                        Table t = tables.get(tid);
                        if (player != null && t != null) {
                            t.game.onMove(player, time, new String(move, "US-ASCII"));
                        }
                    }
                    continue;
                }
                case 0x0E:
                    in.readByte();
                    lag = System.currentTimeMillis() - aliveAt;
                    continue;
                case 0x0F: {
                    int mode = in.readUnsignedByte(), tid = in.readShort(), pid = in.readShort();
                    synchronized (LOCK) {
                        if (player != null && mode == TABLE_OP_BAR) {
                            bar(player, tables.get(tid), players.get(pid));
                        } else if (player != null && tables.get(tid) != null) {
                            tables.get(tid).game.onTableOp(player, mode);
                        }
                    }
                    continue;
                }
                default:
                    return; // an unknown type: where it ends cannot be known
                }
            }
        }

        private void login(Accounts.Account a) {
            synchronized (LOCK) {
                if (player != null) {
                    return;
                }
                if (a == null) {
                    send(error(0, 5)); // LOGIN_NONEXIST: the client disconnects and shows the login tab
                    queue.add(CLOSE);
                    return;
                }
                Pl old = players.get(a.id);
                // Back in a game that holds the seat: the same player sits there again.
                boolean back = old != null && old.table != null && old.table.game.keepsSeat(old);
                if (old != null && old.conn != null) {
                    Conn replaced = old.conn;
                    replaced.player = null;
                    if (!back) {
                        logout(old);
                    }
                    replaced.queue.add(CLOSE);
                }
                Pl me = back ? old : new Pl(a.id, a.login, a.rating, a.status, a.avatarId, a.countryCode, a.country);
                me.conn = this;
                send(pk(0x7F).s(me.pid).i(0));
                send(join(me, true));
                for (Pl p : players.values()) {
                    if (p != me) {
                        send(join(p, false));
                    }
                }
                send(pk(0x1B).b(ALIVE_BOT).s(BOT_PID));
                if (!back) {
                    toAll(join(me, true));
                }
                players.put(me.pid, me);
                player = me;
                for (Table t : tables.values()) {
                    send(tableOpt(t));
                }
                for (Table t : tables.values()) {
                    if (t.owner >= 0) {
                        send(tableOwn(t));
                    }
                    for (int i = 0; i < t.seats.length; i++) {
                        if (t.seats[i] != null) {
                            send(tablePlayer(t, i, t.seats[i]));
                        }
                    }
                }
                send(pk(0x1F).s(me.pid).i(Float.floatToIntBits(a.tickets)).s(0));
                send(message(MSG_GOD, -1, -1, "Hi " + me.name + ", welcome to the dominoes game server.", "0x006400"));
                finger(me.pid);
                if (back) {
                    me.table.game.rejoin(me);
                }
            }
        }

        private void finger(int pid) {
            Pl p = players.get(pid);
            if (p == null) {
                return;
            }
            int[] r = results.containsKey(pid) ? results.get(pid) : new int[4];
            int now = (int) (System.currentTimeMillis() / 1000);
            Accounts.Account a = p == bot ? null : Accounts.byLogin(p.name);
            // registration -1: a completed registration (GameActivity then offers to e-mail the game)
            int registration = a != null && a.registrationComplete ? -1 : 0;
            send(pk(0x09).s(pid).i(0).i(pid).i(p.status).i((int) (p.since / 1000)).i(now - (int) (p.since / 1000))
                    .i(0).i(registration).i(r[0]).i(r[1]).i(r[2]).i(0).i(r[0] == 0 ? 0 : r[3] / r[0]).i(p.rating).i(p.rating)
                    .i(0).i(0).i(0).i(0).i(0).i(0).i(0));
            send(pk(0x15).s(pid).utf(p.countryCode).utf(p.country));
        }
    }

    static Out pk(int type) {
        return new Out().b(type);
    }

    static Out error(int category, int n) {
        return pk(0x01).b(category).b(n);
    }

    private static Out join(Pl p, boolean joining) {
        return pk(0x02).s(p.pid).utf(p.name).s(p.rating).i(p.status).b(joining ? 1 : 0).b(0).s(p.avatar);
    }

    private static Out tableOpt(Table t) {
        return pk(0x04).s(t.tid).raw(t.opt);
    }

    private static Out tablePlayer(Table t, int seat, Pl p) {
        return pk(0x05).s(t.tid).b(seat).s(p.pid);
    }

    private static Out tableOwn(Table t) {
        return pk(0x19).s(t.tid).s(t.owner);
    }

    private static Out message(int type, int pid, int tid, String text, String color) {
        return pk(0x06).b(type).s(pid).s(tid).utf(text).utf(color);
    }

    /** SP_MESSAGE colours as Integer.decode reads them; "/uncolored" turns them all black. */
    private static String color(Pl p, String c) {
        return p.conn == null || p.conn.colored ? c : "0x000000";
    }

    static void send(Pl p, Out o) {
        if (p != null && p.conn != null) {
            p.conn.send(o);
        }
    }

    static void toAll(Out o) {
        for (Pl p : players.values()) {
            send(p, o);
        }
    }

    static void toTable(Table t, Out o, Pl except) {
        for (Pl p : t.seats) {
            if (p != except) {
                send(p, o);
            }
        }
    }

    static void recordResult(Pl winner, Pl loser) {
        for (Pl p : new Pl[] {winner, loser}) {
            int[] r = results.get(p.pid);
            if (r == null) {
                results.put(p.pid, r = new int[4]);
            }
            r[0]++;
            r[p == winner ? 1 : 2]++;
            r[3] += (p == winner ? loser : winner).rating;
        }
    }

    static void logout(Pl p) {
        if (p.table != null) {
            leaveTable(p, p.table);
        }
        players.remove(p.pid);
        p.conn = null;
        toAll(pk(0x03).s(p.pid).b(0));
    }

    private static int freeSeat(Table t, int from, int to) {
        for (int i = from; i < to; i++) {
            if (t.seats[i] == null) {
                return i;
            }
        }
        return -1;
    }

    private static void joinTable(Pl p, int tid, int mode) {
        Table t = tables.get(tid);
        if (mode == JOIN_LEAVE || mode == JOIN_LEAVE_S) {
            if (t != null && p.table == t) {
                leaveTable(p, t);
            }
            return;
        }
        int error = t == null ? 9 : p.table != null && p.table != t ? 1 : t.barred.contains(p.pid) ? 20 : 0;
        int current = t == null ? -1 : t.seatOf(p), seat = current;
        if (error == 0 && mode == JOIN_WATCH && current < 0) {
            seat = freeSeat(t, 2, t.seats.length);
            error = t.noWatchers() ? 8 : seat < 0 ? 6 : 0;
        } else if (error == 0 && mode != JOIN_WATCH && (current < 0 || current >= 2)) {
            seat = freeSeat(t, 0, 2);
            error = seat < 0 ? 6 : t.inviteOnly() && t.owner != p.pid && !t.invited.contains(p.pid) ? 3 : 0;
        }
        if (error != 0) {
            send(p, error(1, error));
        } else if (seat == current) {
            send(p, tablePlayer(t, seat, p)); // already there: ends the client's wait
        } else {
            if (current >= 0) {
                t.seats[current] = null; // a watcher sits down; the client moves the seat itself
            }
            t.seats[seat] = p;
            p.table = t;
            toAll(tablePlayer(t, seat, p));
            if (seat >= 2) {
                t.game.sendProgress(p);
            } else {
                t.game.seatsChanged();
                if (t.tid == BOT_TID && bot.table == null && t.seats[1 - seat] == null) {
                    t.seats[1 - seat] = bot;
                    bot.table = t;
                    toAll(tablePlayer(t, 1 - seat, bot));
                }
            }
        }
    }

    static void leaveTable(Pl p, Table t) {
        int seat = t.seatOf(p);
        if (seat < 0) {
            return;
        }
        if (seat < 2) {
            t.game.playerLeaving(seat);
        }
        t.seats[seat] = null;
        p.table = null;
        toAll(pk(0x0B).s(t.tid).b(seat).s(p.pid));
        if (seat < 2 && bot.table == t && t.seats[1 - t.seatOf(bot)] == null) {
            leaveTable(bot, t); // the bot plays only against someone
            return;
        }
        Pl next = null;
        for (int i = 0; i < t.seats.length && next == null; i++) {
            next = t.seats[i];
        }
        if (next == null && t.tid < BUILT_IN_TABLES) {
            toAll(tableOpt(t)); // the client drops a table once it is empty; the built-in ones stay listed
        } else if (next == null) {
            tables.remove(t.tid);
        } else if (t.owner == p.pid) {
            t.owner = next.pid;
            toAll(tableOwn(t));
        }
    }

    /** CP_TABLE_SERVE: tid -1 makes a table with the sender at seat 0; else new options for the sender's table. */
    private static void serveTable(Pl p, int tid, byte[] opt) {
        Table t = tables.get(tid);
        if (tid < 0) {
            if (p.table != null) {
                send(p, error(1, 1));
                return;
            }
            tid = BUILT_IN_TABLES;
            while (tables.containsKey(tid)) {
                tid++;
            }
            t = new Table(tid, opt);
            tables.put(tid, t);
            t.owner = p.pid;
            t.seats[0] = p;
            p.table = t;
            toAll(tableOpt(t));
            toAll(tableOwn(t));
            toAll(tablePlayer(t, 0, p));
        } else if (t == null) {
            send(p, error(1, 9));
        } else if (t.owner != p.pid && (t.owner >= 0 || t.seatOf(p) < 0 || t.seatOf(p) > 1)) {
            send(p, error(1, 5));
        } else if (t.game.running) {
            send(p, error(1, 4));
        } else {
            t.opt = opt;
            toAll(tableOpt(t));
        }
    }

    /** CP_SERVICE EMAIL: the game at the table is mailed to the player's address, and the player told so. */
    private static void email(Pl p, Table t) {
        Accounts.Account a = Accounts.byLogin(p.name);
        if (a == null || !a.registrationComplete) {
            send(p, error(6, 11)); // VARI_FOR_VIP_ONLY
            return;
        }
        a.lastMail = "To: " + a.email + "\nThe game at table " + (t.tid + 1) + ": " + t.game.record();
        send(p, message(MSG_INFO, -1, t.tid, "> The game was sent to " + a.email + ".", "0x000080"));
    }

    /** TableOp BAR: the owner sends a player away from the table (and keeps them out), or a player leaves. */
    private static void bar(Pl p, Table t, Pl target) {
        if (t == null || target == null || target == bot || t.seatOf(target) < 0) {
            return;
        }
        if (target != p && t.owner != p.pid) {
            send(p, error(1, 5));
            return;
        }
        if (target != p) {
            t.barred.add(target.pid);
            t.invited.remove(target.pid);
        }
        leaveTable(target, t);
    }

    private static void chat(Pl p, int mode, int tid, String text) {
        if (mode == MSG_COMMAND) {
            command(p, tid, text);
        } else if (mode == MSG_ALL) {
            for (Pl q : players.values()) {
                send(q, message(MSG_ALL, p.pid, -1, text, color(q, "0x000000")));
            }
        } else if (mode == MSG_TABLE) {
            Table t = tables.get(tid);
            for (int i = 0; t != null && i < t.seats.length; i++) {
                if (t.seats[i] != null) {
                    send(t.seats[i], message(MSG_TABLE, p.pid, tid, text, color(t.seats[i], "0x000080")));
                }
            }
        } else if (mode >= 0) {
            Pl q = players.get(mode);
            if (q == null) {
                send(p, error(4, 4));
                return;
            }
            send(q, message(MSG_INDIV, p.pid, -1, text, color(q, "0x800080")));
            send(p, message(MSG_YOU, p.pid, -1, text, color(p, "0x800080")));
        }
    }

    /** Chat commands: /help, /mute [name], /unmute [name], /ignore name, /unignore name, /colored, /uncolored. */
    private static void command(Pl p, int tid, String text) {
        String[] words = text.replaceFirst("^/", "").trim().split("\\s+", 2);
        String name = words.length > 1 ? words[1].trim() : "";
        int cmd = java.util.Arrays.asList("mute", "unmute", "ignore", "unignore", "help").indexOf(words[0].toLowerCase());
        Pl target = null;
        for (Pl q : players.values()) {
            if (q.name.equalsIgnoreCase(name)) {
                target = q;
            }
        }
        if (words[0].equalsIgnoreCase("colored") || words[0].equalsIgnoreCase("uncolored")) {
            p.conn.colored = words[0].equalsIgnoreCase("colored");
            send(p, pk(0x1C).b(p.conn.colored ? 15 : 16).s(p.pid).s(tid).i(0));
        } else if (cmd < 0) {
            send(p, error(4, 1));
        } else if (cmd == 4) {
            send(p, pk(0x1C).b(cmd).s(p.pid).s(tid).i(0));
        } else if (name.length() == 0 && cmd >= 2) {
            send(p, error(4, 2));
        } else if (name.length() > 0 && target == null) {
            send(p, error(4, 4));
        } else {
            send(p, pk(0x1C).b(cmd).s(target == null ? -1 : target.pid).s(tid).i(0)); // no name: the whole room
        }
    }

    private static void invite(Pl p, int kind, int pid, int tid) {
        Table t = tables.get(tid);
        if (t == null) {
            send(p, error(1, 9));
        } else if (kind == INVITE_DECLINE) {
            t.invited.remove(p.pid);
            send(players.get(t.owner >= 0 ? t.owner : pid), pk(0x17).b(INVITE_DECLINE).s(tid));
        } else if (kind == INVITE_IND) {
            Pl q = players.get(pid);
            if (q == null) {
                send(p, error(1, 10));
            } else if (q == bot) {
                send(p, pk(0x17).b(INVITE_DECLINE).s(tid)); // the bot plays only at its own table
            } else {
                t.invited.add(pid);
                send(q, pk(0x17).b(INVITE_IND).s(tid));
            }
        } else if (kind == INVITE_ALL || kind == INVITE_SIMILAR) {
            for (Pl q : players.values()) {
                if (q != p && q.conn != null && (kind == INVITE_ALL || Math.abs(q.rating - p.rating) <= 200)) {
                    t.invited.add(q.pid);
                    send(q, pk(0x17).b(kind).s(tid));
                }
            }
        }
    }
}
