package com.srnywalec.bokpyxjux185111;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the ad library's class that SecondActivity calls. No ad service is rebuilt: a
 * landing-page ad request is only logged.
 */
public class MA {
    private final Activity activity;

    public MA(Activity activity, Object listener, boolean caching) {
        this.activity = activity;
    }

    public void callLandingPageAd() {
        Log.i("MA", "landing page ad requested by " + this.activity.getLocalClassName());
    }
}
