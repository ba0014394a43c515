/*
 * Describes the dominoes game to the shared base: a fixed numeric game id, an identifier string
 * built from the installed package's version, and the list of rule variants. Each variant pairs a
 * stored integer code with a string resource for its title, and fromVal maps a code back to its
 * variant.
 */
package com.syvavex.dominoes;

import android.content.Context;
import android.content.pm.PackageManager;

import com.syvavex.base.Game;

/**
 * Dominoes game.
 * 
 */
public class Dominoes extends Game {
	
	
	@Override
	public int getGameId() {
		return 6;
	}

	@Override
	public String getAppIdentifier() {
		// Stays "?" when the package lookup throws NameNotFoundException, so the identifier then
		// reads "dominoes-android-?".
		String versionName = "?";
		try {
		    Context context = DominoesApplication.getInstance();
		    String packageName = context.getPackageName();
		    versionName = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
		} catch (PackageManager.NameNotFoundException e) { }
		
		return "dominoes-android-" + versionName;
	}
	
	public static enum GameType {
        
        FIVE_UP(0, R.string.game_type_five_up),
        DRAW(1, R.string.game_type_draw),
        BLOCK(2, R.string.game_type_block);
        
        /**
         * Integer code that fromVal matches against; it is kept separate from ordinal().
         */
        public final int val;
        public final int titleRes;
        
        private GameType(int val, int titleRes) {
	        this.val = val;
	        this.titleRes = titleRes;
        }
        
        /**
         * Linear scan over all variants; an unknown code such as 7 matches none and yields null,
         * so callers must check for null.
         */
        public static final GameType fromVal(int val) {
        	for (int i = 0; i < GameType.values().length; i++) {
        		if (GameType.values()[i].val == val) {
        			return GameType.values()[i];
        		}
        	}
        	return null;
        }
    }
	
}
