package com.syvavex.dominoes.game;

import com.sebbia.utils.DIPConvertor;

/**
 * Sizes of the board's pieces on this display.
 */
public class DisplayParameters {

	/**
	 * A size given in dp, in pixels of this display.
	 */
	public static int scale(int dp) {
		return DIPConvertor.dptopx(dp);
	}
}
