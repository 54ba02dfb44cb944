// Stand-in for the Xiaomi ad SDK (not served): puts a plain placeholder into the container, reports
// it presented, then dismissed after a short display; a click on it reports onAdClick instead.
package com.xiaomi.ad;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class SplashAd {
    public static final long DISPLAY_MILLIS = 3000;

    private final Activity activity;
    private final ViewGroup container;
    private final SplashAdListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public SplashAd(Activity activity, ViewGroup container, SplashAdListener listener) {
        this.activity = activity;
        this.container = container;
        this.listener = listener;
    }

    public void requestAd(String positionId) {
        final Runnable dismiss = new Runnable() {
            @Override
            public void run() {
                listener.onAdDismissed();
            }
        };
        TextView view = new TextView(activity);
        view.setText("Ad");
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(Color.rgb(0x6A, 0x1B, 0x9A));
        view.setGravity(Gravity.CENTER);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handler.removeCallbacks(dismiss);
                listener.onAdClick();
            }
        });
        container.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        listener.onAdPresent();
        handler.postDelayed(dismiss, DISPLAY_MILLIS);
    }
}
