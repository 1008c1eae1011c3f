// Stand-in for the Yandex Mobile Ads interstitial: that library is not served here, and this one serves no ad.
package com.yandex.mobile.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {

    private String blockId;
    private InterstitialEventListener listener;

    public InterstitialAd(Context context) {
    }

    public void setBlockId(String blockId) {
        this.blockId = blockId;
    }

    public void setInterstitialEventListener(InterstitialEventListener listener) {
        this.listener = listener;
    }

    /**
     * There is no ad network here: the failure reaches the listener set at call time, on main.
     */
    public void loadAd(AdRequest request) {
        final InterstitialEventListener l = listener;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (l != null) {
                    l.onInterstitialFailedToLoad(new AdRequestError("no ad for block " + blockId));
                }
            }
        });
    }

    /**
     * Nothing is ever loaded, so there is nothing to show.
     */
    public void show() {
    }
}
