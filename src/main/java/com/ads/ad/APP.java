/*
 * Initializes the ad SDK for the given context with a second app id.
 */
package com.ads.ad;

import android.content.Context;

import com.xiaomi.ad.AdSdk;

public class APP {
    public static void initAPP(Context context) {
        AdSdk.initialize(context,"YOUR_SECOND_XIAOMI_APP_ID");
    }
}
