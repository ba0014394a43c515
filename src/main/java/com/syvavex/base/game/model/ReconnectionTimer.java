/*
 * Measures how long a disconnection has lasted, up to a fixed hold limit of 300 seconds, on the
 * main thread. startTimer records the start time, and a loop runs every second. Once the limit is
 * reached, the loop asks the server about the timeout every 4 seconds. It uses a CHECK_TIME play
 * command when pm is set and an R_TIMO service message otherwise. Listeners are told on every
 * loop, and also when setReady(true) is called.
 */
package com.syvavex.base.game.model;

import android.os.Handler;
import android.os.Looper;

import com.syvavex.base.model.TCPClient;

import java.util.LinkedList;
import java.util.List;

public class ReconnectionTimer {

	private boolean pm;
	private int myPid;
	private int myTid;
	
	private boolean timerRunning;
	
	/**
	 * Recomputed from the wall clock in step, so late handler runs do not make it drift.
	 */
	private long timeElapsed; //ms
	private long startTimeMs; //ms
	private long timeLimitMs; //ms
	
	private boolean ready;
	
	private Handler mainThreadHandler = new Handler(Looper.getMainLooper());
	
	private List<OnTimerTickListener> listeners = new LinkedList<OnTimerTickListener>();
	
	private static final int TIME_HOLD_DISCONNECTION_MS = 300000; //300 sec.
	
	private TimerType type;
	
	public TimerType getType() {
		return type;
	}

	public void setType(TimerType type) {
		// A null type is stored as NORMAL; before any setType call the field stays null.
		this.type = (type == null) ? TimerType.NORMAL : type;
	}

	public boolean isReady() {
		return ready;
	}

	public void setReady(boolean ready) {
		this.ready = ready;
		if (ready) {
			for(OnTimerTickListener listener : listeners) {
				listener.onTimerReady();
			}
		}
	}
	
	public void startTimer() {
		// Calls while running are ignored, so the start time is not reset; stopTimer leaves
		// timeElapsed as it was, so getSecondsRemaining keeps its last value.
		if(!timerRunning) {
			timerRunning = true;
			startTimeMs = System.currentTimeMillis();
			timeElapsed = 0;
			mainThreadHandler.removeCallbacks(timerLoop);
			mainThreadHandler.postDelayed(timerLoop, 1000);

		}
	}
	
	public void stopTimer() {
		if(timerRunning) {
			timerRunning = false;
			mainThreadHandler.removeCallbacks(timerLoop);
		}
	}

	public boolean isPm() {
		return pm;
	}

	public void setPm(boolean pm) {
		this.pm = pm;
	}

	private Runnable timerLoop = new Runnable() {
		@Override
		public void run() {
			// step returns false once the limit is reached, so from then on firedEvent is true and
			// a request goes out on every 4 second loop.
			boolean firedEvent = step()?false:true;
			if(firedEvent) {
				if(isPm()) {
					TCPClient.getSharedClient().sendPlay(TCPClient.PlayCommand.CHECK_TIME, myPid, myTid);
				} else {
					TCPClient.getSharedClient().sendService(TCPClient.ServiceType.R_TIMO, 0, myTid);
				}
				mainThreadHandler.postDelayed(this, URGE_DELAY);
			} else {
				mainThreadHandler.postDelayed(this, 1000);
			}
			
			notifyListeners();
		}
		
	};
	private static final long URGE_DELAY = 4000L;
	
	private boolean step() {
		timeElapsed = System.currentTimeMillis() - startTimeMs;
		boolean timeRemaining = false;
		if(timeLimitMs > timeElapsed) {
			timeRemaining = true;
		} else {
			// Clamping elapsed to the limit makes getSecondsRemaining report 0 rather than a
			// negative count.
			timeElapsed = timeLimitMs;
			timeRemaining = false;
		}
		
		return timeRemaining;
	}
	
	public int getSecondsRemaining() {
		long timeRemainingMs = timeLimitMs - timeElapsed;
		// Rounds to the nearest second: 1499 ms elapsed leaves 298501 ms, which gives 299.
		return (int) Math.round(timeRemainingMs / 1000.0);
	}
	
	private void notifyListeners() {
		for(OnTimerTickListener listener : listeners) {
			listener.onTimerTick();
		}
	}
	
	public ReconnectionTimer(int myPid, int myTid) {
		this.timeLimitMs = TIME_HOLD_DISCONNECTION_MS;
		this.myPid = myPid;
		this.myTid = myTid;
	}
	
	public void addOnTimerTickListener(OnTimerTickListener listener) {
		if(!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}
	public void removeOnTimerTickListener(OnTimerTickListener listener) {
		listeners.remove(listener);
	}

	public enum TimerType {
		NORMAL(0), SHORT(1);
		
		public final int value;
		TimerType(int value) {  
			this.value = value;  
		}
		
		public static TimerType fromValue(int value) {
			TimerType result = null;
			for (int i = 0; i < TimerType.values().length; i++) {
				// Returns null for a value that matches no type.
				if (TimerType.values()[i].value == value) {
					result = TimerType.values()[i];
					break;
				}
			}
			return result;
		}
	}

	public interface OnTimerTickListener {
		void onTimerTick();
		void onTimerReady();
	}
	
	
}
