package com.syvavex.base.game;

import android.app.Activity;

import com.syvavex.base.BaseApplication;
import com.syvavex.base.game.model.BaseGameState;
import com.syvavex.base.model.BaseTable;

/**
 * Makes the game's own state and names its game screen. The application names the concrete
 * factory (BaseApplication.getGameFactoryClass()), and getInstance() makes that one once.
 */
public abstract class AbstractGameFactory {
	private static AbstractGameFactory instance;

	public static synchronized AbstractGameFactory getInstance() {
		if (instance == null) {
			try {
				instance = BaseApplication.getInstance().getGameFactoryClass().newInstance();
			} catch (Exception e) {
				throw new RuntimeException("Cannot create the game factory", e);
			}
		}
		return instance;
	}

	public abstract BaseGameState createGameState(BaseTable table);

	public abstract Class<? extends Activity> getGameActivityClass();
}
