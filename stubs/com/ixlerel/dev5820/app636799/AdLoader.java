package com.ixlerel.dev5820.app636799;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which can't be reached here: no ad is loaded and the ad host stays empty.
 */
public class AdLoader {
    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
    }

    public static void reload() {
    }
}
