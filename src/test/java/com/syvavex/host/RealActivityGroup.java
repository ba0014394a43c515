package com.syvavex.host;

import android.app.ActivityGroup;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/** The framework's own ActivityGroup (its LocalActivityManager runs the tabs' activities), beside RealTabHost. */
@Implements(ActivityGroup.class)
public class RealActivityGroup extends ShadowActivity {
}
