package com.syvavex.base.game.model;

/**
 * Hears a {@link Clock}: which side's time runs, when it stops and each second's tick.
 */
public interface OnClockListener {
	void onClockActivated(Color color);

	void onClockStoped();

	void onClockTick(Color color);
}
