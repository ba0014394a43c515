/*
 * Tracks which activity of the app is in the foreground and tells registered listeners whenever
 * that changes. Each subclass makes itself current in onResume and clears the slot in onPause.
 * Either step fires onActivityDidAppear or onActivityDidDisappear on every listener, in
 * registration order. All of this state is static, so every subclass instance shares it.
 */
package com.syvavex.base;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;

import java.util.LinkedList;
import java.util.List;

public abstract class BaseActivity extends Activity {
	public interface OnCurrentActivityChangedListener {
		void onActivityDidAppear(Activity currentActivity);
		void onActivityDidDisappear();
	}
	
	/**
	 * Null while no subclass instance is resumed.
	 */
	private static Activity currentActivity;
	private static List<OnCurrentActivityChangedListener> listeners = new LinkedList<OnCurrentActivityChangedListener>();
	
	/**
	 * A null argument means no activity is in front, so listeners get onActivityDidDisappear
	 * instead of an activity.
	 */
	private static void setCurrentActivity(Activity currentActivity) {
		BaseActivity.currentActivity = currentActivity;
		if (BaseActivity.currentActivity != null) {
			for (OnCurrentActivityChangedListener listener : listeners) {
				listener.onActivityDidAppear(currentActivity);
			}
		} else {
			for (OnCurrentActivityChangedListener listener : listeners) {
				listener.onActivityDidDisappear();
			}
		}
	}
	
	public static Activity getCurrentActivity() {
		return currentActivity;
	}
	
	public static void addOnCurrentActivityChangedListener(OnCurrentActivityChangedListener listener) {
		listeners.add(listener);
	}
	
	public static void removeOnCurrentActivityChangedListener(OnCurrentActivityChangedListener listener) {
		listeners.remove(listener);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// to control volume for ALL activities
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}
    
    @Override
    protected void onResume() {
    	super.onResume();
    	setCurrentActivity(this);
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	// The guard stops the pause of an activity that is no longer current from clearing the one
    	// that replaced it.
    	if (currentActivity == this) {
    		setCurrentActivity(null);
    	}
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    	// Once a landscape configuration arrives, the activity is locked to landscape. A later
    	// portrait change does not undo that request here.
    	if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
    		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }
}
