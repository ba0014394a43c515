package com.syvavex.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

/** The framework's own TabSpec, beside RealTabHost. */
@Implements(TabHost.TabSpec.class)
public class RealTabSpec {
}
