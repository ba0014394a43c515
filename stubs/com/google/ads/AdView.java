// Stands in for com.google.ads.AdView of the legacy AdMob SDK (ads are not rebuilt): a plain grey
// box of the banner's size that shows the word "Ad" once an ad is requested.
package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

public class AdView extends TextView {
    /**
     * The ad unit id is not used: no ad is served.
     */
    public AdView(Activity activity, AdSize adSize, String adUnitId) {
        super(activity);
        setBackgroundColor(Color.LTGRAY);
        setTextColor(Color.DKGRAY);
        setGravity(Gravity.CENTER);
        int height = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, adSize.getHeight(),
                activity.getResources().getDisplayMetrics()));
        int width = adSize.getWidth() < 0 ? ViewGroup.LayoutParams.MATCH_PARENT
                : Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, adSize.getWidth(),
                        activity.getResources().getDisplayMetrics()));
        setLayoutParams(new ViewGroup.LayoutParams(width, height));
    }

    /**
     * No ad is served: the box shows its placeholder text.
     */
    public void loadAd(AdRequest request) {
        setText("Ad");
    }
}
