// Stand-in for the Xiaomi ad SDK (not served): the interstitial's callbacks.
package com.xiaomi.ad;

import android.view.View;

import com.xiaomi.ad.common.pojo.AdError;
import com.xiaomi.ad.common.pojo.AdEvent;

public interface AdListener {
    void onAdError(AdError adError);

    void onAdEvent(AdEvent adEvent);

    void onAdLoaded(int size);

    void onViewCreated(View view);
}
