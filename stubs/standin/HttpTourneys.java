/*
 * Part of the stand-in for the game's web API (see HttpStandIn): the tournaments it holds for the "tourneys"
 * and "mytourneys" actions, in the fields and formats Tournament(JSONObject) parses. A tournament is pending
 * before its start, started after it and finished once it has a finish time in the past; only finished ones
 * carry a FinishTime (null otherwise).
 */
package standin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import standin.Accounts.Account;

public final class HttpTourneys {
    private static final List<Tourney> tourneys = new ArrayList<Tourney>();
    /** The account that directs them (it has the TD flag). */
    private static final int DIRECTOR = Accounts.byLogin("bob").id;

    private static final class Tourney {
        final int id, pairingType, entryFee;
        final String name, mobileName, description;
        final long start;
        final Long finish;
        final BigDecimal extraBonus;
        /** Account ids of the players. */
        final Set<Integer> players = new HashSet<Integer>();

        Tourney(int id, String name, String mobileName, String description, int pairingType, long start, Long finish,
                int entryFee, String extraBonus, String... players) {
            this.id = id;
            this.name = name;
            this.mobileName = mobileName;
            this.description = description;
            this.pairingType = pairingType;
            this.start = start;
            this.finish = finish;
            this.entryFee = entryFee;
            this.extraBonus = new BigDecimal(extraBonus);
            for (String login : players) {
                this.players.add(Accounts.byLogin(login).id);
            }
        }
    }

    static {
        long hour = 3600L * 1000, now = System.currentTimeMillis() / 60000 * 60000;
        tourneys.add(new Tourney(101, "Friday Five-Up Cup", "Five-Up Cup", "Single elimination, Five-Up to 150 points.",
                1, now + 2 * hour, null, 2, "10", "alice"));
        tourneys.add(new Tourney(102, "Weekend Draw Open", "Draw Open", "Five Swiss rounds of Draw dominoes, free entry.",
                3, now + 72 * hour, null, 0, "5"));
        tourneys.add(new Tourney(103, "Block Masters", "Block Masters", "Double elimination, Block dominoes to 100 points.",
                2, now - hour, null, 5, "0", "alice", "bob"));
        tourneys.add(new Tourney(104, "Sunday Classic", "Sunday Classic", "Single elimination, Five-Up to 100 points.",
                1, now - 72 * hour, now - 69 * hour, 1, "20", "alice", "bob", "dave"));
    }

    private HttpTourneys() {
    }

    /**
     * Holds one more tournament of the game, without players (for tests: the list gains it on its next refresh).
     */
    public static void add(int id, String name, int pairingType, long start, int entryFee, String extraBonus) {
        synchronized (Accounts.class) {
            tourneys.add(new Tourney(id, name, name, name + ".", pairingType, start, null, entryFee, extraBonus));
        }
    }

    /**
     * The game's tournaments by status: "P" pending, "S" started, "F" finished (each a JSON array as text).
     */
    static HttpJson list(String gameId) {
        List<HttpJson> pending = new ArrayList<HttpJson>(), started = new ArrayList<HttpJson>(), finished = new ArrayList<HttpJson>();
        if (String.valueOf(HttpApi.GAME_ID).equals(gameId)) {
            long now = System.currentTimeMillis();
            for (Tourney t : tourneys) {
                char status = status(t, now);
                (status == 'P' ? pending : status == 'S' ? started : finished).add(json(t, status));
            }
        }
        return new HttpJson().put("code", "0").put("P", HttpJson.array(pending)).put("S", HttpJson.array(started))
                .put("F", HttpJson.array(finished));
    }

    /**
     * The tournaments of this game the account plays in, as a JSON array.
     */
    static String of(Account a, String gameId) {
        List<HttpJson> mine = new ArrayList<HttpJson>();
        if (String.valueOf(HttpApi.GAME_ID).equals(gameId)) {
            long now = System.currentTimeMillis();
            for (Tourney t : tourneys) {
                if (t.players.contains(a.id)) {
                    mine.add(json(t, status(t, now)));
                }
            }
        }
        return HttpJson.array(mine);
    }

    private static char status(Tourney t, long now) {
        return t.finish != null && t.finish <= now ? 'F' : t.start <= now ? 'S' : 'P';
    }

    /**
     * The prize pool is the entry fees plus the extra bonus: 70% to the winner, the rest to the runner-up.
     */
    private static HttpJson json(Tourney t, char status) {
        SimpleDateFormat format = new SimpleDateFormat("MMM dd yyyy  h:mma", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT-04:00"));
        Account director = Accounts.byId(DIRECTOR);
        BigDecimal pool = t.extraBonus.add(new BigDecimal(t.entryFee * t.players.size()));
        BigDecimal first = pool.multiply(new BigDecimal("0.7")).setScale(2, RoundingMode.HALF_UP);
        return new HttpJson().put("Status", String.valueOf(status)).put("Name", t.name).put("MobileName", t.mobileName)
                .put("Description", t.description).put("StartTime", format.format(new Date(t.start)))
                .put("FinishTime", status == 'F' ? format.format(new Date(t.finish)) : null)
                .put("PairingType", String.valueOf(t.pairingType))
                .put("Director", String.valueOf(director == null ? 0 : director.id))
                .put("DirectorName", director == null ? "" : director.login)
                .put("TourneyID", String.valueOf(t.id)).put("EntryFee", String.valueOf(t.entryFee))
                .put("ExtraBonus", t.extraBonus.toPlainString()).put("FirstPrizeAmt", first.toPlainString())
                .put("SecondPrizeAmt", pool.subtract(first).setScale(2, RoundingMode.HALF_UP).toPlainString());
    }
}
