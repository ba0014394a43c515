/*
 * Panel shown while the opponent is disconnected. It counts down the reconnection timer and, once
 * the timer is ready, swaps the wait view for a choice to abort, claim the win or wait again. Each
 * choice is sent to the server through the shared TCP client. setState binds a game state and its
 * timer and shows or hides the panel to match. Losing the opponent shows the panel, while
 * reconnection or the game finishing hides it; isListeningToState guards listener registration.
 */
package com.syvavex.base.game;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.syvavex.base.R;
import com.syvavex.base.game.model.BaseGameState;
import com.syvavex.base.game.model.Color;
import com.syvavex.base.game.model.OnGameStateChangedListener;
import com.syvavex.base.game.model.ReconnectionTimer;
import com.syvavex.base.model.Player;
import com.syvavex.base.model.TCPClient;
import com.sebbia.utils.Log;

/**
 * Представление окна reconnection dialog, которое появляется тогда, когда
 * оппонент вышел из игры (или просто потерял связь с сервером).
 */
public class ReconnectionView extends FrameLayout implements
		OnGameStateChangedListener, ReconnectionTimer.OnTimerTickListener {
	private BaseGameState state;
	private ReconnectionTimer timer;

	private ViewGroup waitContainer;
	private TextView waitTimeView;
	private ViewGroup chooseContainer;
	private TextView chooseTimeView;
	private Button abortButton;
	private Button takeWinButton;
	private Button waitAgainButton;

	/**
	 * True between startListening and stopListening, so listeners are not added or removed twice
	 * in a row.
	 */
	private boolean isListeningToState;

	public ReconnectionView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		waitContainer = (ViewGroup) findViewById(R.id.waitContainer);
		waitTimeView = (TextView) waitContainer.findViewById(R.id.timeView);

		chooseContainer = (ViewGroup) findViewById(R.id.chooseContainer);
		chooseTimeView = (TextView) chooseContainer.findViewById(R.id.timeView);
		abortButton = (Button) chooseContainer.findViewById(R.id.abort);
		takeWinButton = (Button) chooseContainer.findViewById(R.id.takeWin);
		waitAgainButton = (Button) chooseContainer.findViewById(R.id.waitAgain);

		// Button handlers need the shared client, so they are skipped in the layout editor.
		if (!isInEditMode()) {
			// The current player and client are captured once at inflation, not read again on each
			// click.
			final Player me = TCPClient.getSharedClient().getDataProvider()
					.getCurrentPlayer();
			final TCPClient client = TCPClient.getSharedClient();
			abortButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if ((timer != null) && (state != null)) {
						client.sendTableOp(me.getPid(), state.getTable()
								.getTid(), timer.isPm() ? TCPClient.TableOpMode.ABORT_PM
								: TCPClient.TableOpMode.ABORT_R);
					}
				}
			});
			takeWinButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (me == null) {
						throw new RuntimeException();
					}
					if (state.getTable() == null) {
						throw new RuntimeException();
					}
					if ((timer != null) && (state != null)) {
						client.sendTableOp(me.getPid(), state.getTable()
								.getTid(), timer.isPm() ? TCPClient.TableOpMode.WIN_PM
								: TCPClient.TableOpMode.WIN_R);
					}
				}
			});
			waitAgainButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if ((timer != null) && (state != null)) {
						// Wait again sends a service request with 0 as its numeric argument and
						// the table id.
						client.sendService(timer.isPm() ? TCPClient.ServiceType.PM_WAIT
								: TCPClient.ServiceType.R_WAIT, 0, state.getTable()
								.getTid());
					}
				}
			});
		}
	}

	private void startListening() {
		if (!isListeningToState) {
			isListeningToState = true;
			if (state != null) {
				state.addOnGameStateChangedListener(this);
			}
			if (timer != null) {
				timer.addOnTimerTickListener(this);
			}
		}
	}

	private void stopListening() {
		if (isListeningToState) {
			isListeningToState = false;
			if (state != null) {
				state.removeOnGameStateChangedListener(this);
			}
			if (timer != null) {
				timer.removeOnTimerTickListener(this);
			}
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (!isInEditMode()) {
			startListening();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (!isInEditMode()) {
			stopListening();
		}
	}

	public BaseGameState getState() {
		return state;
	}

	public void setState(BaseGameState state) {
		// Listeners are removed from the old state and timer before the fields change, then added
		// to the new ones.
		stopListening();
		this.state = state;
		timer = state.getReconnectionTimer();
		startListening();
		// A timer means the opponent is away, so the panel is shown and the time drawn; otherwise
		// the panel is hidden.
		if (timer != null) {
			onOpponentLostConnection();
			onTimerTick();
		} else {
			onOpponentReconnected();
		}
	}

	@Override
	public void onTimerTick() {
		if (timer != null) {
			int time = timer.getSecondsRemaining();
			// For example, 90 seconds shows "01:30" in both containers.
			String timeStr = String.format("%02d:%02d", time / 60, time % 60);
			waitTimeView.setText(timeStr);
			chooseTimeView.setText(timeStr);
			// When the timer becomes ready, the wait view is replaced by the choice buttons.
			if (timer.isReady()) {
				waitContainer.setVisibility(View.GONE);
				chooseContainer.setVisibility(View.VISIBLE);
			} else {
				waitContainer.setVisibility(View.VISIBLE);
				chooseContainer.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onTimerReady() {
		onTimerTick();
	}

	@Override
	public void onGameStarted() {
	}

	@Override
	public void onGameFinished() {
		// A finished game no longer needs the panel, so it is hidden the same way as on
		// reconnection.
		onOpponentReconnected();
	}

	@Override
	public void onRoundStarted() {
	}

	@Override
	public void onRoundFinished() {
	}

	@Override
	public void onScoreChanged() {
	}

	@Override
	public void onTurnChanged(Color playerTurn) {
	}

	@Override
	public void onPhaseChanged() {
	}

	@Override
	public void onOpponentLostConnection() {
		Log.d("Showing reconnection dialog");
		setVisibility(View.VISIBLE);
		// Reads the timer from state again and registers for its ticks, then draws the current
		// time at once.
		timer = state.getReconnectionTimer();
		timer.addOnTimerTickListener(this);
		onTimerTick();
	}

	@Override
	public void onOpponentReconnected() {
		Log.d("Hidding reconnection dialog");
		setVisibility(View.GONE);
		// Clearing the timer makes later ticks and button taps do nothing until the next
		// connection loss.
		if (timer != null) {
			timer.removeOnTimerTickListener(this);
			timer = null;
		}
	}

	@Override
	public void onConnectionProblemsStart() {
	}

	@Override
	public void onConnectionProblemsEnd() {
	}

	@Override
	public void onReject() {
	}
}
