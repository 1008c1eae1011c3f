// Stand-in for the Yandex Mobile Ads interstitial listener: that library is not served here, and this one serves no ad.
package com.yandex.mobile.ads;

public interface InterstitialEventListener {

    void onInterstitialLoaded();

    void onInterstitialFailedToLoad(AdRequestError error);

    void onAdClosed();

    class SimpleInterstitialEventListener implements InterstitialEventListener {

        @Override
        public void onInterstitialLoaded() {
        }

        @Override
        public void onInterstitialFailedToLoad(AdRequestError error) {
        }

        @Override
        public void onAdClosed() {
        }
    }
}
