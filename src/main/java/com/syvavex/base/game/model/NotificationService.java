/*
 * A started service that keeps the app in the foreground while a game is open, showing a
 * notification that says whether the user is playing at or watching a table. onStartCommand reads
 * the table number and role from the intent extras. showNotification then builds the notification,
 * which opens TabBarActivity when tapped, and posts it with startForeground.
 */
package com.syvavex.base.game.model;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.syvavex.base.BaseApplication;
import com.syvavex.base.R;
import com.syvavex.base.TabBarActivity;

public class NotificationService extends Service {

    public static final String INTENT_EXTRA_IS_PLAYER = "is_player";
    public static final String INTENT_EXTRA_TABLE_NUM = "table_num";

    private String tableNum;
    private boolean isPlayer;

    /**
     * Notification id; reusing it on each start replaces the shown notification rather than adding
     * another.
     */
    private int NOTIFICATION_TOKEN = 10;

    @Override
    public void onCreate() {

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With START_NOT_STICKY the system does not restart the service with a null intent, and a
        // null intent is skipped anyway; a missing player flag counts as playing.
        if (intent != null) {
            tableNum = intent.getStringExtra(INTENT_EXTRA_TABLE_NUM);
            isPlayer = intent.getBooleanExtra(INTENT_EXTRA_IS_PLAYER, true);
            showNotification();
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    private void showNotification() {
        // Set the icon, scrolling text and timestamp
        Notification notification = new Notification(R.drawable.ic_launcher, getString(R.string.game_started),
                System.currentTimeMillis());

        // The PendingIntent to launch our activity if the user selects this notification
        Intent norificationIntent = new Intent(BaseApplication.getInstance(), TabBarActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, norificationIntent, 0);


        // Set the info for the views that show in the notification panel.
        notification.setLatestEventInfo(this, getString(R.string.app_name), getString(R.string.you_are_currently)
                + (isPlayer ? getString(R.string._playing_on_table_): getString(R.string._watching_table_)) + tableNum, contentIntent);

        // Send the notification.
        startForeground(NOTIFICATION_TOKEN, notification);
    }


}
