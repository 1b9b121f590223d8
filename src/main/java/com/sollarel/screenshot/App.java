/*
 * Holds the ad identifiers as shared constants; FloatingIconService reads the interstitial pair to
 * initialize the ads SDK and pick the ad unit it loads.
 */
package com.sollarel.screenshot;

import android.app.Application;

public class App extends Application {
    public static final String AD_BANNER_APP_ID = "ca-app-pub-0000000000000000~0000000000";
    public static final String AD_BANNER_ID = "ca-app-pub-0000000000000000/1111111111";
    public static final String AD_INTERSTITIAL_APP_ID = "ca-app-pub-0000000000000000~0000000000";
    public static final String AD_INTERSTITIAL_ID = "ca-app-pub-0000000000000000/2222222222";

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
