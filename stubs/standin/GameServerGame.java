/*
 * Stand-in for the game server's dominoes referee at one table, and for its bot opponent (part of the stand-in
 * GameServer): starts games and hands, deals shuffled bones, checks each move against the board and the turn the
 * way the app's GameState plays them, relays moves and draws, passes blocked players, scores hands and ends games.
 * It holds the seat of a player who lost the connection during a game: the opponent is told (POSTPONE), may ask
 * whether the hold is over, wait again, abort or take the win; logging in again restores the game (GAME_PROGRESS).
 */
package standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

final class GameServerGame {
    /** BaseGameState.Action. */
    private static final int START = 0, END = 1, START_PRESSED = 7, OFFER_ABORT = 8, OFFER_RESTART = 10, REFUSED = 12,
            BREAK = 13, CONTINUE = 17, SKIP = 50;
    /** TCPClient.PlayCommand. */
    private static final int P_RESIGN = 1, P_START = 9, P_REFUSED = 12, P_CHECK_TIME = 13, P_ABORT = 15,
            P_ABORT_OK = 16, P_RESTART = 18, P_RESTART_OK = 19, P_CONTINUE = 23;
    /** DataProvider.WinAction WIN and WinReason; 0 (a win on points) names no reason. */
    private static final int WIN = 6, ON_POINTS = 0, RESIGN = 1, CHECK_TIME = 13, LEAVE = 20;
    /** BaseGameState.GameCommand, TCPClient.ServiceType and the TableOpMode values of the reconnection dialog. */
    private static final int POSTPONE = 7, R_ENABLE = 8, R_STOP = 9, R_WAIT = 10, PM_WAIT = 12;
    private static final int S_R_TIMO = 2, S_R_WAIT = 3, S_PM_WAIT = 4, ABORT_R = 8, WIN_R = 9;
    private static final int FIVE_UP = 0, BLOCK = 2, SPIN = 0x4, DBL1 = 0x8, DOM9 = 0x10;
    private static final String BRANCHES = "LRUD";
    private static final long BOT_DELAY_MS = 800, HOLD_MS = 300000;
    private static final Random random = new Random();

    private final GameServer.Table t;
    boolean running;
    private boolean handRunning, botPending;
    /** held: the seat of a player whose connection dropped during the game. */
    private final boolean[] started = new boolean[2], continued = new boolean[2], held = new boolean[2];
    private final int[] score = new int[2], increase = new int[2];
    /** hand: hands finished in this game (GameState's round); offer: the PlayCommand offerSeat made. */
    private int hand, turn, offerSeat = -1, offer;
    private long turnAt;
    /** The bot's own end of the hold of its opponent's seat (the app's ReconnectionTimer counts the same 300 s). */
    private final ScheduledFuture<?>[] holdEnds = new ScheduledFuture<?>[2];
    /** Bones are ints 10 * low + high; the two hands and the boneyard. */
    private final List<List<Integer>> hands = new ArrayList<List<Integer>>();
    private List<Integer> boneyard = new ArrayList<Integer>();
    /**
     * The four branches, LEFT RIGHT TOP BOTTOM, as GameState keeps them: bone 0 of LEFT is the spinner. Each bone is
     * {inner half, outer half}; the spinner is {half facing right, half facing left}.
     */
    private final List<List<int[]>> branches = new ArrayList<List<int[]>>();

    GameServerGame(GameServer.Table t) {
        this.t = t;
        for (int i = 0; i < 4; i++) {
            branches.add(new ArrayList<int[]>());
        }
        hands.add(new ArrayList<Integer>());
        hands.add(new ArrayList<Integer>());
    }

    private GameServer.Out action(int pid, int cmd) {
        return GameServer.pk(0x07).s(pid).s(t.tid).s(cmd).b(0);
    }

    private GameServer.Out command(int cmd, int pid, int par) {
        return GameServer.pk(0x1C).b(cmd).s(pid).s(t.tid).i(par);
    }

    private GameServer.Out move(int pid, int time, String move) {
        return GameServer.pk(0x08).s(pid).s(t.tid).i(time).s(move.length()).raw(move.getBytes(StandardCharsets.US_ASCII));
    }

    private GameServer.Out deal(int type, String bones) {
        return GameServer.pk(0x1D).s(type).s(t.tid).utf(bones);
    }

    private void toTable(GameServer.Out o) {
        GameServer.toTable(t, o, null);
    }

    private static String str(int bone) {
        return "" + bone / 10 + bone % 10;
    }

    private static String str(List<Integer> bones) {
        StringBuilder sb = new StringBuilder();
        for (int bone : bones) {
            sb.append(str(bone));
        }
        return sb.toString();
    }

    void onPlay(GameServer.Pl p, int cmd) {
        int seat = t.seatOf(p);
        if (seat < 0 || seat > 1) {
            return;
        }
        GameServer.Pl opponent = t.seats[1 - seat];
        if (cmd == P_START && !running && opponent != null && !started[seat]) {
            // The first to press sends START again when the other's press arrives; that one is ignored.
            started[seat] = true;
            toTable(action(p.pid, START_PRESSED));
            if (started[1 - seat]) {
                running = true;
                score[0] = score[1] = 0;
                hand = 0;
                offerSeat = -1;
                startHand();
            }
        } else if (cmd == P_CONTINUE && running && !handRunning && !continued[seat]) {
            continued[seat] = true;
            toTable(action(p.pid, CONTINUE));
            if (continued[1 - seat]) {
                startHand();
            }
        } else if (cmd == P_RESIGN && running) {
            endGame(1 - seat, RESIGN);
        } else if ((cmd == P_ABORT || cmd == P_RESTART) && opponent != null) {
            offerSeat = seat;
            offer = cmd;
            toTable(action(p.pid, cmd == P_ABORT ? OFFER_ABORT : OFFER_RESTART));
        } else if ((cmd == P_ABORT_OK || cmd == P_RESTART_OK) && offerSeat == 1 - seat && offer == cmd - 1) {
            // Accepted: a running game stops without a result; both then press START for a new one.
            offerSeat = -1;
            if (running) {
                toTable(action(opponent.pid, BREAK));
                stop();
            }
        } else if (cmd == P_REFUSED && offerSeat == 1 - seat) {
            offerSeat = -1;
            GameServer.send(opponent, action(p.pid, REFUSED));
        } else if (cmd == P_CHECK_TIME && handRunning && turn != seat && t.withTimePerMove()
                && System.currentTimeMillis() - turnAt >= t.timePerMove() * 1000L) {
            endGame(seat, CHECK_TIME);
        }
        scheduleBot();
    }

    /** A move "S|N" + "L|R|U|D" + bone, or a draw "P" + side + "##" (and the drawer's re-send with the bone). */
    void onMove(GameServer.Pl p, int time, String mv) {
        int seat = t.seatOf(p);
        if (seat < 0 || seat > 1 || mv.length() != 4) {
            return;
        }
        char side = seat == 0 ? 'S' : 'N';
        if (mv.charAt(0) == 'P' && !mv.endsWith("##")) {
            return; // the drawer applying the bone it was sent: done already, and never echoed
        }
        int branch = BRANCHES.indexOf(mv.charAt(1)), a = mv.charAt(2) - '0', b = mv.charAt(3) - '0';
        Integer bone = Math.min(a, b) * 10 + Math.max(a, b);
        if (!handRunning) {
            GameServer.send(p, GameServer.error(3, 1));
        } else if (turn != seat) {
            GameServer.send(p, GameServer.error(3, 2));
        } else if (mv.charAt(0) == 'P' && mv.charAt(1) == side && canDraw() && !hasMove(seat)) {
            draw(seat, time);
        } else if (mv.charAt(0) != side || branch < 0 || a < 0 || a > 6 || b < 0 || b > 6
                || !hands.get(seat).contains(bone) || !fits(branch, a, b) || !firstBoneAllowed(seat, bone)) {
            GameServer.send(p, GameServer.error(3, 3));
        } else {
            hands.get(seat).remove(bone);
            place(branch, a, b);
            toTable(move(p.pid, time, mv)); // the mover's copy only sounds its move (GameState.onMoveRecieved)
            increase[0] = increase[1] = 0;
            int sum = boardSum();
            if (t.gameType() == FIVE_UP && sum > 0 && sum % 5 == 0) {
                score[seat] += sum;
                increase[seat] = sum;
            }
            if (hands.get(seat).isEmpty()) {
                endHand();
            } else if (score[seat] >= t.maxPoints()) {
                endGame(seat, ON_POINTS);
            } else {
                turn = 1 - seat;
                turnAt = System.currentTimeMillis();
                checkTurn();
            }
        }
        scheduleBot();
    }

    /** A seat was taken or left while no game runs: presses and offers start over. */
    void seatsChanged() {
        started[0] = started[1] = false;
        offerSeat = -1;
    }

    void playerLeaving(int seat) {
        if (running) {
            endGame(1 - seat, LEAVE);
        }
        seatsChanged();
    }

    private void startHand() {
        List<Integer> bones = new ArrayList<Integer>();
        for (int a = 0; a <= 6; a++) {
            for (int b = a; b <= 6; b++) {
                bones.add(a * 10 + b);
            }
        }
        Collections.shuffle(bones, random);
        int n = (t.signs() & DOM9) != 0 ? 9 : 7;
        for (int s = 0; s < 2; s++) {
            hands.set(s, new ArrayList<Integer>(bones.subList(s * n, s * n + n)));
        }
        boneyard = new ArrayList<Integer>(bones.subList(2 * n, bones.size()));
        for (List<int[]> branch : branches) {
            branch.clear();
        }
        handRunning = true;
        continued[0] = continued[1] = false;
        increase[0] = increase[1] = 0;
        turn = 0; // South (seat 0) moves first in every hand, as GameState.onDealRecieved has it
        turnAt = System.currentTimeMillis();
        toTable(action(t.seats[0].pid, START));
        for (int i = 0; i < t.seats.length; i++) {
            // Watchers get an empty deal too: it puts their GameState into the STOP phase.
            GameServer.send(t.seats[i], deal(2, i < 2 ? str(hands.get(i)) : ""));
        }
        checkTurn();
    }

    private void draw(int seat, int time) {
        Integer bone = boneyard.remove(boneyard.size() - 1);
        hands.get(seat).add(bone);
        GameServer.Pl p = t.seats[seat];
        String from = seat == 0 ? "PS" : "PN";
        GameServer.send(p, move(p.pid, time, from + str(bone)));
        GameServer.toTable(t, move(p.pid, time, from + "##"), p);
        checkTurn();
    }

    /** The player to move may play or draw; else SKIP passes the turn, and a board nobody can play on ends the hand. */
    private void checkTurn() {
        if (!hasMove(turn) && !canDraw()) {
            if (!hasMove(1 - turn)) {
                endHand();
                return;
            }
            toTable(action(t.seats[turn].pid, SKIP));
            turn = 1 - turn;
            turnAt = System.currentTimeMillis();
        }
    }

    /** GameState.roundScore: an emptied hand or else the lower pip count wins the other's pips (to 5 in Five-Up). */
    private void endHand() {
        handRunning = false;
        hand++;
        int south = pips(0), north = pips(1);
        int winner = hands.get(0).isEmpty() ? 0 : hands.get(1).isEmpty() ? 1 : south < north ? 0 : north < south ? 1 : -1;
        increase[0] = increase[1] = 0;
        if (winner >= 0) {
            int points = winner == 0 ? north : south;
            increase[winner] = t.gameType() == FIVE_UP ? (points + 2) / 5 * 5 : points;
            score[winner] += increase[winner];
        }
        toTable(deal(1, ":" + str(hands.get(0)) + ":" + str(hands.get(1))));
        if (score[0] >= t.maxPoints() || score[1] >= t.maxPoints()) {
            endGame(score[0] >= score[1] ? 0 : 1, ON_POINTS);
        }
    }

    private void endGame(int winnerSeat, int reason) {
        GameServer.Pl winner = t.seats[winnerSeat];
        toTable(action(winner.pid, END));
        toTable(GameServer.pk(0x0F).b(WIN).s(winner.pid).s(t.tid).s(reason));
        GameServer.recordResult(winner, t.seats[1 - winnerSeat]);
        stop();
    }

    private void stop() {
        running = handRunning = false;
        seatsChanged();
        for (int s = 0; s < 2; s++) {
            if (holdEnds[s] != null) {
                holdEnds[s].cancel(false);
                holdEnds[s] = null;
            }
            if (held[s]) {
                held[s] = false;
                GameServer.logout(t.seats[s]); // the game that kept the seat is over
            }
        }
    }

    /** Whether a game keeps this player's seat when the connection drops. */
    boolean keepsSeat(GameServer.Pl p) {
        int seat = t.seatOf(p);
        return running && (seat == 0 || seat == 1);
    }

    /** The connection of a seated player dropped: the seat is held and the opponent told (a normal hold time). */
    boolean hold(GameServer.Pl p) {
        if (!keepsSeat(p)) {
            return false;
        }
        final int seat = t.seatOf(p);
        held[seat] = true;
        p.conn = null;
        GameServer.toTable(t, command(POSTPONE, p.pid, 0), p);
        if (t.seats[1 - seat] == GameServer.bot) {
            holdEnds[seat] = GameServer.TIMER.schedule(new Runnable() {
                public void run() {
                    synchronized (GameServer.LOCK) {
                        holdEnds[seat] = null;
                        onTableOp(GameServer.bot, WIN_R); // the bot takes the win
                    }
                }
            }, HOLD_MS, TimeUnit.MILLISECONDS);
        }
        return true;
    }

    /** The player logged in again: the game as that player sees it, and the opponent told. */
    void rejoin(GameServer.Pl p) {
        int seat = t.seatOf(p);
        held[seat] = false;
        if (holdEnds[seat] != null) {
            holdEnds[seat].cancel(false);
            holdEnds[seat] = null;
        }
        sendProgress(p, seat);
        GameServer.toTable(t, command(R_STOP, p.pid, 0), p);
    }

    /**
     * The opponent's reconnection dialog: once its hold time has run out the app asks (R_TIMO) and may then choose;
     * waiting again starts another hold, waiting on a slow mover gives that one the full move time again.
     */
    void onService(GameServer.Pl p, int kind) {
        int seat = t.seatOf(p);
        if (seat != 0 && seat != 1) {
            return;
        }
        GameServer.Pl opponent = t.seats[1 - seat];
        if ((kind == S_R_TIMO || kind == S_R_WAIT) && held[1 - seat]) {
            GameServer.send(p, command(kind == S_R_TIMO ? R_ENABLE : R_WAIT, opponent.pid, 0));
        } else if (kind == S_PM_WAIT && handRunning && turn != seat) {
            turnAt = System.currentTimeMillis();
            GameServer.send(p, command(PM_WAIT, opponent.pid, 0));
        }
    }

    /** The dialog's choice while the opponent's seat is held: abort the game without a result, or take the win. */
    void onTableOp(GameServer.Pl p, int mode) {
        int seat = t.seatOf(p);
        if ((seat != 0 && seat != 1) || !held[1 - seat]) {
            return;
        }
        if (mode == ABORT_R) {
            toTable(action(p.pid, BREAK));
            stop();
        } else if (mode == WIN_R) {
            endGame(seat, LEAVE);
        }
    }

    private int pips(int seat) {
        int sum = 0;
        for (int bone : hands.get(seat)) {
            sum += bone / 10 + bone % 10;
        }
        return sum;
    }

    private boolean canDraw() {
        return t.gameType() != BLOCK && !boneyard.isEmpty();
    }

    private static boolean isDouble(int[] bone) {
        return bone[0] == bone[1];
    }

    private static int[] last(List<int[]> branch) {
        return branch.get(branch.size() - 1);
    }

    /** GameState.canPutBone: RIGHT opens with the first bone, TOP and BOTTOM around a double spinner with both sides played. */
    private boolean fits(int branch, int a, int b) {
        List<int[]> left = branches.get(0);
        if (left.isEmpty()) {
            return branch == 0;
        }
        boolean open = branch < 2 || left.size() > 1 && !branches.get(1).isEmpty() && (t.signs() & SPIN) != 0
                && isDouble(left.get(0));
        int end = branches.get(branch).isEmpty() ? left.get(0)[0] : last(branches.get(branch))[1];
        return open && (a == end || b == end);
    }

    private boolean hasMove(int seat) {
        for (int bone : hands.get(seat)) {
            for (int branch = 0; branch < 4; branch++) {
                if (fits(branch, bone / 10, bone % 10)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** With the forced double, the game's first bone is the mover's highest, as Hand.getMaxBone ranks them. */
    private boolean firstBoneAllowed(int seat, int bone) {
        if (!branches.get(0).isEmpty() || hand > 0 || (t.signs() & DBL1) == 0) {
            return true;
        }
        for (int other : hands.get(seat)) {
            if (rank(other) > rank(bone)) {
                return false;
            }
        }
        return true;
    }

    /** Doubles first, then the pip count, then the higher half. */
    private static int rank(int bone) {
        int low = bone / 10, high = bone % 10;
        return (low == high ? 1000 : 0) + (low + high) * 10 + high;
    }

    /** The first bone's first digit faces left. On a spinner table the first double at an end becomes bone 0. */
    private void place(int branch, int a, int b) {
        List<int[]> left = branches.get(0), right = branches.get(1);
        if (left.isEmpty()) {
            left.add(new int[] {b, a});
            return;
        }
        int end = branches.get(branch).isEmpty() ? left.get(0)[0] : last(branches.get(branch))[1];
        branches.get(branch).add(new int[] {end, a == end ? b : a});
        if ((t.signs() & SPIN) == 0 || isDouble(left.get(0))) {
            return;
        }
        List<int[]> line = new ArrayList<int[]>();
        if (isDouble(last(left))) {
            // GameState.rearrangeBones: the double alone on the left, the rest of the line from it to the right.
            for (int i = left.size() - 2; i >= 0; i--) {
                line.add(left.get(i));
            }
            line.addAll(right);
            branches.set(1, chain(line, last(left)[1]));
            branches.set(0, chain(Collections.singletonList(last(left)), last(left)[1]));
        } else if (!right.isEmpty() && isDouble(last(right))) {
            // The double at the right end starts the left line, which runs on through the old spinner.
            for (int i = right.size() - 1; i >= 0; i--) {
                line.add(right.get(i));
            }
            line.addAll(left);
            branches.set(0, chain(line, last(right)[1]));
            branches.set(1, new ArrayList<int[]>());
        }
    }

    /** The bones turned so that each one's inner half meets the outer half of the one before, starting at pips. */
    private static List<int[]> chain(List<int[]> bones, int pips) {
        List<int[]> chained = new ArrayList<int[]>();
        for (int[] bone : bones) {
            int outer = bone[0] == pips ? bone[1] : bone[0];
            chained.add(new int[] {pips, outer});
            pips = outer;
        }
        return chained;
    }

    /**
     * GameState.getBoardSum: the open end of each branch, twice for a double; while RIGHT is empty also the spinner's
     * other side (twice for a double); a lone first bone counts its pips once.
     */
    private int boardSum() {
        List<int[]> left = branches.get(0), right = branches.get(1);
        int[] spinner = left.get(0);
        if (left.size() == 1 && right.isEmpty()) {
            return spinner[0] + spinner[1];
        }
        int sum = right.isEmpty() ? (isDouble(spinner) ? 2 : 1) * spinner[0] : 0;
        for (List<int[]> branch : branches) {
            if (!branch.isEmpty()) {
                sum += (isDouble(last(branch)) ? 2 : 1) * last(branch)[1];
            }
        }
        return sum;
    }

    /** SP_GAME_PROGRESS for someone who starts watching a running game (GameState.loadGame), hands hidden. */
    void sendProgress(GameServer.Pl watcher) {
        if (running) {
            sendProgress(watcher, -1);
        }
    }

    /** The game seen from seat 0 or 1 with that hand shown and its phase, or (seat -1) from the South, hands hidden. */
    private void sendProgress(GameServer.Pl to, int seat) {
        int phase = !handRunning ? 4 : seat != turn ? 2 : hasMove(turn) ? 1 : canDraw() ? 0 : 2;
        StringBuilder moves = new StringBuilder().append(Math.max(seat, 0)).append(':').append(phase);
        for (int s = 0; s < 2; s++) {
            int n = hands.get(s).size();
            String bones = s == seat ? str(hands.get(s)) : "##".repeat(n);
            moves.append(':').append(score[s]).append(':').append(n == 0 ? " " : bones);
        }
        for (int i = 0; i < 4; i++) {
            moves.append(':').append(branches.get(i).isEmpty() ? " " : line(i));
        }
        moves.append(':').append(turn == 0 ? "South" : "North").append(':').append(hand).append(':')
                .append(increase[0]).append(':').append(increase[1]);
        GameServer.send(to, GameServer.pk(0x18).b(0).s(t.tid).b(0).b(0).utf(moves.toString()));
    }

    /** A branch's bones: the spinner as it was played (left half first), the others from their inner half. */
    private String line(int branch) {
        StringBuilder line = new StringBuilder();
        for (int[] bone : branches.get(branch)) {
            boolean spinner = branch == 0 && line.length() == 0;
            line.append(spinner ? bone[1] : bone[0]).append(spinner ? bone[0] : bone[1]);
        }
        return line.toString();
    }

    /** The game as mailed: the players with their scores, and the board's branches left, right, top, bottom. */
    String record() {
        StringBuilder record = new StringBuilder();
        for (int s = 0; s < 2; s++) {
            record.append(s == 0 ? "South " : ", North ").append(t.seats[s] == null ? "-" : t.seats[s].name)
                    .append(' ').append(score[s]);
        }
        record.append(", board");
        for (int i = 0; i < 4; i++) {
            record.append(' ').append(branches.get(i).isEmpty() ? "-" : line(i));
        }
        return record.toString();
    }

    private int botSeat() {
        int seat = t.seatOf(GameServer.bot);
        return seat == 0 || seat == 1 ? seat : -1;
    }

    private void scheduleBot() {
        if (botSeat() < 0 || botPending) {
            return;
        }
        botPending = true;
        GameServer.TIMER.schedule(new Runnable() {
            public void run() {
                synchronized (GameServer.LOCK) {
                    botPending = false;
                    botStep();
                }
            }
        }, BOT_DELAY_MS, TimeUnit.MILLISECONDS);
    }

    /** The bot accepts offers, presses START after its opponent, CONTINUEs, and plays the first bone that fits. */
    private void botStep() {
        int seat = botSeat();
        if (seat < 0 || t.seats[1 - seat] == null) {
            return;
        }
        GameServer.Pl bot = t.seats[seat];
        String side = seat == 0 ? "S" : "N";
        if (offerSeat == 1 - seat) {
            onPlay(bot, offer + 1);
        } else if (!running && started[1 - seat] && !started[seat]) {
            onPlay(bot, P_START);
        } else if (running && !handRunning && !continued[seat]) {
            onPlay(bot, P_CONTINUE);
        } else if (handRunning && turn == seat && branches.get(0).isEmpty()) {
            int first = hands.get(seat).get(0);
            for (int bone : hands.get(seat)) {
                if (hand == 0 && (t.signs() & DBL1) != 0 && rank(bone) > rank(first)) {
                    first = bone; // the forced double
                }
            }
            onMove(bot, 0, side + "L" + str(first));
        } else if (handRunning && turn == seat) {
            for (int bone : hands.get(seat)) {
                for (int branch = 0; branch < 4; branch++) {
                    if (fits(branch, bone / 10, bone % 10)) {
                        onMove(bot, 0, side + BRANCHES.charAt(branch) + str(bone));
                        return;
                    }
                }
            }
            if (canDraw()) {
                draw(seat, 0);
                scheduleBot();
            }
        }
    }
}
