// Stand-in for the Xiaomi ad SDK (not served): keeps the app id it is initialized with.
package com.xiaomi.ad;

import android.content.Context;
import android.util.Log;

public class AdSdk {
    private static String appId;

    public static void initialize(Context context, String id) {
        appId = id;
        Log.i("AdSdk", "initialize " + id);
    }

    public static String getAppId() {
        return appId;
    }
}
