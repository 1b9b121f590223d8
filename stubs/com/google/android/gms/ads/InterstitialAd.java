// Stand-in for the Google Mobile Ads SDK, which no registry here serves: only the members that
// FloatingIconService calls. There is no ad network, so loadAd never completes and isLoaded stays false.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
  public InterstitialAd(Context context) {
  }

  public void setAdUnitId(String adUnitId) {
  }

  public void loadAd(AdRequest request) {
  }

  public boolean isLoaded() {
    return false;
  }

  public void show() {
  }
}
