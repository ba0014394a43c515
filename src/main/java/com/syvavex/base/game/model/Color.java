package com.syvavex.base.game.model;

import com.syvavex.base.BaseApplication;
import com.syvavex.base.R;

/**
 * Description of side which is playing: white or black.
 *
 */
public enum Color {
	/** White checker. Also first side to play in checkers and chess games */
	WHITE(0, BaseApplication.getInstance().getString(R.string.white)),
	/** Black checker. In checkers it is red color */
	BLACK(1, BaseApplication.getInstance().getString(R.string.black));
	
	/** Numeric identifier of color */
	public final int value;

    /**
     * Localized name, read when the enum class is first loaded, so BaseApplication must already
     * exist by then.
     */
    public final String title;
	
	Color(int value, String title) {
		this.value = value;
        this.title = title;
	}

	/**
	 * Match numeric value and color object
	 * @param value color identifying code
	 * @return - color object corresponding to given value
	 */
	public static Color fromInt(int value) {
		// Any value other than 0 or 1 gives null.
		if (value == 0)
			return WHITE;
		if (value == 1)
			return BLACK;
		return null;
	}

	/**
	 * Match string identifier and color object
	 * @param value string name of the checker: W, WHITE, R or RED.
	 * @return color object corresponding to given value
	 */
	public static Color fromString(String value) {
		// Matching ignores case, and "R" and "RED" map to BLACK. A null value throws
		// NullPointerException; unknown strings give null.
		if (value.equalsIgnoreCase("W") || value.equalsIgnoreCase("WHITE")) {
			return WHITE;
		}
		if (value.equalsIgnoreCase("R") || value.equalsIgnoreCase("RED")) {
			return BLACK;
		}
		return null;
	}

	/**
	 * Reverse color object
	 * @return - inverse color to current identifier
	 */
	public Color reverse() {
		return (this == WHITE) ? BLACK : WHITE;
	}
}
