// Stands in for com.ijsbrandslob.appirater.Appirater, the "rate this app" prompt library (no
// registry serves it). Only the members the project calls: it counts significant events and,
// past a threshold, asks the user once to rate the app, remembering the answer.
package com.ijsbrandslob.appirater;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.sebbia.utils.Log;
import com.syvavex.base.BaseApplication;
import com.syvavex.dominoes.R;

/**
 * Counts significant events in private preferences and, from the fifth one on, shows a
 * non-cancelable rating dialog through the activity it was built with, but only when the caller
 * allows a prompt and no rating or refusal is stored. The positive button stores the rating and
 * opens the market page. The neutral button resets the count. The negative button stores the
 * refusal, after which events are ignored.
 */
public class Appirater {
    private static final int SIGNIFICANT_EVENTS_UNTIL_PROMPT = 5;

    private static final String PREFS_NAME = "appirater";
    private static final String KEY_EVENT_COUNT = "significantEventCount";
    private static final String KEY_RATED = "ratedApp";
    private static final String KEY_DECLINED = "declinedToRate";

    private final Context context;
    private final SharedPreferences prefs;

    /**
     * context may be null (no activity in front); the event is then counted and the question
     * waits for a later event.
     */
    public Appirater(Context context) {
        this.context = context;
        Context app = context != null ? context.getApplicationContext() : BaseApplication.getInstance();
        prefs = app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public void userDidSignificantEvent(boolean canPromptForRating) {
        if (prefs.getBoolean(KEY_RATED, false) || prefs.getBoolean(KEY_DECLINED, false)) {
            return;
        }
        int count = prefs.getInt(KEY_EVENT_COUNT, 0) + 1;
        prefs.edit().putInt(KEY_EVENT_COUNT, count).commit();
        if (canPromptForRating && count >= SIGNIFICANT_EVENTS_UNTIL_PROMPT && context instanceof Activity) {
            final Activity activity = (Activity)context;
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    if (!activity.isFinishing()) {
                        showRatingAlert(activity);
                    }
                }
            });
        }
    }

    private void showRatingAlert(final Activity activity) {
        String appName = activity.getString(R.string.app_name);
        new AlertDialog.Builder(activity)
            .setTitle(activity.getString(R.string.APPIRATER_MESSAGE_TITLE, appName))
            .setMessage(activity.getString(R.string.APPIRATER_MESSAGE, appName))
            .setPositiveButton(activity.getString(R.string.APPIRATER_RATE_BUTTON, appName),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean(KEY_RATED, true).commit();
                        Intent market = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + activity.getPackageName()));
                        try {
                            activity.startActivity(market);
                        } catch (ActivityNotFoundException e) {
                            Log.w("No app to open the market page: " + e.getMessage());
                        }
                    }
                })
            .setNeutralButton(R.string.APPIRATER_RATE_LATER, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Asks again after as many events once more.
                    prefs.edit().putInt(KEY_EVENT_COUNT, 0).commit();
                }
            })
            .setNegativeButton(R.string.APPIRATER_CANCEL_BUTTON, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    prefs.edit().putBoolean(KEY_DECLINED, true).commit();
                }
            })
            .setCancelable(false)
            .show();
    }
}
