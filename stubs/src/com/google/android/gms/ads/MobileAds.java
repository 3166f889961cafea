// Stand-in for the Google Mobile Ads SDK, a service that is not rebuilt here: it does nothing.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    public static void initialize(Context context, String appId) {
    }
}
