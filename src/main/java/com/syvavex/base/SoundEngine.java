/*
 * Plays short sound effects from the app's assets, off the caller's thread. The enum singleton
 * loads every Sound into a SoundPool on first use, and playSound posts the pool id to a dedicated
 * handler thread that plays it. Playback happens only while the game table is flagged visible.
 * Except for GLOBAL, it also needs the category's boolean preference to be set.
 */
package com.syvavex.base;

import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.preference.PreferenceManager;

public enum SoundEngine {
	INSTANCE;
	
	public static SoundEngine getInstance() {
		return INSTANCE;
	}
	
	public enum Sound {
		FANFARE("fanfare.ogg"),
		BELL("bell2.ogg"),
		INFO("drip1.ogg"),
		COIN("clink.ogg"),
		MOVE("ding1.ogg"),
		DICE("dice.ogg"),
		BEEP("alien1.ogg"),
		ACT("knock1.ogg")
		;
		
		private final String filename;
		
		private Sound(String filename) {
			this.filename = filename;
		}
	}
	
	/**
	 * Each non-GLOBAL category is gated by the boolean preference under its key, with default
	 * false. GLOBAL has no key and always passes.
	 */
	public enum Category {
		GLOBAL(null),
		YOUR_MOVE("soundOnYourMovePref"),
		OPP_MOVE("soundOnOpponentMovePref"),
		JOIN_TABLE("soundOnJoiningPref"),
		INVITATION("soundOnInvationPref");
		
		private final String key;
		private Category(String key) {
			this.key = key;
		}
	}
	
	/**
	 * Plays up to 16 streams at once on the music stream, the same stream BaseActivity routes
	 * volume keys to.
	 */
	private SoundPool pool = new SoundPool(16, AudioManager.STREAM_MUSIC, 0);
	/**
	 * Indexed by Sound ordinal, which matches the load loop because values() is in ordinal order.
	 */
	private int[] soundIds = new int[Sound.values().length];
	
	private HandlerThread soundThread;
	private Handler soundHandler;
	private boolean gameTableVisible;
	
	private SoundEngine() {
		AssetManager assets = BaseApplication.getInstance().getAssets();
		try {
			for (int i = 0; i < Sound.values().length; ++i) {
				Sound sound = Sound.values()[i];
				AssetFileDescriptor fd = assets.openFd("sound/" + sound.filename);
				soundIds[i] = pool.load(fd, 1);
				fd.close();
			}
		} catch (Exception e) {
			// Any asset that fails to load makes construction fail, so the enum cannot initialise.
			throw new RuntimeException("Cannot load sounds", e);
		}
		
		soundThread = new HandlerThread("sound");
		soundThread.start();
		soundHandler = new Handler(soundThread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// The message code is the pool sound id. It plays at volume 1 on both channels,
				// priority 0, with no loop and normal rate.
				int id = msg.what;
				pool.play(id, 1, 1, 0, 0, 1);
			}
		};
	}
	
	public void playSound(Sound sound, Category category) {
		if (gameTableVisible) {
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(BaseApplication.getInstance());
			if (category == Category.GLOBAL || pref.getBoolean(category.key, false)) {
				int soundId = soundIds[sound.ordinal()];
				// Drops a still-pending request for the same sound, so rapid repeats collapse into
				// one play.
				soundHandler.removeMessages(soundId);
				soundHandler.sendEmptyMessage(soundId);	
			}	
		}
	}

	public boolean isGameTableVisible() {
		return gameTableVisible;
	}

	public void setGameTableVisible(boolean gameTableVisible) {
		this.gameTableVisible = gameTableVisible;
	}
}
