/*
 * Base screen for a game table. It inflates a layout supplied by the subclass, finds the shared
 * status line, clock, reconnection panel, mini chat and buttons, and provides the exit flow.
 * showExitDialog picks between a three-option forfeit, reconnect or cancel warning and a plain
 * confirm, depending on the game state. Each dialog is bracketed by onExitDialogAppear and
 * onExitDialogDisapper on that state. leaveTable and reconnect act through the shared TCP client.
 * The table and state fields are read here but never assigned in this class, so table must be set
 * before the chat opens or reconnect runs.
 */
package com.syvavex.base.game;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;

import com.syvavex.base.BaseActivity;
import com.syvavex.base.BaseApplication;
import com.syvavex.base.Messenger;
import com.syvavex.base.R;
import com.syvavex.base.TabBarActivity;
import com.syvavex.base.chat.ChatActivity;
import com.syvavex.base.chat.MiniChatView;
import com.syvavex.base.game.model.BaseGameState;
import com.syvavex.base.game.model.NotificationService;
import com.syvavex.base.game.model.OnGameStateChangedListener;
import com.syvavex.base.model.BaseTable;
import com.syvavex.base.model.TCPClient;

/**
 * Экран который отображает основной геймплей
 */
public abstract class BaseGameActivity extends BaseActivity implements
		BaseTable.OnTableChangedListener, OnGameStateChangedListener {
	/**
	 * Screen size in pixels, read once from the default display when the class loads, so later
	 * rotation does not change these values.
	 */
	protected static final int VIEW_WIDTH;
	protected static final int VIEW_HEIGHT;

	static {
		// The application context is used because the static initializer runs before any activity
		// instance exists.
		WindowManager mgr = (WindowManager) BaseApplication.getInstance()
				.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		mgr.getDefaultDisplay().getMetrics(metrics);

		VIEW_WIDTH = metrics.widthPixels;
		VIEW_HEIGHT = metrics.heightPixels;
	}
	/**
	 * Корневой элемент окна
	 */
	protected ViewGroup rootElement;
	/**
	 * Правая колонка экрана
	 */
	protected ViewGroup rightColumn;
	/**
	 * Строка состояния
	 */
	protected StatusLine statusLine;
	/**
	 * Часы партии
	 */
	protected ClockView clockView;
	/**
	 * Представление мини-чата
	 */
	protected MiniChatView miniChat;
	/**
	 * Кнопка "пригласить друга"
	 */
	protected Button inviteButton;
	/**
	 * Кнопка "забанить оппонента"
	 */
	protected Button banButton;
	/**
	 * Представление окна opponent lost connection
	 */
	protected ReconnectionView reconnectionView;
	/**
	 * Индикатор проблем со связью
	 */
	protected ProgressBar connectionProblemsIndicator;
	/**
	 * Текущий стейт игры
	 */
	protected BaseGameState state;
	/**
	 * Table shown on this screen; onChatButtonClick and reconnect dereference it without a null
	 * check.
	 */
	protected BaseTable table;

	protected BaseTable getTable() {
		return table;
	}

	protected BaseGameState getState() {
		return state;
	}

	/**
	 * Возвращает идентификатор разметки для текущей игры, которую нужно
	 * отобразить
	 */
	protected abstract int getLayout();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout must be set before the lookups below, which search inside it. Every subclass
		// layout must contain all of these ids, and miniChat is used immediately.
		setContentView(getLayout());

		// Находим элементы окна
		rootElement = (ViewGroup) findViewById(R.id.rootElement);
		rightColumn = (ViewGroup) findViewById(R.id.rightColumn);
		statusLine = (StatusLine) findViewById(R.id.statusLine);
		clockView = (ClockView) findViewById(R.id.clock);
		reconnectionView = (ReconnectionView) findViewById(R.id.reconnectionDialog);
		miniChat = (MiniChatView) findViewById(R.id.miniChatView);
		connectionProblemsIndicator = (ProgressBar) findViewById(R.id.connectionProblemsIndicator);
		banButton = (Button) findViewById(R.id.banButton);
		inviteButton = (Button) findViewById(R.id.inviteButton);

		// Работаем с кликом по мини-чату
		miniChat.setOnTouchListener(new View.OnTouchListener() {
			// Position and time of the last ACTION_DOWN, kept between calls so they can be
			// compared on ACTION_UP.
			private float startX;
			private float startY;
			private long startTime;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					startX = event.getX();
					startY = event.getY();
					startTime = System.currentTimeMillis();
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					if (Math.abs(event.getX() - startX) < 10
							&& Math.abs(event.getY() - startY) < 10
							&& System.currentTimeMillis() - startTime < 500) {
						onChatButtonClick(null);
					}
				}
				return false;
			}
		});
	}

	/**
	 * Opens the full chat for this table, passing the table id and a flag that enables the invite
	 * button. The View argument is unused, so the mini-chat tap can pass null.
	 */
	public void onChatButtonClick(View v) {
		Intent intent = new Intent(this, ChatActivity.class);
		intent.putExtra("intent_extra_table_id", table.getTid());
		intent.putExtra("intent_extra_allow_invites_button", true);
		startActivity(intent);
	}

	/**
	 * Показывает диалог выхода из-за стола
	 */
	protected void showExitDialog() {
		// A user who is playing a running game gets the forfeit warning with three choices.
		// Watchers, and players between games, get a plain confirm.
		if ((state != null) && state.imPlaying() && state.isGameInProgress()) {
			// Each option and the cancel listener call onExitDialogDisapper once, passing true
			// only when the table is being left.
			state.onExitDialogAppear();
			Messenger.MessageBuilder builder = new Messenger.MessageBuilder();
			builder.setTitle(getString(R.string.MB_WARNING));
			builder.setMessage(getString(R.string.TABLE_ASK_CLOSE)
					+ getString(R.string.LOGIN_RC_FORCE));
			builder.addOption(getString(R.string.MB_CLOSE_FORFEIT),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							leaveTable();
							state.onExitDialogDisapper(true);
						}
					});
			builder.addOption(getString(R.string.MB_RECONNECTION),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							reconnect();
							state.onExitDialogDisapper(false);
						}
					});
			builder.addOption(getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							state.onExitDialogDisapper(false);
						}
					});
			builder.setCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					state.onExitDialogDisapper(false);
				}
			});
			Messenger.Message message = builder.create();
			message.threeButtons = true;
			Messenger.getInstance().postMessage(message);
		} else {
			// state may be null in this branch, unlike the one above, so every callback checks it
			// again.
			if (state != null) {
				state.onExitDialogAppear();
			}
			Messenger.MessageBuilder builder = new Messenger.MessageBuilder();
			builder.setTitle(getString(R.string.TABLE_CLOSE_TITLE));
			builder.setMessage(getString(R.string.TABLE_WARN_NORMAL));
			builder.addOption(getString(R.string.ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							leaveTable();
							if (state != null) {
								state.onExitDialogDisapper(true);
							}
						}
					});
			builder.addOption(getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (state != null) {
								state.onExitDialogDisapper(false);
							}
						}
					});
			builder.setCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (state != null) {
						state.onExitDialogDisapper(false);
					}
				}
			});

			Messenger.getInstance().postMessage(builder.create());
		}
	}

	/** Выходит из стола */
	protected void leaveTable() {
		// Only sends the leave request through the shared client's data provider; nothing on this
		// screen is torn down here.
		TCPClient.getSharedClient().getDataProvider().leaveTable();
	}

	/**
	 * Drops the current game and starts a fresh connection. It stops the notification service when
	 * only watching, resets the table's game state, hides the game tab, switches to the main hall,
	 * then asks the client to reconnect. Exceptions from these steps are caught and dropped, so
	 * the steps before the failing one stay in effect.
	 */
	protected void reconnect() {
		// The watching check reads the game state before resetGameState runs below.
		if (table.getGameState().imWatching()) {
			Intent intent = new Intent(this, NotificationService.class);
			stopService(intent);
		}
		try {
			table.resetGameState();
			TabBarActivity.setTabVisible(TabBarActivity.Tab.GAME, false);
			TabBarActivity.switchToTab(TabBarActivity.Tab.MAIN_HALL);
			TCPClient.getSharedClient().reconnect();
		} catch (Exception e) {
		}
	}
}
