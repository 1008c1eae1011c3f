// Stand-in for the Yandex Mobile Ads app-install ad: that library is not served here, and this one serves no ad, so none exists.
package com.yandex.mobile.ads.nativeads;

public interface NativeAppInstallAd {
}
