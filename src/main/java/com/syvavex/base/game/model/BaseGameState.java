/*
 * Keeps the client-side state of one two-seat game table and turns server events into state
 * changes, dialogs, notifications and listener callbacks. Server-side handlers call
 * onActionRecieved, onMoveRecieved, onReconnectionRecieved and onUrgeRecieved; these update the
 * turn, round and game flags, the clock and the reconnection timer, and the changes are passed on
 * to registered OnGameStateChangedListener and OnStatusMessageChangedListener objects. Subclasses
 * supply the game-specific parts: mapping sides to colors, loading a game, handling commands,
 * scores and deals, and refreshing the status text. Answers to opponent requests go back through
 * the shared TCPClient, and a restart offer that arrives while the exit dialog is open is held
 * until that dialog closes.
 */
package com.syvavex.base.game.model;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.BaseApplication;
import com.syvavex.base.Messenger;
import com.syvavex.base.Messenger.MessageBuilder;
import com.syvavex.base.R;
import com.syvavex.base.SoundEngine;
import com.syvavex.base.TabBarActivity;
import com.syvavex.base.model.BaseTable;
import com.syvavex.base.model.DataProvider;
import com.syvavex.base.model.DataProvider.GameCommand;
import com.syvavex.base.model.Player;
import com.syvavex.base.model.TCPClient;
import com.syvavex.base.model.TCPClient.PlayCommand;
import com.sebbia.utils.Log;

import java.util.LinkedList;
import java.util.List;

public abstract class BaseGameState {
	protected BaseTable table;
	protected Player me;
	protected TableSide mySide, currentTurn, myOp;
	/**
	 * Turn-independent permission flag; canMove() requires it together with a running game, a
	 * playing user and the turn being on this user's side.
	 */
	protected boolean canMove;
	/**
	 * Set from the "don't ask me" checkbox of the abort dialog; while true, abort offers are
	 * refused at once without a dialog. Cleared on START.
	 */
	private boolean autoRejectAborts;
	/**
	 * Same as autoRejectAborts but for resign offers (OFFER_RESCUR and OFFER_RESDBL), which share
	 * this one flag.
	 */
	private boolean autoRejectResigns;
	/**
	 * Together with playerWhoProposedNewGame, holds a restart offer that arrived while the exit
	 * dialog was open, so it can be shown once that dialog closes.
	 */
	private boolean shouldShowNewGameDialog;
	protected TableSide lastWinnerSide;
	/**
	 * Indexed by seat: index 0 is SOUTH and index 1 is NORTH, matching getScore and the table
	 * player indices.
	 */
	protected int[] score = new int[2];
	protected String statusMessage;
	protected Clock clock;
	protected boolean roundInProgress;
	protected boolean gameInProgress;
	protected boolean waitingForOpponentToStart;
	protected boolean rematch;
	private boolean showingExitDialog;
	protected SharedPreferences preferences;
	protected List<OnGameStateChangedListener> listeners = new LinkedList<OnGameStateChangedListener>();
	protected List<OnStatusMessageChangedListener> statusListeners = new LinkedList<OnStatusMessageChangedListener>();
	/**
	 * Bound to the main looper so the delayed exit-dialog reset runs on the UI thread.
	 */
	protected Handler mainLoopHandler = new Handler(Looper.getMainLooper());
	/**
	 * Minimum gap in milliseconds between two urge dialogs; chat messages and sounds are not
	 * limited by it.
	 */
	private static final long URGE_MESSAGE_TIMEOUT = 30 * 1000;
	/**
	 * Starts at 0, so the first urge that qualifies always posts a dialog.
	 */
	private long lastUrge;
	private Player playerWhoProposedNewGame;
	// Closes the exit dialog state if it was not dismissed in time
	private Runnable reset = new Runnable() {
		// Passes false so that a restart offer held back by the exit dialog is still shown after
		// the timeout.
		public void run() {
			onExitDialogDisapper(false);
		}
	};
	
	protected ReconnectionTimer reconnectionTimer;
	
	/**
	 * Seat of a player at the table. The numeric value (NORTH 1, SOUTH 2) is a separate code from
	 * the seat index used by Player.getSeat and BaseTable.getPlayer.
	 */
	public enum TableSide {
		SOUTH(2, "SOUTH"), NORTH(1, "NORTH");
		
		public final int value;
		public final String str;
		
		private TableSide(int value, String text) {
			this.value = value;
			this.str = text;
		}
		
		/**
		 * Returns null when no side has the given code, e.g. fromInt(0) is null, so callers must
		 * handle that case.
		 */
		public static TableSide fromInt(int value) {
			for (int i = 0; i < values().length; i++) {
				if (values()[i].value == value) {
					return values()[i];
				}
			}
			return null;
		}
		
		/**
		 * Trims and compares without case, so " north " yields NORTH; unknown text yields null,
		 * and a null argument fails in trim().
		 */
		public static TableSide fromString(String desc) {
			String s = desc.trim();
			for (int i = 0; i < values().length; i++) {
				if (values()[i].str.compareToIgnoreCase(s) == 0) {
					return values()[i];
				}
			}
			return null;
		}
		
		public TableSide reverse() {
			return this == SOUTH ? NORTH : SOUTH;
		}
	}
	
	/**
	 * Numeric command codes. Some codes match Action codes (SKIP 50, DICE 51, DICE_FIRST 52,
	 * CONFIRM 54, GET_FIRST_MOVE 61), while DOUBLE_OK is 526 here but 53 in Action.
	 */
	public enum Command {
		INIT_TABLE(521),
		LOAD_DICE(522),
		LOAD_HISTORY(523),
		REPEAT_STATE(524),
		SKIP(50),
		DOUBLE_OK(526),
		DOUBLE_NOK(527),
		GET_DICE(528),
		GET_FIRST_DICE(529),
		SHOW_PRICE(530),
		RESCUR(531),
		RESDBL(532),
		LOAD_STATE(533),
		REPEAT_DICE(534),
		DICE(51),
		DICE_FIRST(52),
		CONFIRM(54),
		GET_FIRST_MOVE(61),
		FISH(601),
		OPEN(602);
		
		public final int value;
		
		private Command(int value) {
			this.value = value;
		}
	}
	
	public enum Action {
		START(0),
		END(1),
		OFFER_DRAW(2),
		OFFER_TAKEBACK(3),
		DRAW(4),
		RESIGN(5),
		TAKEBACK(6),
		START_PRESSED(7),
		OFFER_ABORT(8),
		ABORT(9),
		OFFER_RESTART(10),
		RESTART(11),
		REFUSED(12),
		BREAK(13),
		CHECK_TIME(14),
		KNOCK(16),
		CONTINUE(17),
		REPEAT(18),
		OFFER_RESCUR(19),
		OFFER_RESDBL(20),
		REVIEW(21),
		TRNID(22),
		SKIP(50),
		DICE(51),
		DICE_FIRST(52),
		DOUBLE_OK(53),
		CONFIRM(54),
		GET_FIRST_MOVE(61);
		
		public final int value;
		
		private Action(int value) {
			this.value = value;
		}
		
		/**
		 * Linear search over the declared actions; an unknown code such as 15 returns null, and
		 * switching on that null in onActionRecieved would throw.
		 */
		public static Action fromInt(int value) {
			for (int i = 0; i < values().length; i++) {
				if (values()[i].value == value) {
					return values()[i];
				}
			}
			
			return null;
		}
	}
	
	public enum ScoresType {
		LAST(1),
		FULL(2),
		FULL_REV(3);
		
		public final int value;
		private ScoresType(int value) {
			this.value = value;
		}
		
		/**
		 * Returns null for codes other than 1, 2 and 3.
		 */
		public static ScoresType fromInt(int value) {
			for (int i =0; i< values().length; i++) {
				if (values()[i].value == value) {
					return values()[i];
				}
			}
			
			return null;
		}
	}
	
	/**
	 * Reads the current player from the shared client's data provider, so that provider must
	 * already know the logged-in player. Seat 1 maps to NORTH and any other seat, including a
	 * watcher's, to SOUTH; the clock is built from the table's per-move time.
	 */
	public BaseGameState(BaseTable table) {
		this.table = table;
		me = TCPClient.getSharedClient().getDataProvider().getCurrentPlayer();
		mySide = me.getSeat(table) == 1 ? TableSide.NORTH : TableSide.SOUTH;
		this.clock = new Clock(table.getOpt().timePerMove);
		statusMessage = null;
		preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
	}
	
	public BaseTable getTable() {
		return table;
	}
	
	protected Context getContext() {
		return BaseApplication.getInstance();
	}
	
	public Color getMyColor() {
		return colorForSide(mySide);
	}
	
	public Color getCurrentTurn() {
		return colorForSide(currentTurn);
	}
	
	/**
	 * Maps a color to a seat, then the seat to a table index (SOUTH 0, NORTH 1). With mySide
	 * NORTH, the opponent's color gives SOUTH and so table.getPlayer(0). Without a side, the color
	 * is matched against the one colorForSide gives SOUTH.
	 */
	public Player getPlayer(Color color) {
		TableSide side;
		if (mySide == null) {
			side = colorForSide(TableSide.SOUTH) == color ? TableSide.SOUTH : TableSide.NORTH;
		} else {
			if (color == getMyColor()) {
				side = mySide;
			} else {
				side = mySide.reverse();
			}
		}
		return table.getPlayer(side == TableSide.SOUTH ? 0 : 1);
	}
	
	/**
	 * Uses the same color-to-seat mapping as getPlayer, then reads score[0] for SOUTH or score[1]
	 * for NORTH.
	 */
	public int getScore(Color color) {
		TableSide side;
		if (mySide == null) {
			side = colorForSide(TableSide.SOUTH) == color ? TableSide.SOUTH : TableSide.NORTH;
		} else {
			if (color == getMyColor()) {
				side = mySide;
			} else {
				side = mySide.reverse();
			}
		}
		return score[side == TableSide.SOUTH ? 0 : 1];
	}
	
	protected abstract Color colorForSide(TableSide side);
	
	public Clock getClock() {
		return clock;
	}
	
	protected void setCurrentTurn(TableSide turn) {
		setCurrentTurn(turn, true);
	}
	
	/**
	 * Listeners hear about the new turn before the clock switches, and restartClock is passed to
	 * the clock so a resumed turn can keep its remaining time.
	 */
	protected void setCurrentTurn(TableSide turn, boolean restartClock) {
		currentTurn = turn;
		if (Log.LOG_ENABLED) {
			Log.d("Turn changed, it now " + turn + "'s move (" + colorForSide(turn) + ")");
		}
		for (OnGameStateChangedListener listener : listeners) {
			listener.onTurnChanged(colorForSide(currentTurn));
		}
		clock.startClock(colorForSide(turn), restartClock);
	}
	
	public String getStatusMessage() {
		return statusMessage;
	}
	
	/**
	 * Listeners receive every value, including empty strings and repeats of the current one.
	 */
	protected void setStatusMessage(String newVal) {
		statusMessage = newVal;
		for (OnStatusMessageChangedListener listener : statusListeners) {
			listener.onStatusMessageChanged(newVal);
		}
	}
	
	protected abstract void refreshStatusMessage();
	
	public boolean isRematch() {
		return rematch;
	}
	
	public boolean imWatching() {
		return !me.isPlaying(table);
	}
	
	public boolean imPlaying() {
		return me.isPlaying(table);
	}
	
	/**
	 * Watchers never have the turn, whatever currentTurn holds.
	 */
	public boolean isMyTurn() {
		return !imWatching() && currentTurn == mySide;
	}
	
	public boolean isGameInProgress() {
		return gameInProgress;
	}
	
	/**
	 * Sets rematch to true for both values, so callers that need it false must clear it
	 * afterwards, as onPlayerLeft does. Starting starts NotificationService with the table number
	 * and whether this user plays; finishing stops that service. Both paths set a status text
	 * before notifying listeners.
	 */
	protected void setGameInProgress(boolean value) {
		gameInProgress = value;
		rematch = true;
		if (Log.LOG_ENABLED) {
			if (value) {
				Log.d("Game started");
			} else {
				Log.d("Game finished");
			}
		}
		if (value) {
			Intent startServiceIntent = new Intent(getContext(), NotificationService.class);
			startServiceIntent.putExtra("table_num", table.getTableNumber());
			startServiceIntent.putExtra("is_player", imPlaying());
			getContext().startService(startServiceIntent);
			// Watchers get an empty status, players the game-started text.
			if (imWatching()) {
				setStatusMessage("");
			} else {
				setStatusMessage(getContext().getString(R.string.MB_GAMESTARTED));
			}
			for (OnGameStateChangedListener listener : listeners) {
				listener.onGameStarted();
			}
		} else {
			Intent stopServiceIntent = new Intent(getContext(), NotificationService.class);
			getContext().stopService(stopServiceIntent);

			// Only players are told to press new game, since watchers cannot start one.
			if (imPlaying()) {
				setStatusMessage(getContext().getString(R.string.MB_GAMEENDED) + ". " + getContext().getString(R.string.MB_PRESSNEWGAME));
			} else {
				setStatusMessage(getContext().getString(R.string.MB_GAMEENDED));
			}
			for (OnGameStateChangedListener listener : listeners) {
				listener.onGameFinished();
			}
		}
	}
	
	public boolean isRoundInProgress() {
		return roundInProgress;
	}
	
	/**
	 * Stores the flag and tells listeners whether a round started or finished; no check is made
	 * against the previous value, so repeated calls notify again.
	 */
	protected void setRoundInProgress(boolean value) {
		roundInProgress = value;
		if (Log.LOG_ENABLED) {
			if (value) {
				Log.d("Round started");
			} else {
				Log.d("Round finished");
			}
		}
		if (value) {
			for (OnGameStateChangedListener listener : listeners) {
				listener.onRoundStarted();
			}
		} else {
			for (OnGameStateChangedListener listener : listeners) {
				listener.onRoundFinished();
			}
		}
	}
	
	public boolean canMove() {
		return gameInProgress && imPlaying() && mySide == currentTurn && canMove;
	}
	
	public abstract void loadGame(byte mySide, byte opSide, int[] dices, String history);
	
	protected abstract boolean onCommandRecieved(Command command, TableSide from, Object data);
	
	/**
	 * Uses the fixed id 2000, so each new notification replaces the previous one; tapping it opens
	 * TabBarActivity and auto-cancel removes it.
	 */
	protected void showNotification(String message) {
		Context context = BaseApplication.getInstance();
		Intent norificationIntent = new Intent(context, TabBarActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, norificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		String appName = context.getString(R.string.app_name);
		Notification notification = new Notification(R.drawable.ic_launcher, appName, System.currentTimeMillis());
		notification.setLatestEventInfo(context, appName, message, contentIntent);
		notification.defaults |= Notification.DEFAULT_SOUND;
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notificationManager.notify(2000, notification);
	}
	
	/**
	 * Dispatches one server action for this table. The sender's seat is 0 for SOUTH and otherwise
	 * NORTH, and the payload bytes become text with the platform charset. Any action from another
	 * player counts as a sign that the opponent is connected again, so the reconnection timer is
	 * dropped first.
	 */
	public void onActionRecieved(final Player by, final Action action, final byte[] data) {
		final TableSide from = by.getSeat(table) == 0 ? TableSide.SOUTH : TableSide.NORTH;
		final String dataStr = new String(data);
		if (Log.LOG_ENABLED) {
			Log.d("Action recieved: " + action + " (data = " + dataStr + ", sender = " + from + ")");
		}
		if (by.getPid() != me.getPid()) {
			destroyReconnectionTimer();
		}
		switch (action) {
			// Round and game flags are set before the turn, so listeners see a running game when
			// onTurnChanged arrives; the auto-reject choices from the previous game are cleared.
			case START:
				setRoundInProgress(true);
				setGameInProgress(true);
				setStatusMessage(getContext().getString(R.string.MB_GAMESTARTED));
				clock.startClock(colorForSide(from), true);
				setCurrentTurn(from);
				autoRejectAborts = false;
				autoRejectResigns = false;
				break;
			// Ending a game also zeroes both scores and tells listeners to redraw them.
			case END:
				setRoundInProgress(false);
				setGameInProgress(false);
				clock.stopClock();
				score[0] = 0;
				score[1] = 0;
				for (OnGameStateChangedListener listener : listeners) {
					listener.onScoreChanged();
				}
				break;
			case START_PRESSED:
				if (by.getPid() == me.getPid()) { // I pressed start
					waitingForOpponentToStart = true;
					setStatusMessage(getContext().getString(R.string.waiting_for_opponent_to_start));
				} else { // opponent pressed start
					// Notifies only when no activity is registered as current, so the notification
					// only appears while no screen of the app is current.
					if (BaseActivity.getCurrentActivity() == null) {
						showNotification(by.getName() + getContext().getString(R.string._pressed_start_));
					}
				}
				break;
			// Only offers from the other player are handled. Declining, cancelling the dialog and
			// the auto-reject path all send ACTION_REFUSED; only "yes" sends ABORT_OK.
			case OFFER_ABORT:
				if (by.getPid() != me.getPid()) {
					if (autoRejectAborts) {
						TCPClient.getSharedClient().sendPlay(PlayCommand.ACTION_REFUSED, by.getPid(), table.getTid());
					} else {
						MessageBuilder builder = new MessageBuilder();
						builder.setTitle(getContext().getString(R.string.MB_OPPREQ));
						builder.setMessage(String.format(getContext().getString(R.string.PLAY_ASK_ABORT_1s), by.getName()));
						builder.addOption(getContext().getString(R.string.no), new OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								TCPClient.getSharedClient().sendPlay(PlayCommand.ACTION_REFUSED, by.getPid(), table.getTid());
							}
						});
						builder.addOption(getContext().getString(R.string.yes), new OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								TCPClient.getSharedClient().sendPlay(PlayCommand.ABORT_OK, by.getPid(), table.getTid());
							}
						});
						builder.addCheckbox(getContext().getString(R.string.MB_DONTASKME), new OnCheckedChangeListener() {
							public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
								autoRejectAborts = isChecked;
							}
						});
						builder.setCancelListener(new OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								TCPClient.getSharedClient().sendPlay(PlayCommand.ACTION_REFUSED, by.getPid(), table.getTid());
							}
						});
						Messenger.getInstance().postMessage(builder.create(), true);
					}
				}
				break;
			// Own restart offers echoed back by the server are ignored; the opponent's go through
			// showNewGameDialog so the exit dialog can defer them.
			case OFFER_RESTART:
				if (by.getPid() != me.getPid()) {
					showNewGameDialog(by);
				}
				break;
			case REFUSED:
				// Listeners are told through onReject so they can undo whatever they showed for
				// the pending request.
				setStatusMessage(getContext().getString(R.string.PLAY_REFUSED));
				for (OnGameStateChangedListener listener : listeners) {
					listener.onReject();
				}
				break;
			case REVIEW:
				String message = "> " + getContext().getString(R.string.PLAY_REVIEW);
				TCPClient.getSharedClient().getDataProvider().showMessage(message, table.getTid(), 0);
				// falls through: a review also ends the game
			case BREAK:
				destroyReconnectionTimer();
				setRoundInProgress(false);
				setGameInProgress(false);
				break;
			// The player who pressed continue waits for the other; the other player is asked to
			// press it.
			case CONTINUE:
				if (by.getPid() == me.getPid()) {
					setStatusMessage(String.format("%s '%s'", getContext().getString(R.string.MB_WAITINGFOR), getContext().getString(R.string.MB_CONTINUE)));
				} else {
					setStatusMessage(String.format("%s %s", getContext().getString(R.string.MB_PRESS), "CONTINUE"));
				}
				break;
			// Both resign kinds share one dialog. The payload text fills the second slot of the
			// message format, and "yes" answers RESCUR_OK or RESDBL_OK according to which action
			// arrived.
			case OFFER_RESCUR:
			case OFFER_RESDBL:
				if (by.getPid() != me.getPid()) {
					if (autoRejectResigns) {
						TCPClient.getSharedClient().sendPlay(PlayCommand.ACTION_REFUSED, by.getPid(), table.getTid());
					} else {
						MessageBuilder builder = new MessageBuilder();
						builder.setTitle(getContext().getString(R.string.MB_OPPREQ));
						builder.setMessage(String.format(getContext().getString(R.string.MBG_RES_THIS), by.getName(), dataStr));
						builder.addOption(getContext().getString(R.string.no), new OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								TCPClient.getSharedClient().sendPlay(PlayCommand.ACTION_REFUSED, by.getPid(), table.getTid());
							}
						});
						builder.addOption(getContext().getString(R.string.yes), new OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								PlayCommand cmd = action == Action.OFFER_RESCUR ? PlayCommand.RESCUR_OK : PlayCommand.RESDBL_OK;
								TCPClient.getSharedClient().sendPlay(cmd, by.getPid(), table.getTid());
							}
						});
						builder.addCheckbox(getContext().getString(R.string.MB_DONTASKME), new OnCheckedChangeListener() {
							public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
								autoRejectResigns = isChecked;
							}
						});
						builder.setCancelListener(new OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								TCPClient.getSharedClient().sendPlay(PlayCommand.ACTION_REFUSED, by.getPid(), table.getTid());
							}
						});
						Messenger.getInstance().postMessage(builder.create(), true);
					}
				}
				break;
			default:
				break;
		}
	}
	
	protected void onRestartAccepted() {
		
	}
	
	protected void onRestartRefused() {
		
	}
	
	public abstract void onScoresRecieved(int type, int[] scores);
	
	protected abstract void onTableOptionsChanged();
	
	public abstract void onDealRecieved(int dealNum, String dealString);
	/**
	 * Base handling only treats a move from the opponent as proof of connection; subclasses extend
	 * it to apply the move.
	 */
	public void onMoveRecieved(final Player by, String text) {
		if (by.getPid() != me.getPid()) {
			destroyReconnectionTimer();
		}
	}
	
	/**
	 * The start prompt and notification appear only when every seat is taken and this user plays;
	 * otherwise the status is cleared.
	 */
	public void onPlayerJoined(Player player) {
		if (table.isAllPlaying() && imPlaying()) {
			setStatusMessage(getContext().getString(R.string.PLAY_NO_START));
			if (BaseActivity.getCurrentActivity() == null) {
				showNotification(player.getName() + getContext().getString(R.string._joined_your_table_));
			}
		} else {
			setStatusMessage("");
		}
	}
	
	/**
	 * setGameInProgress(false) sets rematch to true and writes the game-ended status, so clearing
	 * rematch and setting the opponent-left text must come after it.
	 */
	public void onPlayerLeft(Player player) {
		setRoundInProgress(false);
		setGameInProgress(false);
		if (imWatching()) {
			setStatusMessage("");
		} else {
			setStatusMessage(getContext().getString(R.string.TABLE_OPPONENT_LEFT));
		}
		rematch = false;
	}
	
	public ReconnectionTimer getReconnectionTimer() {
		return reconnectionTimer;
	}
	
	/**
	 * Creates the timer at most once per outage and sends onOpponentLostConnection only on
	 * creation, so listeners get one lost-connection event per outage.
	 */
	protected void ensureReconnectionTimerExists() {
		if (reconnectionTimer == null) {
			reconnectionTimer = new ReconnectionTimer(me.getPid(), table.getTid());
			for (OnGameStateChangedListener listener : listeners) {
				listener.onOpponentLostConnection();
			}
		}
	}
	
	/**
	 * Stops and drops the timer and sends onOpponentReconnected only when a timer existed, pairing
	 * each lost-connection event with one reconnected event.
	 */
	protected void destroyReconnectionTimer() {
		if (reconnectionTimer != null) {
			reconnectionTimer.stopTimer();
			reconnectionTimer = null;
			for (OnGameStateChangedListener listener : listeners) {
				listener.onOpponentReconnected();
			}
		}
	}
	
	/**
	 * Only players manage the reconnection timer; watchers only see chat messages. R_WAIT stops
	 * and then starts the timer so it counts again from the start, while R_ENABLE leaves it
	 * stopped.
	 */
	public void onReconnectionRecieved(GameCommand command, Player by, int code) {
		DataProvider data = TCPClient.getSharedClient().getDataProvider();
		switch (command) {
			case R_ENABLE:
				if (imPlaying()) {
					ensureReconnectionTimerExists();
					reconnectionTimer.setReady(true);
					reconnectionTimer.stopTimer();
					SoundEngine.getInstance().playSound(SoundEngine.Sound.INFO, SoundEngine.Category.OPP_MOVE);
				}
				break;
			case R_WAIT:
				if (imPlaying()) {
					ensureReconnectionTimerExists();
					reconnectionTimer.setReady(true);
					reconnectionTimer.stopTimer();
					reconnectionTimer.startTimer();
					SoundEngine.getInstance().playSound(SoundEngine.Sound.INFO, SoundEngine.Category.OPP_MOVE);
				}
				break;
			// Marks the timer ready and sets its pm flag before starting it.
			case PM_REQ:
				if (imPlaying()) {
					ensureReconnectionTimerExists();
					reconnectionTimer.setReady(true);
					reconnectionTimer.setPm(true);
					reconnectionTimer.startTimer();
					SoundEngine.getInstance().playSound(SoundEngine.Sound.INFO, SoundEngine.Category.OPP_MOVE);
				}
				break;
			// Ends the outage and restarts the current side's clock with full time, since true is
			// passed.
			case PM_WAIT:
				if (imPlaying()) {
					destroyReconnectionTimer();
					clock.startClock(getCurrentTurn(), true);
					SoundEngine.getInstance().playSound(SoundEngine.Sound.INFO, SoundEngine.Category.OPP_MOVE);
				}
				break;
			case PM_INFO:
				// Falls back to the generic opponent text when no sender is given.
				String name = by != null ? by.getName() : getContext().getString(R.string.opponent);
				setStatusMessage(name + getContext().getString(R.string._warned_if_no_moves_made_you_will_control_the_game));
				break;
			case R_STOP:
				if (imPlaying()) {
					destroyReconnectionTimer();
					data.showMessage("> " + getContext().getString(R.string.your_opponent_has_reconnected_to_the_game), table.getTid(), 0);
				} else {
					data.showMessage("> " + by.getName() + getContext().getString(R.string._has_reconnected_to_the_game), table.getTid(), 0);
				}
				// R_STOP resumes the current side's clock without restarting it, for players and
				// watchers alike.
				clock.startClock(getCurrentTurn(), false);
				break;
			// The server code selects the timer type before the timer starts; the clock is stopped
			// for everyone while the player is away.
			case POSTPONE:
				if (imPlaying()) {
					ensureReconnectionTimerExists();
					reconnectionTimer.setType(ReconnectionTimer.TimerType.fromValue(code));
					reconnectionTimer.startTimer();
					SoundEngine.getInstance().playSound(SoundEngine.Sound.INFO, SoundEngine.Category.OPP_MOVE);
				} else {
					data.showMessage("> " + by.getName() + getContext().getString(R.string._has_lost_connection_to_the_game_server_), table.getTid(), 0);
				}
				clock.stopClock();
				break;
			default:
				break;
		}
	}
	
	/**
	 * Every urge posts a chat line and plays a sound. A dialog is added only when the game table
	 * is not visible and at least 30 seconds passed since the last one; e.g. urges 20 seconds
	 * apart off-table give one dialog.
	 */
	public void onUrgeRecieved() {
		TCPClient.getSharedClient().getDataProvider().showMessage("> " + getContext().getString(R.string.please_move_), table.getTid(), 0);
		SoundEngine.getInstance().playSound(SoundEngine.Sound.INFO, SoundEngine.Category.OPP_MOVE);
		if (!SoundEngine.getInstance().isGameTableVisible() && lastUrge + URGE_MESSAGE_TIMEOUT < System.currentTimeMillis()) {
			lastUrge = System.currentTimeMillis();
			Messenger.MessageBuilder builder = new Messenger.MessageBuilder();
			builder.setTitle(getContext().getString(R.string.please_move_));
			Messenger.getInstance().postMessage(builder.create(), true);
		}
	}
	
	/**
	 * Duplicate registrations are ignored, so each listener gets one callback per event.
	 */
	public void addOnGameStateChangedListener(OnGameStateChangedListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}
	
	public void removeOnGameStateChangedListener(OnGameStateChangedListener listener) {
		listeners.remove(listener);
	}
	
	public void addOnStatusMessageChangedListener(OnStatusMessageChangedListener listener) {
		if (!statusListeners.contains(listener)) {
			statusListeners.add(listener);
		}
	}
	
	public void removeOnStatusMessageChangedListener(OnStatusMessageChangedListener listener) {
		statusListeners.remove(listener);
	}
	
	/**
	 * Schedules the reset 60 seconds ahead; if the dialog is not closed by then,
	 * onExitDialogDisapper(false) runs anyway.
	 */
	public void onExitDialogAppear() {
		showingExitDialog = true;
		mainLoopHandler.postDelayed(reset, 60 * 1000);
	}
	
	/**
	 * Does nothing unless the exit dialog is marked as showing, so a later call after the timeout
	 * is harmless. A held restart offer is shown only if the user stayed at the table and the
	 * proposer still plays there; the held offer is cleared in every case.
	 */
	public void onExitDialogDisapper(boolean userDidQuitTable) {
		if (showingExitDialog) {
			mainLoopHandler.removeCallbacks(reset);
			showingExitDialog = false;
			if (!userDidQuitTable && shouldShowNewGameDialog && playerWhoProposedNewGame != null && playerWhoProposedNewGame.isPlaying(table)) {
				showNewGameDialog(playerWhoProposedNewGame);
			}
			shouldShowNewGameDialog = false;
			playerWhoProposedNewGame = null;
		}
	}
	
	/**
	 * While the exit dialog shows, only the latest proposer is remembered and no dialog is built.
	 * Otherwise a notification is added when no current activity is registered, and the dialog
	 * always posts.
	 */
	protected void showNewGameDialog(final Player player) {
		if (showingExitDialog) {
			shouldShowNewGameDialog = true;
			playerWhoProposedNewGame = player;
		} else {
			if (BaseActivity.getCurrentActivity() == null) {
				showNotification(String.format(getContext().getString(R.string.PLAY_OFFER_RESTART_1s), player.getName()));
			}
			MessageBuilder builder = new MessageBuilder();
			builder.setTitle(getContext().getString(R.string.MB_OPPREQ));
			builder.setMessage(String.format(getContext().getString(R.string.PLAY_OFFER_RESTART_1s), player.getName()));
			// Refusing sends ACTION_REFUSED and, on a table where isMyTable holds, a BAR table
			// operation: for this user's own pid when another player owns the table, for the
			// proposer's pid when this user owns it. Subclasses react through onRestartRefused.
			builder.addOption(getContext().getString(R.string.no), new OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					TCPClient.getSharedClient().sendPlay(PlayCommand.ACTION_REFUSED, player.getPid(), table.getTid());
					if (me.isMyTable(table)) {
						if (table.getOwner() != me.getPid()) {
							TCPClient.getSharedClient().sendTableOp(me.getPid(), table.getTid(), TCPClient.TableOpMode.BAR);
						} else {
							TCPClient.getSharedClient().sendTableOp(player.getPid(), table.getTid(), TCPClient.TableOpMode.BAR);
						}
					}
					onRestartRefused();
				}
			});
			builder.addOption(getContext().getString(R.string.yes), new OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					TCPClient.getSharedClient().sendPlay(PlayCommand.RESTART_OK, player.getPid(), table.getTid());
					onRestartAccepted();
				}
			});
			// Cancelling the dialog is handled exactly like pressing "no".
			builder.setCancelListener(new OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					TCPClient.getSharedClient().sendPlay(PlayCommand.ACTION_REFUSED, player.getPid(), table.getTid());
					if (me.isMyTable(table)) {
						if (table.getOwner() != me.getPid()) {
							TCPClient.getSharedClient().sendTableOp(me.getPid(), table.getTid(), TCPClient.TableOpMode.BAR);
						} else {
							TCPClient.getSharedClient().sendTableOp(player.getPid(), table.getTid(), TCPClient.TableOpMode.BAR);
						}
					}
					onRestartRefused();
				}
			});
			Messenger.getInstance().postMessage(builder.create(), true);
		}
	}
}
