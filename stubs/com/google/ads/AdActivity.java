// Stands in for com.google.ads.AdActivity of the legacy AdMob SDK (ads are not rebuilt). It is
// declared in the manifest; the stand-in AdView never starts it.
package com.google.ads;

import android.app.Activity;

public class AdActivity extends Activity {
}
