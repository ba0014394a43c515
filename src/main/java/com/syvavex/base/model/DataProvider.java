/*
 * Keeps the client's in-memory model of the lobby, updated by the package-private got…, join… and
 * leave… methods as server events arrive. The model holds players by pid, tables by tid, lobby
 * chat lines and the incoming invitations. Each change bumps a players, messages or tables version
 * counter so list screens can tell by comparing numbers that a copy they took is stale. Table and
 * game events are accepted only for myTable, the table the current player sits at, and then handed
 * to that table's game state. Public methods such as joinTable, acceptInvite and leaveTable check
 * the request locally and send it through the shared TCPClient, showing a progress view that hides
 * again when the join arrives. Many handlers dereference me, so setIAm and the joinPlayer call for
 * the same pid have to come before other events.
 */
package com.syvavex.base.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.preference.PreferenceManager;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.BaseApplication;
import com.syvavex.base.Messenger;
import com.syvavex.base.R;
import com.syvavex.base.SoundEngine;
import com.syvavex.base.TabBarActivity;
import com.syvavex.base.authorization.TermsActivity;
import com.syvavex.base.game.model.BaseGameState;
import com.syvavex.base.game.model.NotificationService;
import com.syvavex.base.httpserver.HTTPClient;
import com.syvavex.base.mainhall.MainHallActivity;
import com.syvavex.base.support.WebViewActivity;
import com.ijsbrandslob.appirater.Appirater;
import com.sebbia.utils.Log;
import com.sebbia.utils.MessageBox;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Serves as the lobby chat source and the table list source. Instances can only be made inside
 * this package because the constructor is package-private.
 */
public class DataProvider implements ChatDataSource, TableListDataSource {

    /**
     * Sentinel targets for showMessage's tid argument: IN_ALL posts to the lobby only, IN_BOTH to
     * the current table and the lobby, and IN_TBL to the current table only. They are negative so
     * they never clash with real table ids, which the handlers reject when below zero.
     */
    private static final int IN_ALL = -4, IN_BOTH = -3, IN_TBL = -2;

    /**
     * my player pid
     */
    private int myPid;
    /**
     * my player
     */
    private Player me;
    private boolean bTickAllow;
    private int rcLeft;
    private int rcTimeLeft;
    /**
     * game identificator
     */
    private long trid;
    /**
     * game decoder
     */
    private Decoder decoder = new Decoder();

    /**
     * Keyed by pid. A second join with the same pid replaces the earlier Player object.
     */
    private Map<Integer, Player> players = new HashMap<Integer, Player>();
    /**
     * Grows with each lobby line. Only resetState empties it.
     */
    private List<ChatLine> lobbyChatLines = new LinkedList<ChatLine>();
    /**
     * Keyed by tid. Entries are created by joinTable(int, TableOptions) and removed when the last
     * occupant leaves through tablePlayerLeft or leaveTable.
     */
    private Map<Integer, BaseTable> tables = new HashMap<Integer, BaseTable>();
    /**
     * Incremented on every players-map or avatar/away change. Readers compare it with the value
     * they saw last to decide whether to call getPlayersList again.
     */
    private int playersListVersion;
    private int messagesListVersion;
    private int tablesListVersion;
    /**
     * lastActivity and lastPlayer describe only the most recent join or leave. Each new event
     * overwrites them.
     */
    private PlayerListActivity lastActivity = PlayerListActivity.UNKNOWN;
    private Player lastPlayer;
    /**
     * Tables with a pending invitation, without duplicates because addInvite checks contains
     * first. Listeners always receive a snapshot rather than this list.
     */
    private List<BaseTable> activeIncomingInvitations = new LinkedList<BaseTable>();
    private List<CountryListener> countryListeners = new ArrayList<CountryListener>();
    private List<LagListener> lagListeners = new ArrayList<LagListener>();

    private List<OnCurrentPlayerChangeListener> currentPlayerListener = new ArrayList<OnCurrentPlayerChangeListener>();
    private List<OnInvitationsListChangeListener> invintationListeners = new LinkedList<OnInvitationsListChangeListener>();

    /**
     * When true, gotInvite answers every non-decline invitation with DECLINE, and nothing is added
     * to the invitation list.
     */
    private boolean doNotDisturb;

    /**
     * if i'm on table my table object
     */
    private BaseTable myTable;

    /**
     * Package-private so that only code in the model package creates the provider.
     */
    DataProvider() {
    }

    /**
     * Resolves a string resource through the application context, so it works without an Activity.
     */
    private String getString(int resourceId) {
        return BaseApplication.getInstance().getString(resourceId);
    }

    /**
     * Returns the model to its state before login. Listener registrations are kept, so screens
     * stay subscribed across a reconnect.
     */
    void resetState() {
        myPid = 0;
        me = null;
        // The old table's game state is reset before the reference is dropped, so it does not
        // carry a finished game into the next session.
        if (myTable != null) {
            myTable.resetGameState();
            myTable = null;
        }
        bTickAllow = false;
        rcLeft = 0;
        rcTimeLeft = 0;
        trid = 0;
        players.clear();
        lobbyChatLines.clear();
        tables.clear();
        playersListVersion = 0;
        messagesListVersion = 0;
        tablesListVersion = 0;
        lastActivity = PlayerListActivity.UNKNOWN;
        lastPlayer = null;
        doNotDisturb = false;
        // clearInvites notifies invitation listeners only if there was something to clear.
        clearInvites();
    }

    /**
     * Stores the own pid. joinPlayer recognises the current player only by comparing with myPid,
     * so this must run before that player's join event or me stays null.
     */
    void setIAm(int pid, int rcLeft) {
        myPid = pid;
        this.rcLeft = rcLeft;
        SoundEngine.getInstance().playSound(SoundEngine.Sound.FANFARE,
                SoundEngine.Category.GLOBAL);
    }

    /**
     * When new player joins the server
     *
     * @param newPlayer joined player
     */
    void joinPlayer(Player newPlayer) {
        // A null player is ignored and leaves the version and the last activity unchanged.
        if (newPlayer != null) {
            if (newPlayer.getPid() == myPid) {
                me = newPlayer;

                // Listeners run before the player is put in the map. Inside the callback
                // getCurrentPlayer already returns the new object, but getPlayer(myPid) still
                // returns the previous entry or null.
                for (OnCurrentPlayerChangeListener listener : currentPlayerListener) {
                    listener.onCurrentPlayerChange();
                }
            }
            // me and the map entry are the same object, which the == comparisons with me in the
            // table handlers rely on.
            players.put(newPlayer.getPid(), newPlayer);
            playersListVersion++;
            lastActivity = PlayerListActivity.PLAYER_JOINED;
            lastPlayer = newPlayer;
        }
    }

    /**
     * An unknown pid does nothing. Seats and myTable are not touched here: table membership
     * changes arrive through tablePlayerLeft.
     */
    void leavePlayer(int pid, int reason) {
        Player leftPlayer = players.get(pid);
        if (leftPlayer != null) {
            players.remove(pid);
            playersListVersion++;
            lastActivity = PlayerListActivity.PLAYER_LEFT;
            lastPlayer = leftPlayer;
        }
    }

    /**
     * Creates the table on first sight or replaces its options. The tables version is bumped in
     * both cases.
     */
    void joinTable(int tid, TableOptions opts) {
        BaseTable table = tables.get(tid);
        if (table==null){
            table = AbstractModelFactory.getInstance().createTable(tid, opts);
            tables.put(tid, table);
        }else{
            table.setOpt(opts);
        }
        // The warning is shown only when the current player is seated as a player at this table
        // and all playing seats are taken, that is, when changed options affect a running game.
        if  (me != null 
        	 && table != null
        	 && me.isMyTable(table) 
          	 && table.isAllPlaying() 
          	 && me.isPlaying(table)) {
            Messenger.MessageBuilder builder = new Messenger.MessageBuilder();
            builder.setTitle(getString(R.string.MB_WARNING));
            builder.setMessage(getString(R.string.TABLE_OPTIONS_CHANGED));
            Messenger.getInstance().postMessage(builder.create(), false);
        }
        tablesListVersion++;
    }

    /**
     * Each failed check (negative ids, unknown table, unknown player) only logs. The owner changes
     * only when all of them pass.
     */
    void tableOwnerChanged(int tid, int pid) {
        if (tid < 0 || pid < 0) {
            Log.w("Error on tableOwnerChanged: invalid params: " + tid + ", " + pid);
        }
        else {
            BaseTable table = tables.get(tid);
            if (table == null) {
                Log.w("Error on tableOwnerChanged: table doesn't exist: " + tid + ", " + pid);
            }
            else {
                Player owner = players.get(pid);
                if (owner == null) {
                    Log.w("Error on tableOwnerChanged: player doesn't exist: " + tid + ", " + pid);
                }
                else {
                    table.setOwner(pid);
                    tablesListVersion++;
                }
            }
        }
    }

    /**
     * Seats a known player at a known table. Seats below GAME_PLAYERS are playing seats and seats
     * from there up to MAX_PLAYERS are watcher seats.
     */
    @SuppressLint("DefaultLocale")
    void tablePlayerJoined(int tid, int pid, int seat) {
        if (tid < 0 || pid < 0) {
            Log.w("Error on tablePlayerJoined: invalid params: " + tid + ", " + pid);
        }
        else {
            BaseTable table = tables.get(tid);
            if (table == null) {
                Log.w("Error on tablePlayerJoined: table doesn't exist: " + tid + ", " + pid);
            }
            else {
                Player player = players.get(pid);
                if (player == null) {
                    Log.w("Error on tablePlayerJoined: player doesn't exist: " + tid + ", " + pid);
                }
                else {
                	boolean was_watch = false;
                	boolean was_reconnect = false;
                	// Finds the player's previous seat, if any. A previous playing seat means a
                	// reconnect and is overwritten in place. A previous watcher seat is cleared
                	// first, so a watcher who takes a playing seat is not listed twice.
                	for (int i=0; i<BaseTable.MAX_PLAYERS; i++){
                		Player p = table.getPlayer(i);
                		if (p!=null && p == player){
                			if (i < BaseTable.GAME_PLAYERS){
                				was_reconnect = true;
                			}else{
                				table.setPlayer(i, null);
                				was_watch = true;
                			}
                			break;
                		}
                	}
                    // Only the player's table link is updated here. The seat itself is set on the
                    // next line.
                    if (!player.isMyTable(table)){
                    	player.setTable(table);
                    }
                    table.setPlayer(seat, player);
                    // Once the last playing seat fills, any invitation to this table is withdrawn,
                    // because it can no longer be accepted.
                    if (seat >= 0 && seat < BaseTable.GAME_PLAYERS && table.isAllPlaying()) {
                        // i don't want to see the table if everyone is already playing
                        removeInvite(table);
                    }

                    // The identity check works because me is the same object stored in players by
                    // joinPlayer.
                    if (player == me) {
                        myTable = table;
                        showMessage(String.format("%s <%s>.",
                                BaseApplication.getInstance().getString(
                                        R.string.TABLE_JOINED), table
                                        .getTableNumber()), table.getTid(), 0);
                        // A fresh join opens the game tab and tells the game state. A watcher
                        // moving to a playing seat, or a reconnect, already has the tab, so that
                        // step is skipped. For example, a player moving from a watcher seat to
                        // seat 0 sets was_watch, and the tab stays as it is.
                        if (!(was_watch || was_reconnect)){
                            TabBarActivity.setTabVisible(TabBarActivity.Tab.GAME, true);
                            TabBarActivity.switchToTab(TabBarActivity.Tab.GAME);
                            myTable.getGameState().onPlayerJoined(me);
                        }
                        // Hides the progress view shown by onJoinStarted. This runs for every own
                        // join, including reconnects.
                        onJoinFinished();
                    }


                    // The bell sounds only for an opponent arriving at the table where the current
                    // player holds a seat.
                    if (me != null && me.isMyTable(table) && me.isPlaying(table)) {
                        if (player != me) {
                        	// if joined not me but opponent
                            SoundEngine.getInstance().playSound(
                                    SoundEngine.Sound.BELL,
                                    SoundEngine.Category.JOIN_TABLE);
                        }
                    }
                    
                    tablesListVersion++;
                }
            }
        }
    }

    /**
     * Removes a player from a table's seat and drops the table from the model once it has no
     * occupants.
     */
    @SuppressLint("DefaultLocale")
    void tablePlayerLeft(int tid, int pid, int seat) {
        if (tid < 0 || pid < 0) {
            Log.w("Error on tablePlayerLeft: invalid params: " + tid + ", " + pid);
        }
        else {
            BaseTable table = tables.get(tid);
            if (table == null) {
                Log.w("Error on tablePlayerLeft: table doesn't exist: " + tid + ", " + pid);
            }
            else {
                Player player = players.get(pid);
                if (player == null) {
                    Log.w("Error on tablePlayerLeft: player doesn't exist: " + tid + ", " + pid);
                }
                else {
                    Player leftPlayer;
                    // A seat outside 0..MAX_PLAYERS-1 means no usable seat was given, so the
                    // player's own recorded seat is used. Otherwise the occupant of the given seat
                    // is the one treated as leaving.
                    int leftSeat = seat;
                    if (seat < 0 || seat >= BaseTable.MAX_PLAYERS){
                    	leftPlayer = player;
                    	leftSeat = leftPlayer.getSeat(table);
                    }else{
                    	leftPlayer = table.getPlayer(seat);
                    }
                    
                    // Only logs if that seat was already empty.
                    if (leftPlayer == null) {
                        Log.w("Error on tablePlayerLeft: cannot find the player who left the table: "
                                        + tid + ", " + pid);
                    }
                    else {
                        // The current player leaving their own table clears the whole local game
                        // context: notification service, game tab, seat, table entry and game
                        // state.
                        if (leftPlayer == me && me.isMyTable(table)) {
                        	if (myTable != null){
 	                            Intent intent = new Intent(BaseApplication
	                                .getInstance(),	NotificationService.class);
	                        	BaseApplication.getInstance().stopService(intent);
	                        	showMessage(String.format("%s <%s>.",
		                            BaseApplication.getInstance().getString(
		                                    R.string.TABLE_YOU_LEFT), myTable
		                                    .getTableNumber()), IN_ALL, 0);
    					    TabBarActivity.setTabVisible(TabBarActivity.Tab.GAME, false);
	                        TabBarActivity.switchToTab(TabBarActivity.Tab.MAIN_HALL);
	                        // The seat is read before setTable(null), because getSeat may depend
	                        // on the player's table link.
	                        int remove_seat = me.getSeat(myTable); 
	                        me.setTable(null);
	                        if (remove_seat>=0 && remove_seat<BaseTable.MAX_PLAYERS){
	    	                    myTable.setPlayer(remove_seat, null);
	                        }
	                        // The invitation is withdrawn before the table is removed, so
	                        // listeners never see an invitation to a table that is no longer in
	                        // the map.
	                        if (!myTable.hasPlayers()) {
	                            removeInvite(myTable);
	                            //table empty - remove it from model
	                            tables.remove(myTable.getTid());
	                        }
	                        myTable.resetGameState();
	                        myTable = null;
	                        tablesListVersion++;
	                    }
                        }
                        else {
	                        // When another occupant leaves the current player's table, a chat line
	                        // names them as player or watcher. Which word is used depends on
	                        // whether their seat is below GAME_PLAYERS.
	                        if (leftPlayer != me && me.isMyTable(table)) {
	                            //if i'm on this table
	                            String watcherStr = BaseApplication
	                                    .getInstance().getString(
	                                            R.string.MB_WATCHER);
	                            String playerStr = BaseApplication.getInstance()
	                                    .getString(R.string.MB_PLAYER);
	                            String leftStr = BaseApplication.getInstance()
	                                    .getString(R.string.MB_LEFTBOARD);
	                            String whoStr = (leftSeat >= 0 && leftSeat < BaseTable.GAME_PLAYERS) ? playerStr
	                                    : watcherStr;
	                            StringBuilder sb = new StringBuilder();
	                            sb.append("> ");
	                            sb.append(leftPlayer.getName());
	                            sb.append(" (");
	                            sb.append(whoStr);
	                            sb.append(") ");
	                            sb.append(leftStr);
	                            showMessage(sb.toString(),
	                                    table.getTid(), 0);
	                        }
	
	                        // Clearing happens for every leave in this branch, whether or not the
	                        // current player was watching the table.
	                        leftPlayer.setTable(null);
	                        if (leftSeat>=0 && leftSeat<BaseTable.MAX_PLAYERS){
	                        	table.setPlayer(leftSeat, null);
	                        }
	                        if (!table.hasPlayers()) {
	                            removeInvite(table);
	                            //table empty - remove it from model
	                            tables.remove(tid);
	                        }
	                        tablesListVersion++;
                        }
                    }
                }
            }
        }
    }

    /**
     * Appends to the lobby chat and bumps the version so ChatDataSource readers refresh.
     */
    private void chatLineRecieved(ChatLine cl) {
        lobbyChatLines.add(cl);
        messagesListVersion++;
    }

    /**
     * System line with no sender. Pids -1 and a null sender name mark it as not coming from a
     * player.
     */
    public void showMessage(String text, int tid, int color) {
        showMessage(-1, -1, null, 0, text, tid, color);
    }

    /**
     * Line with a sender name and name colour p, but no sender or receiver pid.
     */
    public void showMessage(String from, int p, String text, int tid, int color) {
        showMessage(-1, -1, from, p, text, tid, color);
    }

    /**
     * Builds one ChatLine and routes it by tid. The same object may be added to both the table and
     * the lobby list.
     */
    public void showMessage(int senderPid, int receiverPid, String from, int p,
                            String text, int tid, int color) {
        ChatLine cl = new ChatLine(senderPid, receiverPid, from, p, text, color);
        switch (tid) {
            case IN_ALL:
                // in all channels
                chatLineRecieved(cl);
                break;
            // If the current player has no table, the line still reaches the lobby.
            case IN_BOTH:
                // in table channel + main hall
                if (me.getTable() != null) {
                    me.getTable().chatLineRecieved(cl);
                }
                chatLineRecieved(cl);
                break;
            // With no current table the line is dropped.
            case IN_TBL:
                // in current table channel
                if (me.getTable() != null) {
                    me.getTable().chatLineRecieved(cl);
                }
                break;
            // A real table id. Lines for a table not in the model are dropped silently.
            default:
                // in table(specified tid) channel
                BaseTable table = tables.get(tid);
                // The disallowChatMessagesPref preference is read on each call, so a change
                // applies at once.
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(BaseApplication.getInstance());
                Boolean disallowChatMessages =  sharedPref.getBoolean("disallowChatMessagesPref", false);
                // A seated player with the preference on receives no lines routed to a specific
                // tid, including system notices such as the join message. Watchers always receive
                // them.
                if (table != null && (me.isNotPlayer() || !disallowChatMessages)) {
                    table.chatLineRecieved(cl);
                }
                break;
        }
    }

    /**
     * Integer.decode accepts decimal, 0x/# hexadecimal and leading-zero octal. The OR forces a
     * full alpha byte: "0x00FF00" becomes 0xFF00FF00. Malformed text throws NumberFormatException.
     */
    private static int parseColor(String colorString) {
        return 0xff000000 | Integer.decode(colorString);
    }


    /**
     * Turns a server chat packet into chat lines. color is the text colour. The name colour is
     * blue for money players and black otherwise.
     */
    @SuppressLint("DefaultLocale")
    void gotChatMessage(byte messageType, int from_pid, int to_pid, int tid, String text,
                        String colorStr) {
        // Parsed before the type switch, so a bad colour string aborts the packet for every
        // message type.
        int color = parseColor(colorStr);
        switch (MessageType.fromByte(messageType)) {
            case ALL:
                // p is declared in this case but is visible in the later cases, because all cases
                // share one switch block. INDIV and TABLE reassign it before use.
                Player p = players.get(from_pid);
                if (p != null && !p.isMuted()) {
                    String spec = BaseApplication.getInstance().getString(R.string.chat_target_all);
                    String chat_msg = String.format("%s%s: %s", "> ", spec, text);
                    int col = p.isMoneyPlayer() ? Color.BLUE : Color.BLACK;
                    showMessage(p.getName(), col, chat_msg, IN_ALL, color);
                }
                break;
            case INDIV:
                // to_pid is only known for echoes of my own messages; -1 means one sent to me.
                if (from_pid == myPid || to_pid == myPid || to_pid == -1) {
                    // Receiver pid is always set to my pid here, and IN_BOTH puts the private line
                    // in both the table chat and the lobby.
                    p = players.get(from_pid);
                    if (p != null && !p.isMuted()) {
                        String chat_msg = String.format(": %s", text);
                        int col = p.isMoneyPlayer() ? Color.BLUE : Color.BLACK;
                        showMessage(p.getPid(), me.getPid(), p.getName(), col, chat_msg, IN_BOTH, color);
                    }
                }
                break;
            case TABLE:
                p = players.get(from_pid);
                if (p != null && !p.isMuted()) {
                    String chat_msg = String.format("%s %s", "> ", text);
                    int col = p.isMoneyPlayer() ? Color.BLUE : Color.BLACK;
                    // tid goes straight through, so the line appears only if that table is in the
                    // model.
                    showMessage(p.getName(), col, chat_msg, tid, color);
                }
                break;
            case YOU:
            	// The echo of my own line goes to the table it was said at. Otherwise it goes to
            	// IN_BOTH when it had an addressee (to_pid not -1), or to the lobby when it was
            	// public.
            	int target;
            	if (tid>=0){
            		target = tid; 
            	}else if (to_pid != -1){
            		target = IN_BOTH;
            	}else{
            		target = IN_ALL;
            	}
				showMessage(from_pid, to_pid, me.getName(), me.isMoneyPlayer() ? Color.BLUE : Color.BLACK,
						String.format(": %s", text), target, color);
                break;
            case INFO:
                // Info text goes to the current table only and is lost when the current player has
                // no table.
                showMessage(text, IN_TBL, color);
                break;
            // Command echoes are handled elsewhere through gotCommand and are not shown.
            case COMMAND:
                break;
            case GOD:
                // Only greeting and reconnection notices are shown. Any other broadcast of this
                // type is discarded.
                if (text.startsWith("Hi ") || text.startsWith("Reconnection ")) {
                    String cutAllTextAfter = "TIP OF THE DAY:";
                    int pos = text.indexOf(cutAllTextAfter);
                    // Everything from the marker on is cut, together with the character before it.
                    // For example, "Hi Bob TIP OF THE DAY: x" becomes "> Hi Bob". pos is at least
                    // 3 here because the text starts with "Hi ", so pos - 1 cannot go negative.
                    showMessage("> " + (pos != -1 ? text.substring(0, pos - 1)
                            : text), IN_BOTH, color);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Replaces the player's statistics. No version is bumped, so list screens are not told.
     */
    void updatePlayerStat(int pid, Player.Stat stat) {
        if (pid < 0) {
            Log.e("Cannot update stat: invalid player " + pid);
            return;
        }

        Player player = players.get(pid);
        if (player == null) {
            Log.e("Cannot update stat: player does not exist " + pid);
            return;
        }

        player.setStatistics(stat);
    }

    /**
     * Decodes avatar bytes into a Bitmap for one size slot and bumps the players version.
     */
    void updatePlayerAvatar(int pid, int avatarSizeInt, byte[] avatarData) {
        Player player = players.get(pid);
        if (player == null) {
            Log.w("Cannot update avatar: cannot find player " + pid);
            return;
        }

        Bitmap bmp;
        try {
            // decodeByteArray returns null for undecodable data. The setDensity call then throws,
            // so the catch covers that case as well as null data.
            bmp = BitmapFactory.decodeByteArray(avatarData, 0,
                    avatarData.length);
            // 160 is the platform's baseline medium density, so the bitmap is scaled relative to
            // that when drawn.
            bmp.setDensity(160);
        } catch (Exception e) {
            if (Log.LOG_ENABLED) {
                Log.w("Cannot update avatar: cannot decode avatar for player " + pid);
                e.printStackTrace();
            }
            return;
        }

        player.setAvatar(
                Player.AvatarSize.fromInt(avatarSizeInt), bmp);
        playersListVersion++;
    }

    /**
     * Handles presence packets for known players. An unknown pid is ignored.
     */
    void gotAliveMode(int pid, byte aliveNum) {
        Player player = players.get(pid);
        if (player != null) {
        	AliveMode mode = AliveMode.fromByte(aliveNum);
    		switch (mode){
    		case NORMAL:
	        	// Only my own NORMAL packet is answered, by sending the same value back through
	        	// the shared client.
	        	if (pid == myPid){
	            	TCPClient.getSharedClient().sendAlive(aliveNum);	
	        	}
	        	break;
	        case WAKEUP:
	        case SLEEP:
	            // SLEEP marks the player away and WAKEUP clears it. Both bump the players version.
	            player.setAway(mode == AliveMode.SLEEP);
	            playersListVersion++;
        		break;
    		case BOT:
    			// No branch here sets the bot flag back to false.
    			player.setBot(true);
    			break;
    		}
        }
    }

    /**
     * Adds or answers an invitation to a table that is in the model.
     */
    void gotInvite(int tid, InviteType inviteType) {
        if (tid < 0) {
            Log.w("Error on gotInvite: invalid params: " + tid);
            return;
        }

        BaseTable table = tables.get(tid);
        if (table == null) {
            Log.w("Error on gotInvite: table doesn't exist: " + tid);
            return;
        }

        // With do-not-disturb on, the reply goes to the table owner at once and nothing is stored.
        // Incoming declines still pass, so the current player still learns that their own
        // invitation was refused.
        if (doNotDisturb && inviteType != InviteType.DECLINE) {
            // if we configure disallow invitation, just
            // return decline to server
            TCPClient.getSharedClient().sendInvite(table.getOwner(), tid, InviteType.DECLINE);
            return;
        }

        switch (inviteType) {
            case ALL: {
                // if i'm already playing - i don't need
                // invitation
                if (!table.isAllPlaying() && (!me.isMyTable(table) && me.isNotPlayer())) {
                    // Reached only when the table has a free playing seat and the current player
                    // is neither on it nor seated as a player elsewhere. addInvite ignores
                    // repeats, but the sound below still plays for each one.
                    addInvite(table);
                    // The lobby announcement also needs a known, non-ignored owner. Without one,
                    // the invitation is still stored.
                    if (inviteType == InviteType.ALL && table.getOwner() > -1){
                       Player p = players.get(table.getOwner());
                       if (p != null && !p.isIgnored()) {
			                String opponentName = getString(R.string.chat_target_all);
			                String infoMessage = getString(R.string.chat_you_are_invited);
							String posted = String.format(">>%s: %s <%s>.", opponentName, infoMessage,
								table.getTableNumber());
							int col = p.isMoneyPlayer() ? Color.BLUE : Color.BLACK;
							showMessage(p.getName(), col, posted, IN_ALL, 0);
	                   }
			        }
                    SoundEngine.getInstance().playSound(SoundEngine.Sound.INFO, SoundEngine.Category.INVITATION);
                }
            }
            break;
            case IND:
                // an individual invitation is accepted even if i'm already on a table
                if (!table.isAllPlaying()) {
                    // Unlike ALL and SIMILAR, an individual invitation does not check where the
                    // current player already sits.
                    addInvite(table);
                    SoundEngine.getInstance().playSound(SoundEngine.Sound.INFO, SoundEngine.Category.INVITATION);
                }
                break;
            // Shown in the table's own channel, so it appears only if that table is in the model.
            case DECLINE:
                String msg = getString(R.string.chat_your_invitation_declined);
                showMessage(msg, tid, 0);
                break;
            case SIMILAR:
                // Same conditions as ALL, but without the lobby announcement.
                if (!table.isAllPlaying() && (!me.isMyTable(table) && me.isNotPlayer())) {
                    addInvite(table);
                    SoundEngine.getInstance().playSound(SoundEngine.Sound.INFO, SoundEngine.Category.INVITATION);
                }
                break;
        }
    }

    /**
     * Builds and shows the result dialog for a game on myTable. Results for other tables return
     * silently.
     */
    @SuppressLint("DefaultLocale")
    void gotWin(int tid, int pid, int action, int reason) {
        if (tid < 0 || pid < 0) {
            Log.w("Error on gotWin: invalid params: " + tid + ", " + pid);
            return;
        }

        BaseTable table = tables.get(tid);
        if (table == null) {
            Log.w("Error on gotWin: table doesn't exist: " + tid + ", " + pid);
            return;
        }

        if (table != myTable) {
            return;
        }

        Player player = players.get(pid);
        if (player == null) {
            Log.w("Error on gotWin: player doesn't exist: " + tid + ", " + pid);
            return;
        }

        if (!player.isMyTable(table)) {
            Log.w("Error on gotWin: player is not playing on the table: " + tid + ", " + pid);
            return;
        }

        // Unknown codes become null and are logged. The message is still built from whichever of
        // the two parts is known.
        WinAction winAction = WinAction.fromValue(action);
        WinReason winReason = WinReason.fromValue(reason);

        if (winAction == null) {
            Log.w("Unknown win action: " + action);
        }
        if (winReason == null) {
            Log.w("Unknown win reason: " + reason);
        }

        StringBuilder message = new StringBuilder();


        // Action
        if (winAction != null) {
            // A LEAVE action has no case, so it adds no action line.
            switch (winAction) {
                case WIN:
                    if (player.getPid() == myPid) {
                        message.append(getString(R.string.you));
                    }
                    else {
                        message.append(player.getName());
                    }
                    message.append(getString(R.string.MB_WON).toLowerCase());
                    message.append('.');
                    break;
                case LOST:
                    if (player.getPid() == myPid) {
                        message.append(getString(R.string.you));
                    }
                    else {
                        message.append(player.getName());
                    }
                    message.append(getString(R.string.MB_LOST).toLowerCase());
                    message.append('.');
                    break;
                case DRAW_OK:
                    message.append(getString(R.string.MB_DRAW));
                    message.append('.');
                    break;
            }
        }

        // Reason

        if (winReason != null) {
            message.append('\n');
            message.append(getString(R.string.MB_REASON));
            message.append(' ');

            // Reason codes with no case add only the reason label.
            switch (winReason) {
                case CHECK_TIME_DR:
                    message.append(getString(R.string.MB_TIME));
                    message.append(",\n");
                    message.append(getString(R.string.MB_NO_MATING));
                    break;
                case CHECK_TIME:
                    message.append(getString(R.string.MB_TIME));
                    break;
                case LEAVE:
                    // Decides whose departure ended the game. If the opponent was declared winner,
                    // or the current player the loser, it was the current player who left. For
                    // example, WIN with player == opponent gives TABLE_YOU_LEFT, and WIN with
                    // player == me gives TABLE_OPPONENT_LEFT.
                    if (winAction == WinAction.WIN && player.getPid() != me.getPid() ||
                            winAction == WinAction.LOST && player.getPid() == me.getPid()) {
                        message.append(getString(R.string.TABLE_YOU_LEFT));
                    }
                    else {
                        message.append(getString(R.string.TABLE_OPPONENT_LEFT));
                    }
                    break;
                case RESIGN:
                    message.append(getString(R.string.MB_RESIGN));
                    break;
                case STALEMATE:
                    message.append(getString(R.string.MB_DRAW));
                    break;
            }
        }

        // The win branch needs the current player to hold a playing seat, and either to be named
        // winner or to have the opponent named loser.
        boolean freeTicketsWin = false;
        // Some more action if this is my win
        if (me.isPlaying(table) && 
        		((winAction == WinAction.WIN && player == me) 
        		|| (winAction == WinAction.LOST && player != me)))
        {
        	// A cost of 0 marks a free table. Winning there adds the free-ticket line, plays the
        	// coin sound and, further down, offers a buy-tickets button.
        	if  (table.getOpt().cost == 0){
        		//i win free tickets 
        		freeTicketsWin = true;
	            message.append('\n');
	            message.append('\n');
	            message.append(getString(R.string.PLAY_FREE_WIN));
	            SoundEngine.getInstance().playSound(SoundEngine.Sound.COIN, SoundEngine.Category.GLOBAL);
        	}
            // Counts as a significant event for the rating prompt on every own win, free or paid.
            new Appirater(BaseActivity.getCurrentActivity()).userDidSignificantEvent(true);
        }

        // A LEAVE action posts no dialog. A null action still posts one holding only the reason.
        if (winAction != WinAction.LEAVE) {
            Messenger.MessageBuilder msgBuilder = new Messenger.MessageBuilder();
            msgBuilder.setTitle(getString(R.string.MB_RESULTSOF));
            msgBuilder.setMessage(message.toString());
            if(freeTicketsWin){
            	msgBuilder.addOption(getString(R.string.ok), null);
            	msgBuilder.addOption(getString(R.string.buy_tickets), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						MainHallActivity.buyTickets(BaseActivity.getCurrentActivity());
					}
				});
            }

            Messenger.getInstance().postMessage(msgBuilder.create(), false);
        }
    }

    /**
     * Stores the country name and code on a known player, then notifies every CountryListener. No
     * version is bumped, so screens rely on the listener.
     */
    public void goFingerPlayer(int pid, String country, String code) {
        if (pid < 0) {
            Log.w("stat for player " + pid);
            return;
        }

        // The player is looked up through the shared client's provider rather than this instance's
        // map.
        Player p = TCPClient.getSharedClient().getDataProvider()
                .getPlayer(pid);

        if (p == null) {
            Log.w("player doesn't exist, pid=" + pid);
            return;
        }

        p.setCountry(country);
        p.setCountryCode(code);
        for (CountryListener cl : countryListeners) {
            cl.countryChange();
        }
    }

    @SuppressWarnings("unused")
    public void gotLagMode(byte extra, int pid, int tid, long latancy) {
        Player p = players.get(pid);
        if (p != null) {
            // Only a negative tid updates the player's own latency and notifies the lag listeners.
            if (tid >= 0) {
                BaseTable table = tables.get(tid);
            } else {
                p.setLag(latancy);

                for (LagListener ll : lagListeners) {
                    ll.lagChange();
                }
            }
        }
    }

    /**
     * Forwards a game action to the current table's game state after checking the table, action
     * code and player.
     */
    @SuppressLint("DefaultLocale")
    void gotGame(int pid, int tid, int cmdID, byte[] msgBody) {
    	// This check comes before the argument checks, so any game packet arriving while no table
    	// is active is dropped with this log line.
    	if (myTable == null){
            Log.w("Got game, but no table is currently active: " 
            		+ tid + ", " + pid + ", " + cmdID);
    		return;
    	}
    	
        if (tid < 0) {
            Log.w("Error on gotGame: invalid params: " + tid + ", " + pid + ", " + cmdID);
            return;
        }

        BaseTable table = tables.get(tid);
        if (table == null) {
            Log.w("Error on gotGame: table doesn't exist: " + tid + ", " + pid + ", " + cmdID);
            return;
        }

        BaseGameState.Action action = BaseGameState.Action.fromInt(cmdID);
        if (action == null) {
            Log.w("Error on gotGame: unknown action: " + tid + ", " + pid + ", " + cmdID);
            return;
        }

        Player player;
        // A negative pid attributes the action to the current player.
        if (pid <= -1) {
            player = me;
        }
        else {
            player = players.get(pid);
        }

        if (player == null || !player.isMyTable(table)) {
            Log.w("Error on gotGame: player doesn't exist or is not playing on table: "
                            + tid + ", " + pid + ", " + cmdID);
            return;
        }

        // END and BREAK end the game id: trid becomes -1 and the decoder base becomes the string
        // "-1".
        if (cmdID == BaseGameState.Action.END.value || cmdID == BaseGameState.Action.BREAK.value){
        	trid = -1;
        	decoder.setStringBase(String.format("%d", trid));
        }else if (cmdID == BaseGameState.Action.TRNID.value){
			// TRNID carries the game id as ASCII digits. It is parsed to a long and also set as
			// the decoder base for later moves. A non-digit body throws NumberFormatException from
			// parseLong.
			String trnid;
			try {
				// US-ASCII is a charset every Java platform must support, so the catch is not
				// reached in practice.
				trnid = new String(msgBody, "US-ASCII");
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException();
			}
			trid = Long.parseLong(trnid);
			decoder.setStringBase(trnid);
        }
        // The id update happens before forwarding, so the game state sees the new decoder base
        // when it handles this action.
        myTable.getGameState().onActionRecieved(player, action, msgBody);
    }

    /**
     *
     * @param tid table identification
     * @param moves notation of full game
     */
    void gotGameProgress(byte status, int tid, byte timeCount, int[] timers, String moves) {
        if (tid < 0) {
            Log.w("Error on gotGameProgress: invalid params: " + tid);
            return;
        }

        BaseTable table = tables.get(tid);
        if (table == null) {
            Log.w("Error on gotGameProgress: table doesn't exist: " + tid);
            return;
        }

        if (table != myTable) {
            Log.w("Error on gotGameProgress: i'm not playing on table: " + tid);
            return;
        }

        // Logs the full move notation only when logging is enabled.
        if (Log.LOG_ENABLED)
            Log.d("Game progress recieved: " + moves);

        if (me.isPlaying(table) && table.isAllPlaying()){
        }

        // Replaces the game state with the full position, timers and moves. This is used when a
        // table is entered mid-game.
        myTable.getGameState().loadGame(status, timeCount, timers, moves);
    }

	/**
	 * Shares the decoder whose base gotGame sets.
	 */
	Decoder getDecoder() {
		return decoder;
	}
	
    void gotMove(int pid, int tid, int timer, byte[] notation) {
		// Decoding happens before any checks, with the base from the last TRNID, END or BREAK seen
		// by gotGame.
		String move = decoder.decode(notation);
		if (tid < 0 || pid < 0) {
            Log.w("Error on gotMove: invalid params: " + tid + ", " + pid);
            return;
        }

        BaseTable table = tables.get(tid);
        if (table == null) {
            Log.w("Error on gotMove: table doesn't exist: " + tid + ", " + pid);
            return;
        }

        if (table != myTable) {
            Log.w("Error on gotMove: i'm not playing on this table: " + tid + ", " + pid);
            return;
        }

        Player player = players.get(pid);
        if (player == null) {
            Log.w("Error on gotMove: player doesn't exist: " + tid + ", " + pid);
            return;
        }

        if (!player.isMyTable(table)) {
            Log.w("Error on gotMove: player is not playing on the table: " + tid + ", " + pid);
            return;
        }

        myTable.getGameState().onMoveRecieved(player, move);
    }

    void gotScore(int pieceNum, int tid, int[] scores) {
        if (tid < 0) {
            Log.w("Error on gotScore: invalid params: " + tid);
            return;
        }

        BaseTable table = tables.get(tid);
        if (table == null) {
            Log.w("Error on gotScore: table doesn't exist: " + tid);
            return;
        }

        if (table != myTable) {
            Log.w("Error on gotScore: i'm not playing on this table: " + tid);
            return;
        }

        // Applies only when tid is the current table.
        table.getGameState().onScoresRecieved(pieceNum, scores);
    }

    void gotDeal(int cardListNum, int tid, String cardList) {
		if (tid < 0) {
            Log.w("Error on gotScore: invalid params: " + tid);
            return;
        }
		BaseTable table = tables.get(tid);
        if (table == null) {
            Log.w("Error on gotScore: table doesn't exist: " + tid);
            return;
        }
        if (table != myTable) {
            Log.w("Error on gotScore: i'm not playing on this table: " + tid);
            return;
        }
        // The card list is passed as received. The checks match gotScore.
        table.getGameState().onDealRecieved(cardListNum, cardList);
	}

    /**
     * Applies a chat command. Player and table lookups may be null, and each case checks what it
     * needs.
     */
    void gotCommand(int commandNum, int pid, int tid, int extra) {
        Player p = players.get(pid);
        BaseTable table = tables.get(tid);
        // Values with no constant (5 and 6) are rejected here. AVATAR has a constant but no case
        // below, so it is logged and ignored.
        GameCommand command = GameCommand.fromValue(commandNum);
        if (command == null) {
            Log.e("Unknown game command: " + commandNum);
            return;
        }

        Log.d("Got game command: " + command);

        switch (command) {
            case MUTE:
                // Without a known player, the notice refers to the whole room.
                if (p != null) {
                    p.setMuted(true);
                    // MUTE posts two lines for a known player: the bare name, then the full
                    // notice.
                    showMessage("> " + p.getName(), tid, 0);
                    showMessage(String.format("%s%s%s%s", "> ", p.getName(), getString(R.string.MB_MUTE), getString(R.string.COMMAND_ASK_HELP)), tid, 0);
                }
                else {
                    showMessage(String.format("%sroom%s%s", "> ", getString(R.string.MB_MUTE), getString(R.string.COMMAND_ASK_HELP)), tid, 0);
                }
                break;

            case UNMUTE:
                if (p != null) {
                    p.setMuted(false);
                    showMessage(String.format("%s%s%s%s", "> ", p.getName(), getString(R.string.MB_UNMUTE), getString(R.string.COMMAND_ASK_HELP)), tid, 0);
                }
                else {
                    showMessage(String.format("%sroom%s%s", "> ", getString(R.string.MB_UNMUTE), getString(R.string.COMMAND_ASK_HELP)), tid, 0);
                }
                break;

            case IGNORE:
                if (p != null) {
                    p.setIgnored(true);
                    // Ignoring also mutes, and un-ignoring also unmutes. The chat handlers drop
                    // muted senders.
                    p.setMuted(true);

                    showMessage(String.format("%s%s%s%s", "> ", p.getName(), getString(R.string.MB_IGNORE), getString(R.string.COMMAND_ASK_HELP)), tid, 0);
                }
                break;

            case UNIGNORE:
                if (p != null) {
                    p.setIgnored(false);
                    p.setMuted(false);

                    showMessage(String.format("%s%s%s%s", "> ", p.getName(), getString(R.string.MB_UNIGNORE), getString(R.string.COMMAND_ASK_HELP)), tid, 0);
                }
                break;

            case HELP:
                showMessage("> " + getString(R.string.COMMAND_HELP), tid, 0);
                // Admins get a second help text.
                if (me.isAdmin()) {
                    showMessage("> " + getString(R.string.COMMAND_HELP_TD), tid, 0);
                }
                break;
            case POSTPONE:
            case R_ENABLE:
            case R_STOP:
            case R_WAIT:
            case PM_REQ:
            case PM_WAIT:
            case PM_INFO:
                // Reconnection and postponement commands go to the game state only if tid is the
                // current player's table. Otherwise they are logged and dropped.
                if (table != null && me.isMyTable(table)) {
                    table.getGameState().onReconnectionRecieved(command, p, extra);
                }
                else {
                    Log.e("Discarding command: " + command + " (wrong table" + tid + ")");
                }
                break;
            case PM_URGE:
                if (table != null && me.isMyTable(table)) {
                    table.getGameState().onUrgeRecieved();
                }
                else {
                    Log.e("Discarding command: " + command + " (wrong table" + tid + ")");
                }
                break;
            case COLORED:
                showMessage(String.format("%s%s%s", "> ", getString(R.string.MB_COLORED), getString(R.string.COMMAND_ASK_HELP)), tid, 0);
                break;
            case UNCOLORED:
                showMessage(String.format("%s%s%s", "> ", getString(R.string.MB_UNCOLORED), getString(R.string.COMMAND_ASK_HELP)), tid, 0);
                break;
            // Plays the alert beep in the global sound category.
            case ALERT:
                SoundEngine.getInstance().playSound(SoundEngine.Sound.BEEP, SoundEngine.Category.GLOBAL);
                break;
        }
    }

    /**
     * Shows a tournament money change and stores the new balance for the current player.
     */
    void gotMoney(float account, int pid, int typeInt) {
        Player p = players.get(pid);
        MoneyMessageType type = MoneyMessageType.fromValue(typeInt);
        // An unknown type falls back to OK, which matches no case below and leaves only the
        // balance line.
        if (type == null) type = MoneyMessageType.OK;
        if (p == null) {
            Log.w("Cannot parse money message for player: " + pid + " reason: player not found");
            return;
        }

        // Only the current player's balance is handled here.
        if (pid != myPid) {
            Log.w("Recieved money for other player: " + pid);
            return;
        }

        // Rounds to cents. For example, 7.256 becomes 725.6, then 726, then 7.26.
        account = (float) (Math.round(account * 100.0f)) / 100.0f;
        StringBuilder builder = new StringBuilder();
        builder.append("> ");
        String tokens = BaseApplication
                .getInstance()
                .getString(
                        R.string.MB_MTOURNEY
                );
        switch (type) {
            case ABORT:
                builder.append(tokens);
                builder.append(" entry fee ");
                // Each amount is the difference from the stored balance, so it must be computed
                // before setAccount. For example, with an old balance of 10.00 and a START at
                // 8.50, the line reads 1.50 deducted.
                builder.append(String.format("%.2f", account - p.getAccount()));
                tokens = BaseApplication
                        .getInstance()
                        .getString(
                                R.string.MB_TICKET1
                        );
                builder.append(tokens);
                builder.append(" refunded. ");
                break;
            case START:
                builder.append(tokens);
                builder.append(" entry fee ");
                builder.append(String.format("%.2f", p.getAccount() - account));
                tokens = BaseApplication
                        .getInstance()
                        .getString(
                                R.string.MB_TICKET1
                        );
                builder.append(tokens);
                builder.append(" deducted. ");
                break;
            case WIN:
                builder.append(tokens);
                builder.append(" winnings ");
                builder.append(String.format("%.2f", account - p.getAccount()));
                tokens = BaseApplication
                        .getInstance()
                        .getString(
                                R.string.MB_TICKET1
                        );
                builder.append(tokens);
                builder.append(" added. ");
                break;
        }
        
        builder.append("Your Account Balance: ");
        builder.append(String.format("%.2f", account));
        // Both the player model and the HTTP client's user info receive the rounded value.
        p.setAccount(account);
        HTTPClient.getInstance().currentUserInfo.accountBalance = account;
        showMessage(builder.toString(), IN_BOTH, 0);
    }

    void gotPlayersSwap(int iTID, int[] iPids) {
        // Expects a table in the model and at least two pids. The first two pids are swapped on
        // the table.
        BaseTable table = getTable(iTID);
        Player firstPlayer = getPlayer(iPids[0]);
        Player secondPlayer = getPlayer(iPids[1]);
        table.swapPlayers(firstPlayer, secondPlayer);
    }

    /**
     * Wire codes for a game result. fromValue scans the constants and returns null for an unknown
     * code.
     */
    public static enum WinAction {
        WIN(6), LOST(14), DRAW_OK(10), LEAVE(20);

        public final int value;

        WinAction(int value) {
            this.value = value;
        }

        public static WinAction fromValue(int value) {
            for (int i = 0; i < values().length; i++) {
                WinAction a = values()[i];
                if (a.value == value) {
                    return a;
                }
            }
            return null;
        }
    }

    /**
     * Wire codes for why a game ended. LEAVE here shares its number with WinAction.LEAVE but is
     * matched separately.
     */
    public static enum WinReason {
        CHECK_TIME(13), CHECK_TIME_DR(26), LEAVE(20), STALEMATE(4), RESIGN(1);

        public final int value;

        WinReason(int value) {
            this.value = value;
        }

        public static WinReason fromValue(int value) {
            for (int i = 0; i < values().length; i++) {
                WinReason a = values()[i];
                if (a.value == value) {
                    return a;
                }
            }
            return null;
        }
    }

    /**
     * Chat types are negative codes. fromByte compares the byte after sign extension, so the byte
     * 0xFE matches ALL (-2).
     */
    public static enum MessageType {
        ALL(-2), TABLE(-3), INDIV(-4), COMMAND(-5), YOU(-6), GOD(-7), INFO(-8);

        public int value;

        MessageType(int value) {
            this.value = value;
        }

        public static MessageType fromByte(byte val) {
            for (int i = 0; i < values().length; i++) {
                MessageType type = values()[i];
                if (type.value == val) {
                    return type;
                }
            }
            return null;
        }
    }

    /**
     * Command codes. 5 and 6 have no constant, so fromValue returns null for them.
     */
    public static enum GameCommand {
        MUTE(0), UNMUTE(1), IGNORE(2), UNIGNORE(3), HELP(4), POSTPONE(7), R_ENABLE(
            8), R_STOP(9), R_WAIT(10), PM_REQ(11), PM_WAIT(12), PM_URGE(13), AVATAR(
            14), COLORED(15), UNCOLORED(16), PM_INFO(17), ALERT(18);

        public final int value;

        GameCommand(int value) {
            this.value = value;
        }

        public static GameCommand fromValue(int value) {
            for (int i = 0; i < values().length; i++) {
                GameCommand command = values()[i];
                if (command.value == value) {
                    return command;
                }
            }
            return null;
        }
    }

    /**
     * OK is also used by gotMoney as the fallback for unknown codes.
     */
    public static enum MoneyMessageType {
        WIN(6), START(9), ABORT(15), OK(0);

        public final int value;

        MoneyMessageType(int value) {
            this.value = value;
        }

        public static MoneyMessageType fromValue(int value) {
            for (int i = 0; i < values().length; i++) {
                MoneyMessageType type = values()[i];
                if (type.value == value) {
                    return type;
                }
            }
            return null;
        }
    }

    /**
     * Presence codes, used only by gotAliveMode.
     */
    private enum AliveMode {
    	NORMAL((byte)1), SLEEP((byte)2), WAKEUP((byte)3), BOT((byte)4);
    	
    	byte value;
    	AliveMode(byte val){
    		this.value = val;
    	}

		private static AliveMode fromByte(byte b) {
			for (int i = 0; i < values().length; i++) {
                AliveMode val = values()[i];
                if (val.value == b) {
                    return val;
                }
            }
            return null;
		}
    }

    /**
     * The version only grows, except when resetState sets it back to 0.
     */
    @Override
    public int getPlayersListVersion() {
        return playersListVersion;
    }

    /**
     * Returns a new list, so callers can sort or iterate it while events change the map. The order
     * follows HashMap iteration and is not fixed.
     */
    @Override
    public List<Player> getPlayersList() {
        return new ArrayList<Player>(players.values());
    }

    @Override
    public int getMessagesListVersion() {
        return messagesListVersion;
    }

    /**
     * Copy of the lobby chat in arrival order.
     */
    @Override
    public List<ChatLine> getMessages() {
        return new ArrayList<ChatLine>(lobbyChatLines);
    }

    @Override
    public String getChatTitle() {
        return BaseApplication.getInstance().getString(R.string.main_menu_main_hall);
    }

    /**
     * -1 marks the lobby chat, as opposed to a table chat.
     */
    @Override
    public int getChatTableId() {
        return -1;
    }

    @Override
    public int getTablesListVersion() {
        return tablesListVersion;
    }

    public BaseTable getTable(int tid) {
        return tables.get(tid);
    }

    /**
     * Snapshot of all known tables in unspecified order.
     */
    @Override
    public List<BaseTable> getTables() {
        return new ArrayList<BaseTable>(tables.values());
    }

    public boolean getDoNotDisturb() {
        return doNotDisturb;
    }

    /**
     * Clears pending invitations whenever the flag is set, whether it is being turned on or off.
     */
    public void setDoNotDisturb(boolean doNotDiturb) {
        this.doNotDisturb = doNotDiturb;
        clearInvites();
    }

    public static interface OnCurrentPlayerChangeListener {
        public void onCurrentPlayerChange();
    }

    /**
     * Adds rather than replaces. ArrayList allows duplicates, so a listener added twice is called
     * twice.
     */
    public void setOnCurrentPlayerChangeListener(
            OnCurrentPlayerChangeListener listener) {
        currentPlayerListener.add(listener);
    }

    public void removeOnCurrentPlayerChangeListener(
            OnCurrentPlayerChangeListener listener) {
        currentPlayerListener.remove(listener);
    }

    /**
     * Listeners fire only when the table was not already invited, and each receives its own
     * snapshot.
     */
    private void addInvite(BaseTable table) {
        if (!activeIncomingInvitations.contains(table)) {
            activeIncomingInvitations.add(table);
            List<BaseTable> list = new ArrayList<BaseTable>(
                    activeIncomingInvitations);
            for (OnInvitationsListChangeListener l : invintationListeners) {
                l.onInvitationsListChanged(list);
            }
        }
    }

    /**
     * Removes by index after one lookup. A table not in the list causes no notification.
     */
    private void removeInvite(BaseTable table) {
        int index = activeIncomingInvitations.indexOf(table);
        if (index != -1) {
            activeIncomingInvitations.remove(index);
            List<BaseTable> list = new ArrayList<BaseTable>(
                    activeIncomingInvitations);
            for (OnInvitationsListChangeListener l : invintationListeners) {
                l.onInvitationsListChanged(list);
            }
        }
    }

    /**
     * Listeners receive an immutable empty list, so they must not modify it.
     */
    public void clearInvites() {
        if (activeIncomingInvitations.size() > 0) {
            activeIncomingInvitations.clear();
            List<BaseTable> list = Collections.emptyList();
            for (OnInvitationsListChangeListener l : invintationListeners) {
                l.onInvitationsListChanged(list);
            }
        }
    }

    /**
     * An invitation is acceptable only if it is pending and the table itself allows the current
     * player to join.
     */
    public boolean canAcceptInvite(BaseTable table) {
        return table != null && activeIncomingInvitations.contains(table)
                && table.canJoin(me);

    }

    /**
     * Returns true only when the join request was sent. Every other outcome shows a message box or
     * opens the terms screen.
     */
    public boolean acceptInvite(Context context, int invitedTableID,
                                boolean termAccepted) {
        boolean success = false;
        BaseTable invitedTable = tables.get(invitedTableID);
        // The caption shows invitedTableID + 1, so tid 4 appears as table 5.
        String caption = String.format(context.getString(R.string.join_table_error_1s_2s), context.getString(R.string.join_l), invitedTableID + 1);
        if (invitedTable == null) {
            MessageBox.show(context, caption, R.string.join_table_not_found);
        } else if (invitedTable.isAllPlaying()) {
            MessageBox.show(context, caption, R.string.join_table_too_full);
        } else if (invitedTable.getOpt().cost > 0 && !me.isMoneyPlayer()) {
            MessageBox.show(context, caption, R.string.join_table_not_money);
        } else if (invitedTable.getOpt().cost > 0 && me.getAccount() < invitedTable.getOpt().cost / 2) {
            MessageBox.show(context, caption, R.string.join_table_too_poor);
        } else if (invitedTable.getOpt().cost > 0 && !termAccepted) {
            // Unaccepted terms open TermsActivity with table_id and is_invite extras instead of
            // joining.
            Intent accept = new Intent(context, TermsActivity.class);
            accept.putExtra("table_id", invitedTableID);
            accept.putExtra("is_invite", true);
            context.startActivity(accept);
        } else {
            TCPClient.getSharedClient().sendJoinTable(invitedTableID, TCPClient.JoinMode.INVITED);
            onJoinStarted();
            success = true;
        }
        return success;
    }

    /**
     * Declines a pending invitation to the table owner, removes it and notifies listeners. Tables
     * that are not pending return false.
     */
    public boolean rejectInvite(BaseTable table) {
        if (table != null && activeIncomingInvitations.contains(table)) {
            TCPClient.getSharedClient().sendInvite(table.getOwner(),
                    table.getTid(), InviteType.DECLINE);
            activeIncomingInvitations.remove(table);
            List<BaseTable> list = new ArrayList<BaseTable>(
                    activeIncomingInvitations);
            for (OnInvitationsListChangeListener l : invintationListeners) {
                l.onInvitationsListChanged(list);
            }
            return true;
        }
        return false;
    }

    /**
     * Checks a play, watch or leave request locally before sending it. Returns true only when the
     * request was sent to the server.
     */
    public boolean joinTable(final Context context, int tid,
                             TCPClient.JoinMode mode, boolean eulaAccepted) {
        BaseTable room = tables.get(tid);
        if (room == null) {
            String error = context.getString(R.string.join_table_error_1s_2s);
            // The table number is not known here, so the caption falls back to tid + 1.
            String caption = String.format(error, context.getString(mode == TCPClient.JoinMode.PLAY ? R.string.join_l : R.string.watch_l), tid + 1);
            MessageBox.show(context, caption, R.string.join_table_not_found);
            return false;
        } else {
            switch (mode) {
                case PLAY:
                	{
                    String caption = String.format(context.getString(R.string.join_table_error_1s_2s), context.getString(R.string.join_l), room.getTableNumber());
                    if (room.isAllPlaying()) {
                        MessageBox.show(context, caption, R.string.join_table_too_full);
                        return false;
                    }
                    if (room.getOpt().inviteOnly) {
                        MessageBox.show(context, caption, R.string.join_table_invite_only);
                        return false;
                    }
                    // A non-money player is offered a dialog with options to buy tickets or read
                    // about them, instead of a plain error.
                    if (room.getOpt().cost > 0 && !me.isMoneyPlayer()) {
                    	Messenger.MessageBuilder msg = new Messenger.MessageBuilder();
                    	msg.setTitle(caption);
                    	msg.setMessage(context.getString(R.string.join_table_not_money));
                    	msg.addOption(context.getString(R.string.buy_tickets), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								MainHallActivity.buyTickets(context);
							}
						});
                    	msg.addOption(context.getString(R.string.what_are_tickets), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
			                     Intent intent = new Intent(context, WebViewActivity.class);
			                     intent.putExtra("help/ontickets.html", true);
			                     context.startActivity(intent);
							}
						});
                    	Messenger.getInstance().postMessage(msg.create());
                        return false;
                    }
                    if (room.getOpt().cost > 0 && me.getAccount() < room.getOpt().cost / 2) {
                        MessageBox.show(context, caption, R.string.join_table_too_poor);
                        return false;
                    }
                } break;
                case WATCH:
                	{
                	String caption = String.format(context.getString(R.string.join_table_error_1s_2s), context.getString(R.string.watch_l), room.getTableNumber());
	                // Paid tables and tables with watchers disabled refuse watching.
	                if (room.getOpt().cost > 0) {
	                    MessageBox.show(context, caption, R.string.join_table_no_watch_ticket);
	                    return false;
	                }
	                if (room.getOpt().noWatchers) {
	                    MessageBox.show(context, caption, R.string.join_table_no_watch_allowed);
	                    return false;
	                }
	                
                	} break;
                // LEAVE skips every check above.
                case LEAVE:
                	
                	break;
            }
            // Any request for a paid table without accepted terms opens TermsActivity and returns
            // false.
            if (room.getOpt().cost > 0 && !eulaAccepted) {
                Intent accept = new Intent(context, TermsActivity.class);
                accept.putExtra("table_id", tid);
                context.startActivity(accept);
            } else {
                TCPClient.getSharedClient().sendJoinTable(tid, mode);
                onJoinStarted();
                return true;
            }
        }
        return false;
    }

	/**
	 * Shows the progress view until onJoinFinished, called when the current player's seat arrives,
	 * or onJoinError hides it.
	 */
	private void onJoinStarted() {
		TabBarActivity.setProgressViewVisible(true);
	}
	
	private void onJoinFinished(){
		TabBarActivity.setProgressViewVisible(false);
	}
	
	/**
	 * Package-private so that other code in this package can hide the progress view when a join
	 * fails.
	 */
	void onJoinError() {
		TabBarActivity.setProgressViewVisible(false);
	}

    /**
     * Sends LEAVE and clears the local table state at once, without waiting for the server's leave
     * event. The steps match the own-leave branch of tablePlayerLeft and also make the main hall
     * tab visible.
     */
    public void leaveTable() {
        if (myTable != null) {
            TCPClient.getSharedClient().sendJoinTable(myTable.getTid(), TCPClient.JoinMode.LEAVE);
        	Intent intent = new Intent(BaseApplication.getInstance(), NotificationService.class);
        	BaseApplication.getInstance().stopService(intent);
            showMessage(String.format("%s <%s>.", BaseApplication
                    .getInstance().getString(R.string.TABLE_YOU_LEFT), myTable.getTableNumber()), IN_ALL, 0);
            TabBarActivity.setTabVisible(TabBarActivity.Tab.GAME, false);
            TabBarActivity.setTabVisible(TabBarActivity.Tab.MAIN_HALL, true);
            TabBarActivity.switchToTab(TabBarActivity.Tab.MAIN_HALL);
            // The seat is read before the table link is cleared, as in tablePlayerLeft.
            int remove_seat = me.getSeat(myTable); 
            me.setTable(null);
            if (remove_seat>=0 && remove_seat<BaseTable.MAX_PLAYERS){
	            myTable.setPlayer(remove_seat, null);
            }
            if (!myTable.hasPlayers()) {
                removeInvite(myTable);
                //table empty - remove it from model
                tables.remove(myTable.getTid());
            }
            myTable.resetGameState();
            myTable = null;
            tablesListVersion++;
        }
    }

    public static interface OnInvitationsListChangeListener {
        public void onInvitationsListChanged(List<BaseTable> invitations);
    }

    public List<BaseTable> getInvitationsList() {
        return new ArrayList<BaseTable>(activeIncomingInvitations);
    }

    public void addOnInvitationsListChangeListener(
            OnInvitationsListChangeListener listener) {
        invintationListeners.add(listener);
    }

    public void removeOnInvitationsListChangeListener(
            OnInvitationsListChangeListener listener) {
        invintationListeners.remove(listener);
    }

    /**
     * Kind of the latest players-list change with its text resource. UNKNOWN carries 0, which is
     * not a resource.
     */
    public static enum PlayerListActivity {
        UNKNOWN(0), PLAYER_JOINED(R.string.main_hall_player_in), PLAYER_LEFT(
                R.string.main_hall_player_out);

        public final int textResId;

        PlayerListActivity(int textResId) {
            this.textResId = textResId;
        }
    }

    public static interface CountryListener {
        public void countryChange();
    }

    public static interface LagListener {
        public void lagChange();
    }

    public int getPlayersCount() {
        return players.size();
    }

    public Player getCurrentPlayer() {
        return me;
    }

    public PlayerListActivity getLastActivity() {
        return lastActivity;
    }

    public Player getLastActivityPlayer() {
        return lastPlayer;
    }

    public Player getPlayer(int pid) {
        return players.get(pid);
    }

    public BaseTable getMyTable() {
        return myTable;
    }

    /**
     * Unlike the current-player and invitation listeners, country and lag listeners are added only
     * once.
     */
    public void addCountryListener(CountryListener listener) {
        if (!countryListeners.contains(listener)) {
            countryListeners.add(listener);
        }
    }

    public void removeCountryListener(CountryListener l) {
        countryListeners.remove(l);
    }

    public void addLagListener(LagListener listener) {
        if (!lagListeners.contains(listener)) {
            lagListeners.add(listener);
        }
    }

    public void removeLagListener(LagListener l) {
        lagListeners.remove(l);
    }
}
