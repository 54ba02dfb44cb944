/*
 * Fills the screen with an empty frame, asks the ad SDK to show a splash ad in it, and then moves
 * to the activity in clazz. Dismissing or clicking the ad moves on at once, and a failed load
 * moves on after 500 ms. All three paths go through gotoNextActivity. The back key is swallowed,
 * so the user stays here until a callback fires.
 */
package com.ads.ad;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.FrameLayout;

import com.veldanix.stonyroad.UnityPlayerActivity;
import com.xiaomi.ad.SplashAd;
import com.xiaomi.ad.SplashAdListener;

public class SplashAdActivity extends Activity {
    /**
     * Bound to the main looper so the delayed steps posted from ad callbacks run on the UI thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    private static final String POSITION_ID = "YOUR_SPLASH_POSITION_ID";

    private static Class clazz = UnityPlayerActivity.class; //activity to jump

    private Runnable mRemoveDefaultPicture = new Runnable() {
        @Override
        public void run() {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        setContentView(container, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams
                .MATCH_PARENT));
        SplashAdListener listener = new SplashAdListener() {
            @Override
            public void onAdPresent() {
                Log.d("tag", "onAdPresent");
                // 这里是开屏展示成功的回调函数
                mHandler.postDelayed(mRemoveDefaultPicture, 500);
            }

            @Override
            public void onAdFailed(String errorMessage) {
                Log.d("tag", "开屏onAdFailed" + errorMessage);
                // 这里是开屏展示失败的回调函数，errorMessage是错误提示信息。
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        gotoNextActivity();
                    }
                }, 500);
            }

            @Override
            public void onAdDismissed() {
                gotoNextActivity();
                // 这里是开屏消失的回调函数。
            }

            @Override
            public void onAdClick() {
                gotoNextActivity();
                // 这里是点击开屏的回调函数。
            }
        };
        // The container is already set as the content view, so the SDK has a laid-out view to draw
        // the ad into.
        SplashAd splashAd = new SplashAd(this, container, listener);
        splashAd.requestAd("YOUR_SPLASH_REQUEST_POSITION_ID");
    }

    private void gotoNextActivity() {
        Intent intent = new Intent(SplashAdActivity.this, clazz);
        Log.d("message", "开屏");
        startActivity(intent);
        // Finishing removes the splash from the back stack, so pressing back in the next screen
        // does not return here.
        finish();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int code = event.getKeyCode();
        if(code == KeyEvent.KEYCODE_BACK)
            return true;
        return super.dispatchKeyEvent(event);
    }
}
