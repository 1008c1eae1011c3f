// Stand-in for the myTarget native ad: that library is not served here, and this one serves no ad.
package com.my.target.nativeads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.my.target.nativeads.banners.NativePromoBanner;

public class NativeAd {

    private final int slotId;
    private NativeAdListener listener;

    /**
     * The context is not kept here, while myTarget's own ad uses it to load and show the ad.
     */
    public NativeAd(int slotId, Context context) {
        this.slotId = slotId;
    }

    public void setListener(NativeAdListener listener) {
        this.listener = listener;
    }

    /**
     * There is no ad network here: onNoAd reaches the listener set at call time, on main.
     */
    public void load() {
        final NativeAdListener l = listener;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (l != null) {
                    l.onNoAd("no ad for slot " + slotId, NativeAd.this);
                }
            }
        });
    }

    /**
     * Null: no banner is ever loaded.
     */
    public NativePromoBanner getBanner() {
        return null;
    }

    /**
     * No banner is shown, so no view is tracked.
     */
    public void registerView(View view) {
    }

    public interface NativeAdListener {

        void onLoad(NativeAd ad);

        void onNoAd(String reason, NativeAd ad);

        void onShow(NativeAd ad);

        void onVideoPlay(NativeAd ad);

        void onVideoPause(NativeAd ad);

        void onVideoComplete(NativeAd ad);

        void onClick(NativeAd ad);
    }
}
