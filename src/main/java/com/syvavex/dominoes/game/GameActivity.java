/*
 * Runs the dominoes game screen: it binds the table and game state that the shared TCP client
 * holds to the board, status line, clock and buttons, and turns taps, dialogs and menu picks into
 * play, table and invite commands for the server. onResume fetches the current table and registers
 * this activity and the board as listeners; onPause removes the same listeners, so every resume
 * must be matched by a pause. Table and state callbacks then refresh button visibility. A cover
 * view hides the board until its rendering reports that it is initialized.
 */
package com.syvavex.dominoes.game;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.syvavex.base.SoundEngine;
import com.syvavex.base.chat.ChatActivity;
import com.syvavex.base.game.BaseGameActivity;
import com.syvavex.base.game.StatusLine;
import com.syvavex.base.game.model.Color;
import com.syvavex.base.mainhall.PreferencesActivity;
import com.syvavex.base.model.BaseTable;
import com.syvavex.base.model.DataProvider;
import com.syvavex.base.model.InviteType;
import com.syvavex.base.model.Player;
import com.syvavex.base.model.TCPClient;
import com.syvavex.base.model.TableOptions;
import com.syvavex.base.support.WebViewActivity;
import com.syvavex.dominoes.DominoesApplication;
import com.syvavex.dominoes.R;
import com.syvavex.dominoes.game.model.GameState;
import com.syvavex.dominoes.mainhall.CreateTableActivity;
import com.syvavex.dominoes.model.Table;
import com.sebbia.utils.Log;

public class GameActivity extends BaseGameActivity implements
		GameBoard.OnInitializedListener, BaseTable.OnTableChangedListener {

	public static final int MENU_EMAIL = 1;
	public static final int MENU_OPTIONS = 2;
	public static final int MENU_PREFERENCES = 3;
	public static final int MENU_HELP = 4;
	public static final int MENU_RECONNECT = 5;
	public static final int MENU_CLOSE = 6;

	/**
	 * Shared by every instance of this screen, so the invite flood limit holds across reopenings;
	 * both are counted in whole seconds.
	 */
	private static double inviteLastUse = 0;
	private static int inviteUseCount = 0;

	@Override
	protected Table getTable() {
		return (Table) table;
	}

	@Override
	protected GameState getState() {
		return (GameState) state;
	}

	private GameBoard gameBoard;

	private Button resignButton;
	private Button abortButton;
	private Button chatButton;

	private View screen;

	@Override
	protected int getLayout() {
		return R.layout.game;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		gameBoard = (GameBoard) findViewById(R.id.gameBoard);
		// The colour is a packed ARGB int with full alpha.
		statusLine.setTextColor(0xFFF2DA28);
		statusLine.setTextSize(16.0f);

		statusLine
				.setOnStatusLineButtonClickListener(new StatusLine.OnStatusLineButtonClickListener() {
					@Override
					public void onUndoClicked() {

					};

					@Override
					public void onStartClicked() {
						// Start and Continue show a wait message first and then send the command
						// for the current player at this table.
						TCPClient cli = TCPClient.getSharedClient();
						DataProvider dp = cli.getDataProvider();
						statusLine.displayMessage(R.string.VARI_PLEASE_WAIT);
						cli.sendPlay(TCPClient.PlayCommand.START, dp.getCurrentPlayer()
								.getPid(), table.getTid());
					}

					@Override
					public void onNewGameClicked() {
						TCPClient cli = TCPClient.getSharedClient();
						DataProvider dp = cli.getDataProvider();
						// New Game sends RESTART before showing its message, which is the reverse
						// of the order used by Start and Continue.
						cli.sendPlay(TCPClient.PlayCommand.RESTART, dp.getCurrentPlayer()
								.getPid(), table.getTid());
						statusLine.displayMessage(R.string.PLAY_NO_START);

					}

					@Override
					public void onContinueClicked() {

						TCPClient cli = TCPClient.getSharedClient();
						DataProvider dp = cli.getDataProvider();
						statusLine.displayMessage(R.string.VARI_PLEASE_WAIT);
						cli.sendPlay(TCPClient.PlayCommand.CONTINUE, dp
								.getCurrentPlayer().getPid(), table.getTid());
					}

					@Override
					public void onShowClicked() {

					};
				});

		// Raising the clock and ban button keeps them drawn above their siblings in the right
		// column.
		rightColumn.bringChildToFront(clockView);
		rightColumn.bringChildToFront(banButton);

		abortButton = (Button) findViewById(R.id.abortButton);
		resignButton = (Button) findViewById(R.id.resignButton);
		chatButton = (Button) findViewById(R.id.chatButton);

		screen = findViewById(R.id.screen);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The cover view is shown on every resume and hidden again only by
		// onOpenglFinishedInitialization.
		screen.setVisibility(View.VISIBLE);

		// The table can change between pauses, so it is fetched again from the data provider on
		// each resume; when it is null nothing is bound and no listeners are added.
		table = (Table) TCPClient.getSharedClient().getDataProvider()
				.getMyTable();

		if (table != null) {
			table.addOnTableChangedListener(this);

			state = (GameState) table.getGameState();

			statusLine.setState(state);
			clockView.setState(table, state);
			reconnectionView.setState(state);
			miniChat.setDataSource(table);

			// The board gets the state before it is registered as its listener, so its first
			// callbacks find a state to draw.
			gameBoard.setState(getState());
			getState().addOnPositionChangeListener(gameBoard);
			getState().addOnGameStateChangedListener(gameBoard);
			getState().addOnGameStateChangedListener(this);
			refreshTableDescription();
			refreshGameRules();
			refreshTickets();
			refreshBanButtonVisibility();
			refreshInviteButtonVisibility();
			refreshInfoBarButtonsVisibility();

			// If the board finished initializing before this point, the callback is run directly;
			// otherwise the board calls it later through the listener.
			if (gameBoard.isInitialized())
				onOpenglFinishedInitialization();
			else
				gameBoard.setOnInitializedListener(this);

			// we are opening the activity, so sounds must go on...
			SoundEngine.getInstance().setGameTableVisible(true);

			// In board-testing builds the chat button is repurposed to load a test position
			// instead of its usual action.
			if (((DominoesApplication) DominoesApplication.getInstance())
					.allowBoardTesting()) {
				chatButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						getState().testPosition();
					}
				});
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		if (table != null) {
			// A visible progress indicator is cleared so that the status line is visible again
			// when the screen next resumes.
			if (connectionProblemsIndicator.getVisibility() == View.VISIBLE)
				onConnectionProblemsEnd();

			// The listeners are removed in the reverse order of onResume, so a paused screen gets
			// no table or state callbacks.
			table.removeOnTableChangedListener(this);
			getState().removeOnGameStateChangedListener(this);
			getState().removeOnGameStateChangedListener(gameBoard);
			getState().removeOnPositionChangeListener(gameBoard);
			gameBoard.setOnInitializedListener(null);

			// we are hiding so sounds must go off...
			SoundEngine.getInstance().setGameTableVisible(false);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Any OK result is read for table options, which CreateTableActivity returns after being
		// started from the options menu; a result without options sends nothing.
		if (resultCode == Activity.RESULT_OK) {
			TableOptions tblOptions = (TableOptions) data
					.getSerializableExtra("TABLE_OPTIONS");

			if (tblOptions != null)
				TCPClient.getSharedClient().sendTable(table.getTid(),
						tblOptions);
		}
	}

	@Override
	public void onBackPressed() {
		showExitDialog();
	}

	private void refreshInfoBarButtonsVisibility() {
	}

	/**
	 * Allows at most three invites in a window of about five seconds, and at most one per clock
	 * second. For example, clicks at seconds 100, 101 and 102 send invites and raise the count to
	 * 3. A click at 103 is refused but still raises the count to 4 and leaves the last use at 102.
	 * A click at 108 is 6 seconds later, so the count is reset and the invite is sent.
	 */
	public void onInviteEveryoneButtonClick(View v) {
		// anti flood
		if (System.currentTimeMillis() / 1000 - inviteLastUse > 0.5) {
			if (System.currentTimeMillis() / 1000 - inviteLastUse > 5.0)
				inviteUseCount = 0;
			// 3 invites / 5 seconds max
			if (inviteUseCount++ < 3) {
				inviteLastUse = System.currentTimeMillis() / 1000;
				TCPClient.getSharedClient().sendInvite(-2, table.getTid(),
						InviteType.ALL);
				// The confirmation is posted as a local message tied to this table id.
				TCPClient
						.getSharedClient()
						.getDataProvider()
						.showMessage(
								"> "
										+ DominoesApplication
												.getInstance()
												.getString(R.string.TABLE_INVITATION_SENT),
								table.getTid(), 0);

			}
		}
		return;
	};

	public void onInviteButtonClick(View v) {
		Intent i = new Intent(this, ChatActivity.class);
		i.putExtra("intent_extra_table_id", table.getTid());
		i.putExtra("intent_extra_allow_invites_button", true);
		i.putExtra("intent_extra_players_only", true);
		startActivity(i);
	}

	public void onJoinButtonClick(View v) {

		TCPClient.getSharedClient()
				.getDataProvider()
				.joinTable(this, table.getTid(), TCPClient.JoinMode.PLAY, false);
	}

	/**
	 * The player is read when the dialog is built, and RESIGN is sent only if the player confirms.
	 */
	public void onResignButtonClick(View v) {
		final Player me = TCPClient.getSharedClient().getDataProvider()
				.getCurrentPlayer();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.MB_CONFIRM);
		builder.setMessage(R.string.PLAY_ASK_RESIGN);
		builder.setNegativeButton(R.string.no, null);

		builder.setPositiveButton(R.string.yes,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						TCPClient.getSharedClient().sendPlay(
								TCPClient.PlayCommand.RESIGN, me.getPid(), table.getTid());
					}
				});

		final AlertDialog dlg = builder.create();
		dlg.show();
	}

	public void onAbortButtonClick(View v) {

		final Player me = TCPClient.getSharedClient().getDataProvider()
				.getCurrentPlayer();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.PLAY_SELF_ABORT);
		builder.setNegativeButton(R.string.no, null);

		builder.setPositiveButton(R.string.yes,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// After ABORT is sent, the progress view stays up until a reject, round
						// end or game end callback hides it.
						TCPClient.getSharedClient().sendPlay(TCPClient.PlayCommand.ABORT,
								me.getPid(), table.getTid());
						statusLine.displayMessage(R.string.PLAY_WAIT_CONFIRM);
						showProgressView();
					}
				});

		final AlertDialog dlg = builder.create();
		dlg.show();
	}

	public void onOtherButtonClick(View v) {
		openOptionsMenu();
	}

	public void onBanButtonClick(View v) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.MB_WARNING);
		builder.setMessage(R.string.PLAY_ASK_BAR);
		builder.setNegativeButton(R.string.no, null);

		builder.setPositiveButton(R.string.yes,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						TCPClient cli = TCPClient.getSharedClient();
						DataProvider dp = cli.getDataProvider();
						// Compares player objects by reference to choose the seat that is not the
						// current player's; nothing is sent when that seat is empty.
						Player pl = (table.getPlayer(0) == dp
								.getCurrentPlayer()) ? table.getPlayer(1)
								: table.getPlayer(0);

						if (pl != null)
							TCPClient.getSharedClient().sendTableOp(
									pl.getPid(), table.getTid(),
									TCPClient.TableOpMode.BAR);
					}
				});

		final AlertDialog dlg = builder.create();
		dlg.show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_EMAIL, 0, R.string.menu_email_game).setIcon(
				R.drawable.ic_menu_send);
		menu.add(0, MENU_OPTIONS, 0, R.string.menu_options).setIcon(
				R.drawable.ic_menu_manage);
		menu.add(0, MENU_PREFERENCES, 0, R.string.menu_preferences).setIcon(
				R.drawable.ic_menu_preferences);
		menu.add(0, MENU_HELP, 0, R.string.menu_help).setIcon(
				R.drawable.ic_menu_help);
		menu.add(0, MENU_RECONNECT, 0, R.string.menu_reconnect).setIcon(
				R.drawable.ic_menu_refresh);
		menu.add(0, MENU_CLOSE, 0, R.string.menu_close_table).setIcon(
				R.drawable.ic_menu_home);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		Player me = TCPClient.getSharedClient().getDataProvider()
				.getCurrentPlayer();
		// Email is enabled only when the player has statistics and their registration field equals
		// -1.
		menu.findItem(MENU_EMAIL).setEnabled(
				me.getStatistics() != null
						&& me.getStatistics().registration == -1);
		// Table options can be changed only by a seated player while a seat is still open.
		menu.findItem(MENU_OPTIONS).setEnabled(
				state.imPlaying() && !table.isAllPlaying());
		return super.onPrepareOptionsMenu(menu);
	}

	public void onPreferencesClicked(View v) {
		Intent preferencesIntent = new Intent(this, PreferencesActivity.class);
		startActivity(preferencesIntent);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case MENU_EMAIL:
			TCPClient cli = TCPClient.getSharedClient();
			DataProvider dp = cli.getDataProvider();
			cli.sendService(TCPClient.ServiceType.EMAIL, dp.getCurrentPlayer().getPid(),
					table.getTid());
			dp.showMessage(getString(R.string.MB_SENDINGMAIL), table.getTid(),
					0);
			break;
		case MENU_OPTIONS:
			Intent createIntent = new Intent(this, CreateTableActivity.class);
			// The current options are passed in as defaults, and the edited set comes back through
			// onActivityResult under TABLE_OPTIONS.
			createIntent.putExtra("DEFAULT_OPTIONS",
					table.getOpt());
			startActivityForResult(createIntent, 0);
			break;
		case MENU_PREFERENCES:
			onPreferencesClicked(null);
			break;

		case MENU_HELP:
			Intent intent = new Intent(this, WebViewActivity.class);
			intent.putExtra("help/help.html", true);
			startActivity(intent);
			break;
		case MENU_RECONNECT:
			reconnect();
			break;
		case MENU_CLOSE:
			showExitDialog();
			break;
		}
		// The super call runs for every item, including ids this switch does not handle.
		return super.onMenuItemSelected(featureId, item);
	}

	private void refreshTableDescription() {
	}

	private void refreshGameRules() {
	}

	private void refreshTickets() {
	}

	/**
	 * The ban button is shown only to the table owner while they are seated, both seats are filled
	 * and no game is in progress.
	 */
	private void refreshBanButtonVisibility() {
		Player me = TCPClient.getSharedClient().getDataProvider()
				.getCurrentPlayer();
		if (state.imPlaying() && table.getOwner() == me.getPid()
				&& !state.isGameInProgress() && table.isAllPlaying())
			banButton.setVisibility(View.VISIBLE);
		else
			banButton.setVisibility(View.GONE);
	}

	private void refreshInviteButtonVisibility() {
		// The top clock and the invite button always take opposite visibility: watchers and full
		// tables see the clock, while a seated player with an open seat sees the invite button.
		if (state.imWatching() || table.isAllPlaying()) {
			clockView.setTopClockVisible(true);
			inviteButton.setVisibility(View.GONE);
		} else {
			clockView.setTopClockVisible(false);
			inviteButton.setVisibility(View.VISIBLE);
		}
	}

	private void onOpponentFound() {
		refreshBanButtonVisibility();
		refreshInviteButtonVisibility();
	}

	private void onOpponentLeft() {
		refreshBanButtonVisibility();
		refreshInviteButtonVisibility();
	}

	@Override
	public void onPlayersChanged() {
		refreshTableDescription();
		refreshInfoBarButtonsVisibility();

		// Both the black and the white seat must be filled for the table to count as having an
		// opponent; otherwise the opponent-left path runs.
		if (!((table.getBlackPlayer() == null) || (table.getWhitePlayer() == null)))
			onOpponentFound();
		else
			onOpponentLeft();
	}

	@Override
	public void onPlayersSwap() {
	}

	@Override
	public void onOptionsChanged() {
		refreshGameRules();
		refreshTableDescription();
		refreshTickets();
	}

	@Override
	public void onTurnChanged(Color playerTurn) {
	}

	@Override
	public void onGameStarted() {
		Log.d("on game started");
		refreshBanButtonVisibility();
		refreshInfoBarButtonsVisibility();
		// Resign and abort are usable only between game start and game finish.
		resignButton.setVisibility(View.VISIBLE);
		abortButton.setVisibility(View.VISIBLE);
	}

	@Override
	public void onGameFinished() {
		Log.d("on game finished");
		refreshBanButtonVisibility();
		refreshInfoBarButtonsVisibility();
		hideProgressView();
		resignButton.setVisibility(View.GONE);
		abortButton.setVisibility(View.GONE);
	}

	@Override
	public void onRoundStarted() {
		Log.d("on round started");
	}

	@Override
	public void onRoundFinished() {
		Log.d("on round finished");
		hideProgressView();
	}

	@Override
	public void onPhaseChanged() {
	}

	@Override
	public void onScoreChanged() {
	}

	@Override
	public void onOpponentLostConnection() {
	}

	@Override
	public void onOpponentReconnected() {

	}

	private void showProgressView() {
		connectionProblemsIndicator.setVisibility(View.VISIBLE);
	}

	private void hideProgressView() {
		connectionProblemsIndicator.setVisibility(View.GONE);
	}

	@Override
	public void onConnectionProblemsStart() {
		showProgressView();
		statusLine.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onConnectionProblemsEnd() {
		hideProgressView();
		statusLine.setVisibility(View.VISIBLE);
	}

	@Override
	public void onReject() {
		hideProgressView();
	}

	@Override
	public void onOpenglFinishedInitialization() {
		// The callback can come from the board's rendering side, so the layout change and the
		// hiding of the cover view are posted to the UI thread.
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				statusLine.setLayoutParams(gameBoard.getStatusLineLayout());

				screen.setVisibility(View.GONE);
			}
		});
	}

}
