/*
 * Application subclass that initializes the ad SDK in onCreate, before any activity of the process
 * is created; initAPP can also be called directly with another context.
 */
package com.ads.ad;

import android.app.Application;
import android.content.Context;

import com.xiaomi.ad.AdSdk;

public class MiApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        initAPP(this);
    }

    public static void initAPP(Context context) {
        AdSdk.initialize(context,"YOUR_XIAOMI_APP_ID");
    }
}
