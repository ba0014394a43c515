package com.syvavex.dominoes.game;

import android.app.Activity;

import com.syvavex.base.game.AbstractGameFactory;
import com.syvavex.base.game.model.BaseGameState;
import com.syvavex.base.model.BaseTable;
import com.syvavex.dominoes.game.model.GameState;

/**
 * Dominoes' game factory: a {@link GameState} for each table, played on {@link GameActivity}.
 */
public class GameFactory extends AbstractGameFactory {

	@Override
	public BaseGameState createGameState(BaseTable table) {
		return new GameState(table);
	}

	@Override
	public Class<? extends Activity> getGameActivityClass() {
		return GameActivity.class;
	}
}
