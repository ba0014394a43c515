/*
 * Application base that stores itself as a static singleton, optionally starts ACRA crash
 * reporting, loads preference defaults and creates the sound engine at startup. Subclasses supply
 * the game, factory and activity classes and the ACRA and logging switches. isLargeScreen measures
 * the default display on first call and caches the answer.
 */
package com.syvavex.base;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.syvavex.base.game.AbstractGameFactory;
import com.syvavex.base.model.AbstractModelFactory;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(formKey = "", formUri = "http://crashreports.example/get")	
public abstract class BaseApplication extends Application {
	private static BaseApplication instance;
	private static Boolean isLargeScreen;
	
	@Override
	public void onCreate() {
		super.onCreate();
		// This is set first because the SoundEngine constructor reads getInstance for its assets,
		// so the engine must not be created before it.
		instance = this;
		if (isACRAEnabled()) {
			ACRA.init(this);
		}
		// With readAgain false, defaults are applied only if they have not been applied before, so
		// values the user has changed are kept.
		PreferenceManager.setDefaultValues(BaseApplication.instance, R.xml.preferences, false);
		// trigger creation of sound engine (before start of game activity)
		SoundEngine.getInstance();
	}
	
	public abstract Class<? extends Game> getGameClass();
	public abstract Class<? extends AbstractGameFactory> getGameFactoryClass();
	public abstract Class<? extends AbstractModelFactory> getModelFactoryClass();
	
	public abstract boolean isACRAEnabled();
	public abstract boolean isLogEnabled();
	
	//TODO: general solution?
	public abstract Class<? extends Activity> getCreateTableActivity();
	
	public static BaseApplication getInstance() {
		return instance;
	}
	
	public static boolean isLargeScreen() {
		synchronized(instance) {
			// The result is computed once under the instance lock, and later calls return the
			// cached Boolean.
			if (isLargeScreen == null) {
				final WindowManager wm = (WindowManager)instance.getSystemService(Context.WINDOW_SERVICE);
				Display display = wm.getDefaultDisplay();
				int screenWidth = display.getWidth();
				int screenHeight = display.getHeight();
				int screenMaxSize = Math.max(screenWidth, screenHeight);
				DisplayMetrics metrics = new DisplayMetrics();
				display.getMetrics(metrics);
				float density = metrics.density;
				// better way to determine size?..
				int minPaneSize = (int)Math.round(Math.max(120 * density, screenMaxSize * 0.1 * density));
				isLargeScreen = (screenMaxSize - minPaneSize) > 600 * density;
			}	
			return isLargeScreen;
		}
	}	
}
