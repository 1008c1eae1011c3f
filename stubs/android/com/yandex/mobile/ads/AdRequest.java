// Stand-in for the Yandex Mobile Ads request: that library is not served here, and this one serves no ad.
package com.yandex.mobile.ads;

public class AdRequest {

    private AdRequest() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
