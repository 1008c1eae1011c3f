// Stand-in for the myTarget native banner: that library is not served here, and this one serves no ad, so no banner exists.
package com.my.target.nativeads.banners;

public interface NativePromoBanner {

    String getTitle();

    String getDescription();

    Icon getIcon();

    interface Icon {

        String getUrl();
    }
}
