// Stands in for com.sebbia.utils.MessageBox (no registry serves it): a plain alert with a title,
// a message and an OK button. Only the show(...) overloads the project calls.
package com.sebbia.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.widget.Toast;

import com.syvavex.dominoes.R;

public class MessageBox {

    public static void show(Context context, int titleRes, int messageRes) {
        show(context, context.getString(titleRes), context.getString(messageRes));
    }

    public static void show(Context context, int titleRes, String message) {
        show(context, context.getString(titleRes), message);
    }

    public static void show(Context context, String title, int messageRes) {
        show(context, title, context.getString(messageRes));
    }

    /**
     * Shows the alert on the UI thread. A Context that is not an Activity cannot hold a dialog,
     * so the text goes to a Toast there.
     */
    public static void show(final Context context, final String title, final String message) {
        if (!(context instanceof Activity)) {
            Toast.makeText(context, title + ": " + message, Toast.LENGTH_LONG).show();
            return;
        }
        final Activity activity = (Activity)context;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                if (activity.isFinishing()) {
                    return;
                }
                new AlertDialog.Builder(activity)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(R.string.ok, null)
                    .show();
            }
        });
    }
}
