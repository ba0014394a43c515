/*
 * A per-move countdown for the two sides that ticks once a second on the main thread. startClock
 * picks the side whose seconds run down and can reset them to the full move time. Each tick in run
 * lowers that side's count and holds it at zero. At zero it may ask the server to check the time,
 * when that side is the local player's opponent. Listeners hear of activation, of every tick and
 * of stopping.
 */
package com.syvavex.base.game.model;

import android.os.Handler;
import android.os.Looper;

import com.syvavex.base.model.BaseTable;
import com.syvavex.base.model.Player;
import com.syvavex.base.model.TCPClient;
import com.sebbia.utils.Log;

import java.util.LinkedList;
import java.util.List;

public class Clock implements Runnable {
	/**
	 * Minimum gap in ms between two CHECK_TIME requests sent by urgePlayer.
	 */
	private static final long URGE_DELAY = 4000L;
	
	private Handler mainThreadHandler = new Handler(Looper.getMainLooper());
	
	private int timePerMove;
	/**
	 * Seconds left for each side; BLACK uses redSeconds.
	 */
	private int whiteSeconds;
	private int redSeconds;
	private long lastUrge;
	
	private Color activeColor;
	
	private List<OnClockListener> listeners = new LinkedList<OnClockListener>();
	
	Clock(int timePerMove) {
		this.timePerMove = timePerMove;
		
		this.whiteSeconds = timePerMove;
		this.redSeconds = timePerMove;
	}
	
	public void stopClock() {
		activeColor = null;
		
		mainThreadHandler.removeCallbacks(this);
		for(OnClockListener listener : listeners) {
			listener.onClockStoped();
		}
	}
	
	public void startClock(Color color, boolean forceStart) {
		if(color == null) {
			stopClock();
		} else {
			activeColor = color;
			
			// With a move time of 30, a forced start for WHITE sets whiteSeconds back to 30;
			// without it the side resumes from its stored count.
			if(forceStart) {
				if(activeColor == Color.WHITE) {
					whiteSeconds = timePerMove;
				} else {
					redSeconds = timePerMove;
				}
			}
			
			// Removing the pending tick first keeps a second start from making the clock tick
			// twice per second.
			mainThreadHandler.removeCallbacks(this);
			mainThreadHandler.postDelayed(this, 1000L);
			
			for(OnClockListener listener : listeners) {
				listener.onClockActivated(activeColor);
			}
		}
	}
	
	public void setTime(Color color, int time) {
		Log.d("set time " + time + " for color " + color);
		if(color == null) {
			throw new NullPointerException();
		} else if(color == Color.WHITE) {
			this.whiteSeconds = Math.max(0, time);
		} else {
			this.redSeconds = Math.max(0, time);
		}
	}
	
	public int getRemainingTime(Color color) {
		return color == Color.WHITE ? whiteSeconds : redSeconds;
	}
	
	public int getElapsedTime(Color color) {
		// For example a move time of 30 with 12 seconds left gives 18.
		return timePerMove - getRemainingTime(color);
	}
	
	public Color getActiveClock() {
		return activeColor;
	}

	private void urgePlayer(Color color) {
		TCPClient client = TCPClient.getSharedClient();
		Player me = client.getDataProvider().getCurrentPlayer();
        BaseTable table = client.getDataProvider().getMyTable();
        // Sent only while this player is playing at a game in progress and the clock at zero is
        // not their own. lastUrge starts at 0, so the first request goes out at once and later
        // ones at most every 4 seconds.
        if (me != null && table != null && table.getGameState().isGameInProgress() && me.isPlaying(table) && table.getGameState().getMyColor() != color) {
        	if(lastUrge + URGE_DELAY < System.currentTimeMillis()) {
            	Log.d("Sending check time");
            	client.sendPlay(TCPClient.PlayCommand.CHECK_TIME, me.getPid(), table.getTid());
            	lastUrge = System.currentTimeMillis();
        	}
        }
	}
	
	@Override
	public void run() {
		if(activeColor == Color.WHITE) {
			whiteSeconds--;
			if(whiteSeconds <= 0) {
				whiteSeconds = 0;
				urgePlayer(Color.WHITE);
			}
		}
		
		if(activeColor == Color.BLACK) {
			redSeconds--;
			if(redSeconds <= 0) {
				redSeconds = 0;
				urgePlayer(Color.BLACK);
			}
		}
		
		// The tick reposts itself even at zero, so the clock keeps running until stopClock or
		// startClock with null.
		mainThreadHandler.postDelayed(this, 1000L);
		
		for(OnClockListener listener : listeners) {
			listener.onClockTick(activeColor);
		}
	}
	
	public void addOnClockListener(OnClockListener listener) {
		if(!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}
	
	public void removeOnClockListener(OnClockListener listener) {
		listeners.remove(listener);
	}
}
