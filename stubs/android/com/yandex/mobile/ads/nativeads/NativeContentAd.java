// Stand-in for the Yandex Mobile Ads content ad: that library is not served here, and this one serves no ad, so none exists.
package com.yandex.mobile.ads.nativeads;

public interface NativeContentAd {
}
