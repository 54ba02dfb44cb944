// Stand-in for the Xiaomi ad SDK (not served): the splash ad's callbacks.
package com.xiaomi.ad;

public interface SplashAdListener {
    void onAdPresent();

    void onAdFailed(String errorMessage);

    void onAdDismissed();

    void onAdClick();
}
