// Stand-in for the Yandex Mobile Ads native loader settings: that library is not served here, and this one serves no ad.
package com.yandex.mobile.ads.nativeads;

public class NativeAdLoaderConfiguration {

    final String blockId;

    private NativeAdLoaderConfiguration(String blockId) {
        this.blockId = blockId;
    }

    public static class Builder {

        private final String blockId;

        /**
         * The flag is dropped; the library uses it to decide image loading.
         */
        public Builder(String blockId, boolean loadImagesAutomatically) {
            this.blockId = blockId;
        }

        /**
         * No image is ever loaded here, so the size is not kept.
         */
        public Builder setImageSizes(String imageSizes) {
            return this;
        }

        public NativeAdLoaderConfiguration build() {
            return new NativeAdLoaderConfiguration(blockId);
        }
    }
}
