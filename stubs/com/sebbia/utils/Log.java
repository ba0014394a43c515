// Stands in for com.sebbia.utils.Log, the project's logging helper (no registry serves it).
// Only the members the project calls: LOG_ENABLED and d/v/i/w/e(String), handed on to android.util.Log.
package com.sebbia.utils;

import com.syvavex.base.BaseApplication;

public class Log {
    private static final String TAG = "syvavex";

    /**
     * Follows BaseApplication.isLogEnabled() once the application exists; true before that.
     */
    public static boolean LOG_ENABLED = true;

    static {
        isLogEnabled();
    }

    private static boolean isLogEnabled() {
        BaseApplication app = BaseApplication.getInstance();
        if (app != null) {
            LOG_ENABLED = app.isLogEnabled();
        }
        return LOG_ENABLED;
    }

    public static void d(String message) {
        if (isLogEnabled()) {
            android.util.Log.d(TAG, String.valueOf(message));
        }
    }

    public static void v(String message) {
        if (isLogEnabled()) {
            android.util.Log.v(TAG, String.valueOf(message));
        }
    }

    public static void i(String message) {
        if (isLogEnabled()) {
            android.util.Log.i(TAG, String.valueOf(message));
        }
    }

    public static void w(String message) {
        if (isLogEnabled()) {
            android.util.Log.w(TAG, String.valueOf(message));
        }
    }

    public static void e(String message) {
        if (isLogEnabled()) {
            android.util.Log.e(TAG, String.valueOf(message));
        }
    }
}
