package com.syvavex.host;

import android.app.TabActivity;

import org.robolectric.annotation.Implements;

/** The framework's own TabActivity, beside RealTabHost. */
@Implements(TabActivity.class)
public class RealTabActivity extends RealActivityGroup {
}
