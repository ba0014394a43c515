package com.syvavex.base.game.model;

/**
 * Hears the changes of a game state: game and round start and end, scores, turn, phase,
 * the opponent's connection and the player's own connection problems.
 */
public interface OnGameStateChangedListener {
	void onGameStarted();

	void onGameFinished();

	void onRoundStarted();

	void onRoundFinished();

	void onScoreChanged();

	void onTurnChanged(Color playerTurn);

	void onPhaseChanged();

	void onOpponentLostConnection();

	void onOpponentReconnected();

	void onConnectionProblemsStart();

	void onConnectionProblemsEnd();

	void onReject();
}
