package com.syvavex.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets the framework's own TabHost run: Robolectric's ShadowTabHost keeps tabs in a list of its own and
 * never starts the tabs' activities, while the launcher is a TabActivity whose tabs are activities.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {
}
