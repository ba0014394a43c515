/*
 * Shows both players' clocks, names, ratings, avatars and scores, with the local player's color at
 * the bottom and the other color on top. setState binds a table, a game state and its clock,
 * subscribes to all three, and redraws once the panels exist. onFinishInflate and setState may
 * come in either order, since each redraws only after the other has run. A clock tick updates only
 * the ticking side's time, while score, player and option changes redraw both sides.
 */
package com.syvavex.base.game;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvavex.base.R;
import com.syvavex.base.chat.ChatPlayerInfoActivity;
import com.syvavex.base.game.model.BaseGameState;
import com.syvavex.base.game.model.Clock;
import com.syvavex.base.game.model.Color;
import com.syvavex.base.game.model.OnClockListener;
import com.syvavex.base.game.model.OnGameStateChangedListener;
import com.syvavex.base.model.BaseTable;
import com.syvavex.base.model.Player;

/**
 * Представление часов с отображением счета в игре
 */
public class ClockView extends LinearLayout implements OnClockListener,
		OnGameStateChangedListener, BaseTable.OnTableChangedListener {

	/**
	 * Widgets of one side plus the values last shown there. Tick and activation events are matched
	 * against playerColor.
	 */
	private static class PlayerClockView implements Player.OnAvatarChangedListener {
		Player player;
		private Color playerColor;
		private CharSequence score;
		private int seconds;
		private boolean active;
		
		private ViewGroup root;
		private TextView timeView;
		private TextView nameView;
		private TextView ratingView;
		private TextView scoreView;
		private ImageView avatarView;
		
		private PlayerClockView(ViewGroup root) {
			this.root = root;

			timeView = (TextView) root.findViewById(R.id.time);
			nameView = (TextView) root.findViewById(R.id.name);
			ratingView = (TextView) root.findViewById(R.id.rating);
			scoreView = (TextView) root.findViewById(R.id.score);
			avatarView = (ImageView) root.findViewById(R.id.avatar);

			// Tapping a side opens info for the seated player; taps on an empty seat do nothing.
			root.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (player != null) {
						Intent playerInfoIntent = new Intent(root.getContext(),
								ChatPlayerInfoActivity.class);
						playerInfoIntent.putExtra("PLAYER_EXTRA",
								player.getPid());
						root.getContext().startActivity(playerInfoIntent);
					}
				}
			});
		}

		/**
		 * Moves the avatar listener from the old player to the new one, so a later avatar download
		 * for a departed player does not reach this side. Passing null clears the name, rating and
		 * avatar.
		 */
		private void setPlayer(Player player) {
			if (this.player != null) {
				this.player.removeOnAvatarChangedListener(this);
			}
			this.player = player;
			if (player == null) {
				nameView.setText("");
				ratingView.setText("");
				avatarView.setImageBitmap(null);
			} else {
				nameView.setText(player.getName());
				ratingView.setText(Integer.toString(player.getRating()));
				avatarView.setImageBitmap(player
						.getAvatar(Player.AvatarSize.MEDIUM));
			}
			if (this.player != null) {
				this.player.addOnAvatarChangedListener(this);
			}
		}

		private void setPlayerColor(Color playerColor) {
			this.playerColor = playerColor;
			// BLACK gets a black time box with white text. Any other color, including null, gets
			// the reverse.
			if (playerColor == Color.BLACK) {
				timeView.setBackgroundColor(0xff000000);
				timeView.setTextColor(0xffffffff);
				scoreView.setTextColor(0xffffffff);
			} else {
				timeView.setBackgroundColor(0xffffffff);
				timeView.setTextColor(0xff000000);
				scoreView.setTextColor(0xff000000);
			}
		}

		private void setScore(CharSequence score) {
			this.score = score;
			scoreView.setText(score);
		}

		private void setSeconds(int seconds) {
			this.seconds = seconds;
			// Minutes and seconds, e.g. 125 shows "02:05". Minutes are not capped at 59, so 3725
			// shows "62:05".
			timeView.setText(String.format("%02d:%02d", seconds / 60,
					seconds % 60));
		}

		private void setActive(boolean active) {
			this.active = active;
			if (active) {
				// The turn mark is drawn to the left of the time only on the side whose clock
				// runs.
				Drawable turnMark = root.getResources().getDrawable(
						R.drawable.turn_mark);
				timeView.setCompoundDrawablesWithIntrinsicBounds(turnMark, null,
						null, null);
			} else {
				timeView.setCompoundDrawablesWithIntrinsicBounds(null, null,
						null, null);
			}
		}

		@Override
		public void onNewAvatarDownloaded() {
			avatarView.setImageBitmap(player.getAvatar(Player.AvatarSize.MEDIUM));
		}
	}

	private ViewGroup bottomClockContainer;
	private ViewGroup topClockContainer;

	private PlayerClockView topClock;
	private PlayerClockView bottomClock;

	private Clock clock;
	protected BaseGameState state;
	private BaseTable table;

	/**
	 * Inflation constructor; the child panels are looked up later, in onFinishInflate.
	 */
	public ClockView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Включает и выключает отображение показания часов сверху */
	public void setTopClockVisible(boolean visible) {
		// INVISIBLE rather than GONE keeps the space, so the rest of the layout does not shift.
		topClockContainer.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
	}

	/** Включает и выключает отображение показания часов снизу */
	public void setBottomClockVisible(boolean visible) {
		bottomClockContainer.setVisibility(visible ? View.VISIBLE
				: View.INVISIBLE);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		bottomClockContainer = (ViewGroup) findViewById(R.id.bottomClock);
		topClockContainer = (ViewGroup) findViewById(R.id.topClock);

		bottomClock = new PlayerClockView(bottomClockContainer);
		topClock = new PlayerClockView(topClockContainer);

		if (state != null) {
			refresh();
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// clock is set only by setState. Until then nothing is subscribed, and setState subscribes
		// on its own if the view is already attached.
		if (clock != null) {
			table.addOnTableChangedListener(this);
			clock.addOnClockListener(this);
			state.addOnGameStateChangedListener(this);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (clock != null) {
			table.removeOnTableChangedListener(this);
			clock.removeOnClockListener(this);
			state.removeOnGameStateChangedListener(this);
		}
	}

	public BaseGameState getState() {
		return state;
	}

	public void setState(BaseTable table, BaseGameState state) {
		this.table = table;
		this.state = state;
		clock = state.getClock();
		// A window token means the view is attached; otherwise onAttachedToWindow subscribes
		// later.
		if (getWindowToken() != null) {
			table.addOnTableChangedListener(this);
			clock.addOnClockListener(this);
			state.addOnGameStateChangedListener(this);
		}
		if ((bottomClock != null) && (topClock != null)) {
			refresh();
		}
	}

	public CharSequence formatScore(Color color) {
		// Score count followed by the short score label, e.g. "3 " plus that label.
		return String.format("%d %s", state.getScore(color), getContext()
				.getString(R.string.score_short));
	}

	private void refresh() {
		// A spectator has no color, so WHITE goes to the bottom and its reverse to the top.
		Color bottomColor = state.getMyColor();
		if (bottomColor == null) {
			bottomColor = Color.WHITE;
		}
		Color topColor = bottomColor.reverse();
		bottomClock.setPlayer(state.getPlayer(bottomColor));
		bottomClock.setPlayerColor(bottomColor);
		bottomClock.setScore(formatScore(bottomColor));
		bottomClock.setSeconds(clock.getRemainingTime(bottomColor));
		bottomClock.setActive(clock.getActiveClock() == bottomColor);
		topClock.setPlayer(state.getPlayer(topColor));
		topClock.setPlayerColor(topColor);
		topClock.setScore(formatScore(topColor));
		topClock.setSeconds(clock.getRemainingTime(topColor));
		topClock.setActive(clock.getActiveClock() == topColor);
	}

	@Override
	public void onGameStarted() {
	}

	@Override
	public void onGameFinished() {
	}

	@Override
	public void onRoundStarted() {
	}

	@Override
	public void onRoundFinished() {
	}

	/**
	 * Score, seating and option changes can alter any shown value, so both sides are redrawn.
	 */
	@Override
	public void onScoreChanged() {
		refresh();
	}

	@Override
	public void onTurnChanged(Color playerTurn) {
	}

	@Override
	public void onPlayersChanged() {
		refresh();
	}

	@Override
	public void onOptionsChanged() {
		refresh();
	}

	@Override
	public void onOpponentLostConnection() {
	}

	@Override
	public void onOpponentReconnected() {
	}

	@Override
	public void onConnectionProblemsStart() {
	}

	@Override
	public void onConnectionProblemsEnd() {
	}

	@Override
	public void onClockActivated(Color color) {
		// Both sides are checked, so the newly active side gets the mark and its current time and
		// the other side loses the mark.
		refreshClock(bottomClock, color);
		refreshClock(topClock, color);
	}

	private void refreshClock(PlayerClockView side, Color color) {
		if (side.playerColor == color) {
			side.setActive(true);
			side.setSeconds(clock.getRemainingTime(side.playerColor));
		} else {
			side.setActive(false);
		}
	}

	@Override
	public void onClockStoped() {
		topClock.setActive(false);
		bottomClock.setActive(false);
	}

	@Override
	public void onClockTick(Color color) {
		// Only the matching side's time is updated; a color that matches neither side changes
		// nothing.
		if (bottomClock.playerColor == color) {
			bottomClock.setSeconds(clock.getRemainingTime(bottomClock.playerColor));
		} else if (topClock.playerColor == color) {
			topClock.setSeconds(clock.getRemainingTime(topClock.playerColor));
		}
	}

	@Override
	public void onPhaseChanged() {
	}

	@Override
	public void onReject() {
	}

	@Override
	public void onPlayersSwap() {
	}
}
