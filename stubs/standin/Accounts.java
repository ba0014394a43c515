/*
 * Stand-in for the game site's account store, shared by the stand-in web API (HttpStandIn) and the stand-in
 * game server (GameServer): accounts kept in memory, a few made at start and the rest registered through
 * the app, with their sessions, registration state, tickets and ticket moves.
 */
package standin;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

public final class Accounts {
    public static final int GAME_PORT = 7040;

    private static final List<Account> accounts = new ArrayList<Account>();
    private static final SecureRandom random = new SecureRandom();
    private static final String[][] COUNTRIES = {{"US", "USA"}, {"CA", "Canada"}, {"GB", "United Kingdom"},
            {"DE", "Germany"}, {"FR", "France"}, {"IT", "Italy"}, {"ES", "Spain"}, {"RU", "Russia"}, {"AU", "Australia"}};
    /** Player.Flag bits. */
    static final long FLAG_TD = 0x10, FLAG_VIP = 0x40, FLAG_MONEY = 0x80;

    private Accounts() {
    }

    public static final class Account {
        public final int id;
        public String login, password, session;
        public int rating;
        public float tickets;
        public int avatarId;
        public long status;
        public String countryCode, country;
        /** The login the current session was made for; the app keeps sending it after change_login. */
        public String sessionLogin;
        /** vip_register done; logins while it is not count up in tries. */
        public boolean registrationComplete;
        public int tries;
        /** email is the address in use, emailNew one waiting for confirmCode (mailed to the user). */
        public String email = "", emailNew, confirmCode;
        public boolean emailVerified;
        public String firstName = "", lastName = "", gender = "", street = "", city = "", zip = "", state = "",
                province = "";
        public int questionId = 1;
        public String answer = "", yob = "", recommender = "";
        /** The picture uploaded through the app (PNG), served by get_avatar.plx; avatarId is then 0. */
        public byte[] customAvatar;
        /** The pending cash-out request, if coutId is not null. */
        public String coutId, coutTime;
        public float coutAmount;
        /** The last mail the servers would have sent: a new password from lostpwd.plx, or an e-mailed game. */
        public String lastMail;
        public final List<Move> moves = new ArrayList<Move>();

        Account(int id, String login, String password) {
            this.id = id;
            this.login = login;
            this.password = password;
            this.rating = 1500;
            this.avatarId = 1;
        }

        /**
         * Moves tickets in or out of the account and records the move for account_statement.
         */
        public void addTickets(float amount, String description) {
            synchronized (Accounts.class) {
                tickets += amount;
                moves.add(new Move(System.currentTimeMillis(), description, amount, tickets));
            }
        }

        /**
         * Sends the confirmation code for emailNew, which confirm_email then checks.
         */
        void newEmail(String address) {
            emailNew = address;
            confirmCode = String.valueOf(100000 + random.nextInt(900000));
        }
    }

    public static final class Move {
        public final long time;
        public final String description;
        public final float amount, balance;

        Move(long time, String description, float amount, float balance) {
            this.time = time;
            this.description = description;
            this.amount = amount;
            this.balance = balance;
        }
    }

    static {
        long day = 24L * 3600 * 1000, now = System.currentTimeMillis();
        Account alice = create("alice", "secret");
        complete(alice, "Alice", "Archer", "F", "US", "12 Main Street", "Springfield", "62701", "Illinois", "", "alice@example.com");
        alice.status = FLAG_VIP | FLAG_MONEY;
        alice.rating = 1650;
        alice.avatarId = 5;
        alice.moves.add(new Move(now - 20 * day, "Tickets purchased", 30, 30));
        alice.moves.add(new Move(now - 12 * day, "Table 3 entry", -5, 25));
        alice.moves.add(new Move(now - 12 * day + 3600000, "Table 3 win", 9, 34));
        alice.tickets = 34;
        Account bob = create("bob", "secret");
        complete(bob, "Bob", "Baker", "M", "CA", "5 Queen Street", "Toronto", "M5H 2N2", "", "Ontario", "bob@example.com");
        bob.status = FLAG_TD;
        bob.avatarId = 12;
        bob.moves.add(new Move(now - 5 * day, "Welcome bonus", 10, 10));
        bob.tickets = 10;
        // Registered through the app but never completed: login sends this one to the VIP signup.
        Account carol = create("carol", "secret");
        carol.tries = 4;
        carol.countryCode = "GB";
        carol.country = countryName("GB");
        // Completed, but the e-mail address is not confirmed yet (code in confirmCode).
        Account dave = create("dave", "secret");
        complete(dave, "Dave", "Dunn", "M", "DE", "Hauptstrasse 1", "Berlin", "10115", "", "Berlin", "dave@example.com");
        dave.emailVerified = false;
        dave.newEmail(dave.email);
        dave.tries = 1;
    }

    private static void complete(Account a, String first, String last, String gender, String countryCode,
            String street, String city, String zip, String state, String province, String email) {
        a.firstName = first;
        a.lastName = last;
        a.gender = gender;
        a.countryCode = countryCode;
        a.country = countryName(countryCode);
        a.street = street;
        a.city = city;
        a.zip = zip;
        a.state = state;
        a.province = province;
        a.email = email;
        a.emailVerified = true;
        a.registrationComplete = true;
        a.answer = "Rex";
    }

    public static synchronized Account byLogin(String login) {
        for (Account a : accounts) {
            if (a.login.equalsIgnoreCase(login)) {
                return a;
            }
        }
        return null;
    }

    /**
     * The account whose current session this is, for its login or the login the session was made for.
     */
    public static synchronized Account bySession(String login, String session) {
        if (login == null || session == null || session.length() == 0) {
            return null;
        }
        for (Account a : accounts) {
            if (session.equals(a.session) && (a.login.equalsIgnoreCase(login) || login.equalsIgnoreCase(a.sessionLogin))) {
                return a;
            }
        }
        return null;
    }

    public static synchronized Account byId(long id) {
        for (Account a : accounts) {
            if (a.id == id) {
                return a;
            }
        }
        return null;
    }

    public static synchronized List<Account> all() {
        return new ArrayList<Account>(accounts);
    }

    /**
     * The confirmation code mailed for the account's pending e-mail address, or null.
     */
    public static synchronized String confirmCode(String login) {
        Account a = byLogin(login);
        return a == null ? null : a.confirmCode;
    }

    static synchronized Account create(String login, String password) {
        Account a = new Account(accounts.size() + 1, login, password);
        accounts.add(a);
        return a;
    }

    static synchronized String startSession(Account a) {
        a.session = randomHex(16);
        a.sessionLogin = a.login;
        return a.session;
    }

    static String randomHex(int length) {
        StringBuilder sb = new StringBuilder();
        while (sb.length() < length) {
            sb.append(Integer.toHexString(random.nextInt(16)));
        }
        return sb.toString();
    }

    static int randomInt(int bound) {
        return random.nextInt(bound);
    }

    /**
     * 3 to 16 letters, digits or '_', starting with a letter.
     */
    static boolean validLogin(String login) {
        return login.matches("[A-Za-z][A-Za-z0-9_]{2,15}");
    }

    static boolean validEmail(String email) {
        return email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    static String countryName(String code) {
        for (String[] c : COUNTRIES) {
            if (c[0].equalsIgnoreCase(code)) {
                return c[1];
            }
        }
        return code;
    }
}
