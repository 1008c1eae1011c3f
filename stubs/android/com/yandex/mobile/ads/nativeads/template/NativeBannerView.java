// Stand-in for the Yandex Mobile Ads banner template: that library is not served here, and this one serves no ad.
package com.yandex.mobile.ads.nativeads.template;

import android.content.Context;
import android.view.View;

import com.yandex.mobile.ads.nativeads.NativeAppInstallAd;
import com.yandex.mobile.ads.nativeads.NativeContentAd;

/**
 * An empty view: no ad is ever loaded here, so there is nothing to render.
 */
public class NativeBannerView extends View {

    public NativeBannerView(Context context) {
        super(context);
    }

    public void setAd(NativeAppInstallAd ad) {
    }

    public void setAd(NativeContentAd ad) {
    }
}
