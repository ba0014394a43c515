/*
 * Holds the client-side state of one table: up to twelve seats, the table options, the owner id,
 * the chat lines and a game state that is created on first use. Seats 0 and 1 are the two game
 * seats (white and black); higher seats hold everyone else. The package-private setters change
 * that state, tell the game state when a game seat changes, and then notify every registered
 * listener. As a chat data source, it reports its own seated players only once both game seats are
 * filled, and otherwise defers to the shared client's global player list.
 */
package com.syvavex.base.model;

import com.syvavex.base.game.AbstractGameFactory;
import com.syvavex.base.game.model.BaseGameState;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public abstract class BaseTable implements ChatDataSource {

    /**
     * Game seats are indexes 0 up to this value; isAllPlaying and the game-state notifications
     * only look at these.
     */
    public static final int GAME_PLAYERS = 2;
    public static final int MAX_PLAYERS = 12;
    protected int tid;
    protected TableOptions opt;
    /**
     * A null entry is an empty seat. Index 0 is white and index 1 is black.
     */
    protected Player[] players = new Player[MAX_PLAYERS];
    protected int ownerId;
    private List<ChatLine> chatLines = new LinkedList<ChatLine>();
    /**
     * Bumped on every chat line added and on every reset, so readers can tell when to reload the
     * messages.
     */
    private int messagesVersion;
    protected int playersListVersion;
    /**
     * Formatted ticket text for the current options; setOpt clears it.
     */
    private String cachedTicketString;
    private BaseGameState gameState;
    private List<OnTableChangedListener> listeners = new LinkedList<OnTableChangedListener>();

    public BaseTable(int tid, TableOptions opt) {
        this.tid = tid;
        this.opt = opt;
    }

    public int getTid() {
        return tid;
    }

    public String getTableNumber() {
        return Integer.toString(tid + 1);
    }

    public Player getWhitePlayer() {
        return players[0];
    }

    public Player getBlackPlayer() {
        return players[1];
    }

    /**
     * Only the upper bound is checked; a negative seat fails with the array's own index exception.
     */
    public Player getPlayer(int seat) {
        if (seat >= MAX_PLAYERS)
            throw new IndexOutOfBoundsException("Only " + MAX_PLAYERS + " available per table. Accessed index: " + seat);
        return players[seat];
    }

    void setPlayer(int seat, Player player) {
        if (seat >= MAX_PLAYERS)
            throw new IndexOutOfBoundsException("Only " + MAX_PLAYERS + " available per table. Accessed index: " + seat);

        // The previous occupant is kept so the game state can be told who left.
        Player oldPlayer = players[seat];
        players[seat] = player;
        playersListVersion++;
        // The game state is only told about changes to the two game seats, and only if it already
        // exists; this call never creates it.
        if (gameState != null && seat < GAME_PLAYERS) {
            if (player == null) {
                gameState.onPlayerLeft(oldPlayer);
            }
            else {
                gameState.onPlayerJoined(player);
            }
        }
        for (OnTableChangedListener listener : listeners)
            listener.onPlayersChanged();
    }

    /**
     * Writes seats 0 and 1 directly, without the version bump or the game-state calls that
     * setPlayer makes; only the swap callback fires.
     */
    void swapPlayers(Player oldWhite, Player oldBlack) {
        players[0] = oldWhite;
        players[1] = oldBlack;
        for (OnTableChangedListener listener : listeners)
            listener.onPlayersSwap();
    }

    boolean hasPlayers() {
        for (int i = 0; i < MAX_PLAYERS; i++)
            if (players[i] != null)
                return true;
        return false;
    }

    public String getWhitePlayerName() {
        return players[0] != null ? players[0].getMoneyUsername() : "";
    }

    public String getWhitePlayerRating() {
        return players[0] != null ? Integer.toString(players[0].getRating()) : "";
    }

    public String getBlackPlayerName() {
        return players[1] != null ? players[1].getMoneyUsername() : "";
    }

    public String getBlackPlayerRating() {
        return players[1] != null ? Integer.toString(players[1].getRating()) : "";
    }

    /**
     * Values below base become a half, and the rest use integer division. With base 2, cost 1
     * gives "1/2" (or "0.5" when isDec is set), and cost 7 gives "3".
     */
    protected static String convertInt(int val, int base, boolean isDec) {
        if (val < base)
            return isDec ? "0.5" : "1/2";
        else
            return Integer.toString(val / base);
    }

    public String getTicketString() {
        String ticketString;

        // A zero cost yields an empty string and caches nothing.
        if (this.opt.cost == 0) {
            ticketString = "";
        }
        else {
            if (this.cachedTicketString == null) {
                this.cachedTicketString = convertInt(this.opt.cost, 2, false);
            }
            ticketString = this.cachedTicketString;
        }
        return ticketString;
    }

    public boolean isLadderGame() {
        return opt.ladder;
    }

    public String getLadderString() {
        return opt.ladder ? "L" : "";
    }

    public TableOptions getOpt() {
        return opt;
    }

    void setOpt(TableOptions value) {
        opt = value;
        cachedTicketString = null;
        for (OnTableChangedListener listener : listeners)
            listener.onOptionsChanged();
    }

    public int getOwner() {
        return ownerId;
    }

    void setOwner(int value) {
        ownerId = value;
    }

    public boolean isAllPlaying() {
        for (int i = 0; i < GAME_PLAYERS; i++)
            if (players[i] == null)
                return false;
        return true;
    }

    void chatLineRecieved(ChatLine message) {
        chatLines.add(message);
        messagesVersion++;
    }

    public abstract String getMatchString();

    public abstract String getMatchStringLong();

    @Override
    public int getPlayersListVersion() {
        // Follows the same choice as getPlayersList, so the version and the list always come from
        // the same source.
        if (isAllPlaying())
            return playersListVersion;
        else
            return TCPClient.getSharedClient().getDataProvider().getPlayersListVersion();
    }

    @Override
    public List<Player> getPlayersList() {
        if (isAllPlaying()) {
            // Includes every occupied seat, watchers as well as the game seats, in seat order.
            LinkedList<Player> allPlayers = new LinkedList<Player>();
            for (Player p : players)
                if (p != null)
                    allPlayers.add(p);
            return allPlayers;
        }
        else {
            return TCPClient.getSharedClient().getDataProvider().getPlayersList();
        }
    }

    @Override
    public int getMessagesListVersion() {
        return messagesVersion;
    }

    @Override
    public List<ChatLine> getMessages() {
        // Returns a copy, so callers can neither change nor disturb iteration of the internal
        // list.
        return new ArrayList<ChatLine>(chatLines);
    }

    @Override
    public String getChatTitle() {
        return String.format("Table %d", tid + 1);
    }

    @Override
    public int getChatTableId() {
        return tid;
    }

    public boolean canWatch(Player player) {
        // A null player is refused. Admins may always watch; anyone else may watch only when the
        // cost is zero or less and watchers are allowed.
        if (player != null) {
            if (player.isAdmin())
                return true;
            if (opt.cost <= 0 && !opt.noWatchers)
                return true;
        }
        return false;
    }

    public boolean canJoin(Player player) {
        if (player != null && !isAllPlaying()) {
            if (opt.cost == 0)
                return true;
            // Integer division halves the cost before the comparison. For example, cost 5 needs an
            // account of at least 2.
            if (player.isMoneyPlayer() && player.getAccount() >= opt.cost / 2)
                return true;
        }
        return false;
    }

    public BaseGameState getGameState() {
        // Created on first use through the factory singleton. Until then, setPlayer has no game
        // state to notify.
        if (gameState == null)
            gameState = AbstractGameFactory.getInstance().createGameState(this);
        return gameState;
    }

    public void resetGameState() {
        // Dropping the game state makes the next getGameState build a fresh one. The version bump
        // lets chat views notice the cleared lines.
        gameState = null;
        chatLines.clear();
        messagesVersion++;
    }

    public void addOnTableChangedListener(OnTableChangedListener listener) {
        // Adding the same listener twice has no effect.
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    public void removeOnTableChangedListener(OnTableChangedListener listener) {
        listeners.remove(listener);
    }

    public interface OnTableChangedListener {
        void onPlayersSwap();

        void onPlayersChanged();

        void onOptionsChanged();
    }
}
