// Stand-in for the Google Mobile Ads SDK, which no registry here serves: only the members that
// FloatingIconService calls. There is no ad network, so nothing is fetched and no ad ever loads.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
  public static void initialize(Context context, String applicationId) {
  }
}
