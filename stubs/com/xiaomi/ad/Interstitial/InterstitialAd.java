// Stand-in for the Xiaomi ad SDK (not served): a request loads at once, on the UI thread, and show()
// shows a plain dialog standing for the ad.
package com.xiaomi.ad.Interstitial;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.xiaomi.ad.AdListener;

public class InterstitialAd {
    private final Activity activity;

    public InterstitialAd(Context context, Activity activity) {
        this.activity = activity;
    }

    public void requestAd(String positionId, final AdListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onAdLoaded(1);
            }
        });
    }

    public void show() {
        new AlertDialog.Builder(activity).setMessage("Ad").setPositiveButton("Close", null).show();
    }
}
