package com.srnywalec.bokpyxjux185111;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the ad library's class that SecondActivity calls. No ad service is rebuilt: a
 * landing-page ad request is only logged.
 */
public class MA {
    public MA(Activity activity, Object listener, boolean caching) {
    }

    public void callLandingPageAd() {
        Log.i("MA", "landing page ad requested");
    }
}
