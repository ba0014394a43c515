// Stands in for com.sebbia.utils.DIPConvertor (no registry serves it): dp to pixels with the
// display metrics of the application context.
package com.sebbia.utils;

import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.syvavex.base.BaseApplication;

public class DIPConvertor {

    public static int dptopx(int dp) {
        BaseApplication app = BaseApplication.getInstance();
        DisplayMetrics metrics = app != null ? app.getResources().getDisplayMetrics()
                : Resources.getSystem().getDisplayMetrics();
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics));
    }
}
