/*
 * Static helper that keeps the current Activity and shows full-screen interstitial ads, and
 * reports resume and pause to the analytics library. initApp sets up the ad SDK, and initView must
 * then store the Activity, because showInterstitial, onResume and onPause all use that stored
 * reference. showInterstitial builds a new ad object, and a runnable on the UI thread requests it
 * and shows it when the load callback fires. An interstitial is also triggered on resume, when
 * that is enabled and not skipped, and on every third back key press.
 */
package com.ads.ad;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import com.umeng.analytics.MobclickAgent;
import com.xiaomi.ad.AdListener;
import com.xiaomi.ad.AdSdk;
import com.xiaomi.ad.Interstitial.InterstitialAd;
import com.xiaomi.ad.common.pojo.AdError;
import com.xiaomi.ad.common.pojo.AdEvent;

public class ADCode {
    private static final String APP_ID = "YOUR_XIAOMI_APP_ID";

    public static void initApp(Context context) {
        AdSdk.initialize(context,APP_ID);
    }

    /**
     * Shared by every ad and analytics call in this class and null until initView runs, so
     * initView must come before any of them.
     */
    private static Activity mContext;

    public static void initView(Activity context) {
        mContext  = context;
    }

    //插屏
    static InterstitialAd intersititial;

    static String interstitialPlacementID = "YOUR_INTERSTITIAL_POSITION_ID";

    public static void showInterstitial() {
        Log.i("xiaomi","showInterstitial");
        // Each call replaces the previous ad object in the static field, and the runnable reads
        // whichever object is there when it runs.
        intersititial = new InterstitialAd(mContext,mContext);
        mContext.runOnUiThread(new InterstitialShowRunnable());
    }

    // Requests the interstitial on the UI thread and shows it once it has loaded.
    private static class InterstitialShowRunnable implements Runnable {
        @Override
        public void run() {
            intersititial.requestAd(interstitialPlacementID, new AdListener() {
                @Override
                public void onAdError(AdError adError) {
                }

                @Override
                public void onAdEvent(AdEvent adEvent) {
                }

                @Override
                public void onAdLoaded(int size) {
                    intersititial.show();
                }

                @Override
                public void onViewCreated(View view) {
                }
            });
        }
    }

    //Banner

    public static void createBannerBlockView(View view) {

    }

    public static void createBannerBlockView() {

    }

    public static void createBanner(View view) {

    }

    public static void createBanner(int id) {

    }

    public static void showBanner() {

    }

    public static void hideBanner() {

    }

    /**
     * Once showResumeIntersititial sets the first flag, it stays on for the life of the process;
     * the second flag skips a single resume.
     */
    private static boolean showResumeIntersititial = false;
    private static boolean outFromshowResumeIntersititial = false;

    public static void showResumeIntersititial() {
        showResumeIntersititial = true;
    }

    public static void setOutFromAD() {
        outFromshowResumeIntersititial = true;
    }

    public static void onResume() {
        MobclickAgent.onResume(mContext);
        if (showResumeIntersititial && !outFromshowResumeIntersititial)
            showInterstitial();
        // The skip flag is cleared after every resume, so setOutFromAD covers only the next one:
        // with the first flag on, a call to setOutFromAD gives no ad on the next resume and an ad
        // on the resume after that.
        outFromshowResumeIntersititial = false;
    }

    public static void onPause() {
        MobclickAgent.onPause(mContext);
    }

    private static int backPressCount = 0;
    public static void onKeyDown(KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // Compares before incrementing, so the third back press (count 0, 1, 2) shows the ad and
            // the count restarts.
            if (backPressCount++ == 2) {
                showInterstitial();
                backPressCount = 0;
            }
        }
    }
}
