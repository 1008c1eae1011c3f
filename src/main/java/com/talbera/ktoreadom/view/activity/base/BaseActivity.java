/*
 * Common base for the app's screens, built on AppCompatActivity. onCreate logs the VK certificate
 * fingerprint, pads the home icon, connects the dialogs service when a VK login exists and creates
 * the two interstitial ad objects. onResume then requests ads and calls the initToolBar hook. Ads
 * run in two chains, and each falls back from Yandex to MyTarget: a full-screen interstitial shown
 * as soon as it loads, and a native banner placed in the layout's adPubNativeView container.
 * Subclasses also get progress/content switching, up-button setup, closing through the home item
 * and a one-time prompt to join a VK group.
 */
package com.talbera.ktoreadom.view.activity.base;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.talbera.ktoreadom.R;
import com.talbera.ktoreadom.UILApplication;
import com.talbera.ktoreadom.core.loging.L;
import com.talbera.ktoreadom.core.preferences.AppPreferences;
import com.talbera.ktoreadom.core.vkdialogs.Dialogs;
import com.bumptech.glide.Glide;
import com.my.target.ads.InterstitialAd;
import com.my.target.nativeads.NativeAd;
import com.my.target.nativeads.banners.NativePromoBanner;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.util.VKUtil;
import com.yandex.mobile.ads.AdRequest;
import com.yandex.mobile.ads.AdRequestError;
import com.yandex.mobile.ads.InterstitialEventListener;
import com.yandex.mobile.ads.nativeads.NativeAdLoader;
import com.yandex.mobile.ads.nativeads.NativeAdLoaderConfiguration;
import com.yandex.mobile.ads.nativeads.NativeAppInstallAd;
import com.yandex.mobile.ads.nativeads.NativeContentAd;
import com.yandex.mobile.ads.nativeads.template.NativeBannerView;

import me.drakeet.materialdialog.MaterialDialog;

public abstract  class BaseActivity extends AppCompatActivity {
    protected ActionBar ab;
    private Toolbar toolbar;

    private RelativeLayout progressBarRL;
    private LinearLayout contentLL;
    /**
     * Yandex interstitial, created once in onCreate and reused by every loadAndShowYandexImage
     * call.
     */
    private com.yandex.mobile.ads.InterstitialAd mInterstitialAd;
    /**
     * MyTarget interstitial, the fallback used when the Yandex one fails to load.
     */
    private InterstitialAd adMyTarget;

    private NativeAd adNativeMyTarget;
    private LinearLayout adPubNativeView;
    /**
     * Set by hideNativeAd. The next Yandex native callback resets it and returns without showing
     * anything.
     */
    private Boolean disableNativeAd = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Logs the first entry of the fingerprint array for this package.
        L.d("fingerprints = " + VKUtil.getCertificateFingerprint(this, this.getPackageName())[0]);

        ImageView iconBack = ((ImageView) findViewById(android.R.id.home));
        if (iconBack != null) {
            iconBack.setPadding(Math.round(convertDpToPixel(8, getApplicationContext())), 0, 0, 0);
        }

        setupVkDialogs();

        //реклама
        mInterstitialAd = new com.yandex.mobile.ads.InterstitialAd(this);
        mInterstitialAd.setBlockId("R-M-203599-5");

        // Both ad objects are built here, but nothing loads until onResume calls loadBothAd.
        adMyTarget = new InterstitialAd(103418, this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, so each return to the screen requests new ads.
        loadBothAd();
        initToolBar();
    }

    public void loadBothAd() {
        //Не отображаем рекламу для этого аккаунта
        if (AppPreferences.getMyId(getApplicationContext()).equals("693630868")){
            return;
        }
        // The interstitial needs both an unpaid version and isShowAd; the native banner below
        // needs only the unpaid version.
        if (!AppPreferences.isPaidVersion(getActivity())) {
            if (AppPreferences.isShowAd(getActivity())) {
                loadAndShowYandexImage();
            }
        }

        if (!AppPreferences.isPaidVersion(getActivity())) {
            initNativeBanner();
        }
    }

    /**
     * Empty hook called at the end of every onResume; subclasses override it to set up their
     * toolbar.
     */
    protected void initToolBar() {

    }

    protected void initNativeBanner() {
        // Looked up on every call because the container belongs to the subclass layout; without
        // it, no native ad is requested.
        adPubNativeView = (LinearLayout) findViewById(R.id.adPubNativeView);
        if (AppPreferences.isPaidVersion(getApplicationContext())) {
            if (adPubNativeView != null) {
                adPubNativeView.setVisibility(View.GONE);
            }
        } else if (adPubNativeView != null) {
            //скрываем рекламу на всякий случай
            adPubNativeView.setVisibility(View.GONE);
            // The container is cleared and given the placeholder layout but stays hidden; it
            // becomes visible only when a load callback puts an ad into it.
            adPubNativeView.removeAllViews();
            View v = getLayoutInflater().inflate(R.layout.item_pubnative_ads, null);
            adPubNativeView.addView(v);
            loadYandexNative();
        }
    }

    /**
     * Suppresses only one result: the first Yandex native callback that sees the flag clears it,
     * and loadMyTargetNative does not read it.
     */
    public void hideNativeAd() {
        //Чтобы ещё доп. реклама не отображалась
        disableNativeAd = true;
        if (adPubNativeView != null) {
            adPubNativeView.setVisibility(View.GONE);
        }
    }

    private void loadAndShowYandexImage() {
        AdRequest adRequest = new AdRequest.Builder().build();
        // The listener is replaced on each call, so only the latest one handles the shared ad
        // object's events.
        mInterstitialAd.setInterstitialEventListener(new InterstitialEventListener.SimpleInterstitialEventListener() {
            @Override
            public void onInterstitialLoaded() {
                L.d("onInterstitialLoaded");
                // The ad is shown the moment it loads, with no user action.
                mInterstitialAd.show();
            }

            @Override
            public void onInterstitialFailedToLoad(AdRequestError error) {
                //Если не удалось загрузить картинку, тогда загружаем с MyTarget
                loadAndShowMyTargetImage();
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                // Closing the ad is recorded through AppPreferences.
                AppPreferences.setLastShowAd(getActivity());
            }
        });
        mInterstitialAd.loadAd(adRequest);
    }

    private void loadAndShowMyTargetImage() {
        adMyTarget.setListener(new InterstitialAd.InterstitialAdListener() {
            @Override
            public void onLoad(InterstitialAd interstitialAd) {
                L.d("loadAndShowMyTargetImage onLoad");
                adMyTarget.show();
            }

            @Override
            public void onNoAd(String s, InterstitialAd interstitialAd) {
                // With no MyTarget ad either, the chain ends and no interstitial appears.
                L.d("loadAndShowMyTargetImage onNoAd");
            }

            @Override
            public void onClick(InterstitialAd interstitialAd) {

            }

            @Override
            public void onDismiss(InterstitialAd interstitialAd) {
                // Same record as the Yandex onAdClosed, so an ad from either network counts as
                // shown.
                AppPreferences.setLastShowAd(getActivity());
            }

            @Override
            public void onDisplay(InterstitialAd interstitialAd) {

            }

            @Override
            public void onVideoCompleted(InterstitialAd interstitialAd) {

            }
        });
        adMyTarget.load();
    }

    protected void loadYandexNative() {
        L.d("loadYandexNative");
        // A new loader is built for each request, with a fixed block id and small images.
        final com.yandex.mobile.ads.nativeads.NativeAdLoaderConfiguration nativeAdLoaderConfiguration =
                new NativeAdLoaderConfiguration.Builder("R-M-203599-4", true).setImageSizes("small").build();
        final NativeAdLoader nativeAdLoader = new NativeAdLoader(getApplicationContext(), nativeAdLoaderConfiguration);
        nativeAdLoader.setOnLoadListener(new NativeAdLoader.OnLoadListener() {
            @Override
            public void onAppInstallAdLoaded(NativeAppInstallAd nativeAppInstallAd) {
                L.d("onAppInstallAdLoaded = " + nativeAppInstallAd);
                // Each success and failure callback checks the same flag, so one hideNativeAd call
                // skips exactly one result.
                if (disableNativeAd) {
                    disableNativeAd = false;
                    return;
                }
                // App-install and content ads are rendered the same way: a NativeBannerView
                // replaces the placeholder and the container is made visible.
                NativeBannerView nativeBanner = new NativeBannerView(getApplicationContext());
                nativeBanner.setAd(nativeAppInstallAd);
                adPubNativeView.removeAllViews();
                adPubNativeView.addView(nativeBanner);
                adPubNativeView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(AdRequestError adRequestError) {
                L.d("onAdFailedToLoad = " + adRequestError.getDescription());
                if (disableNativeAd) {
                    disableNativeAd = false;
                    return;
                }
                //Если не загрузили, тогда пытаемся с MyTarget
                loadMyTargetNative();
            }

            @Override
            public void onContentAdLoaded(NativeContentAd nativeContentAd) {
                L.d("onContentAdLoaded = " + nativeContentAd);
                if (disableNativeAd) {
                    disableNativeAd = false;
                    return;
                }
                NativeBannerView nativeBanner = new NativeBannerView(getApplicationContext());
                nativeBanner.setAd(nativeContentAd);
                adPubNativeView.removeAllViews();
                adPubNativeView.addView(nativeBanner);
                adPubNativeView.setVisibility(View.VISIBLE);
            }
        });
        nativeAdLoader.loadAd(AdRequest.builder().build());
    }

    protected void loadMyTargetNative() {
        // A new ad object replaces the field on each call, keyed by a fixed slot id.
        adNativeMyTarget = new NativeAd(103425, this);//1st parameter = slot ID
        adNativeMyTarget.setListener(new NativeAd.NativeAdListener() {
            @Override
            public void onLoad(@NonNull final NativeAd ad) {

                final NativePromoBanner banner = ad.getBanner();

                // The container gets a fresh copy of the placeholder layout, and its views are
                // then filled from the banner.
                adPubNativeView.removeAllViews();
                View v = getLayoutInflater().inflate(R.layout.item_pubnative_ads, null);
                adPubNativeView.addView(v);
                adPubNativeView.setVisibility(View.VISIBLE);

                final TextView titleTV = (TextView) adPubNativeView.findViewById(R.id.titleTV);
                final TextView descriptionTV = (TextView) adPubNativeView.findViewById(R.id.descriptionTV);
                final RatingBar ratingBar = (RatingBar) adPubNativeView.findViewById(R.id.ratingBar);
                final TextView rateTV = (TextView) adPubNativeView.findViewById(R.id.rateTV);

                titleTV.setText(banner.getTitle());
                descriptionTV.setText(banner.getDescription());
                // The rating is fixed at 4.5 and its text is left empty; the banner's own rating
                // is not read.
                ratingBar.setRating(4.5f);
                rateTV.setText("");

                // The layers of RatingBar's progress drawable: index 2 holds the filled stars and
                // is tinted blue, while 1 (secondary progress) and 0 (background) are tinted gray.
                final LayerDrawable stars = (LayerDrawable) ratingBar.getProgressDrawable();
                stars.getDrawable(2).setColorFilter(getApplicationContext().getResources().getColor(R.color.blue), PorterDuff.Mode.SRC_ATOP);
                stars.getDrawable(1).setColorFilter(getApplicationContext().getResources().getColor(R.color.line_gray), PorterDuff.Mode.SRC_ATOP);
                stars.getDrawable(0).setColorFilter(getApplicationContext().getResources().getColor(R.color.line_gray), PorterDuff.Mode.SRC_ATOP);

                final ImageView iconIV = (ImageView) adPubNativeView.findViewById(R.id.iconIV);
                // The icon loads asynchronously, showing a placeholder drawable until it arrives.
                Glide.with(getApplicationContext()).load(
                        banner.getIcon().getUrl()).centerCrop().
                        placeholder(R.drawable.ic_account_box_56dp).
                        crossFade().
                        into(iconIV);

                // The whole container is registered with the ad, not one view inside it.
                ad.registerView(adPubNativeView);
            }

            @Override
            public void onNoAd(final String reason, final NativeAd ad) {
                // With no ad, the container keeps the hidden state that initNativeBanner gave it.
                L.d("onNoAd = " + reason);
            }

            @Override
            public void onShow(@NonNull NativeAd nativeAd) {

            }

            @Override
            public void onVideoPlay(@NonNull NativeAd nativeAd) {

            }

            @Override
            public void onVideoPause(@NonNull NativeAd nativeAd) {

            }

            @Override
            public void onVideoComplete(@NonNull NativeAd nativeAd) {

            }

            @Override
            public void onClick(@NonNull NativeAd nativeAd) {

            }
        });
        adNativeMyTarget.load();
    }

    /**
     * Multiplies dp by densityDpi/160; at 480 dpi, 8 dp gives 8 × 3 = 24 px. The result is a
     * float, and the callers round it.
     */
    public static float convertDpToPixel(final float dp, final Context context) {
        final Resources resources = context.getResources();
        final DisplayMetrics metrics = resources.getDisplayMetrics();
        return dp * (metrics.densityDpi / 160f);
    }

    /**
     * Настройка vkdialogs, если авторизация уже произошла
     */
    private void setupVkDialogs() {
        // Connects only when a VK login already exists and the service fetched from the
        // Application is not connected yet.
        if (VKSdk.isLoggedIn()) {
            if (!getDialogs().isConnect()) {
                getDialogs().connect();
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //Настраиваем кнопку back toolbar'а через иконку home
        if (item.getItemId() == android.R.id.home) {
            // Every item is reported as handled by returning true, but only home closes the
            // screen.
            finish();
        }
        return true;
    }

    /**
     * Инициализация Progress Bar'a
     */
    protected void initProgressBar() {
        // contentLoaded and contentProgress use the two views found here, so this must run first,
        // after the subclass has set its layout; the screen starts in the loading state.
        progressBarRL = (RelativeLayout) findViewById(R.id.progressBarRL);
        contentLL = (LinearLayout) findViewById(R.id.contentLL);
        contentProgress();
    }


    /**
     * Отображение загруженного контента
     */
    protected void contentLoaded() {
        L.d("contentLoaded()");

        progressBarRL.setVisibility(View.GONE);
        contentLL.setVisibility(View.VISIBLE);
    }


    /**
     * Отображение загрузки всей страницы
     */
    protected void contentProgress() {
        L.d("contentProgress()");

        progressBarRL.setVisibility(View.VISIBLE);
        contentLL.setVisibility(View.GONE);
    }

    public Dialogs getDialogs() {
        return ((UILApplication) getApplication()).getDialogs();
    }

    /**
     * Returns the activity itself, so anonymous listeners can reach it where this would name the
     * listener.
     */
    public Activity getActivity() {
        return BaseActivity.this;
    }

    /**
     * Активировать кнопку назад
     */
    protected void enableHomeUpBack() {
        // Needs a support action bar to be present; WallActivity sets its toolbar before calling
        // this.
        ab = getSupportActionBar();
        ab.setHomeButtonEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.show();

        // The same 8 dp left padding as in onCreate, applied again because this runs after the
        // subclass has set its layout.
        ImageView iconBack = ((ImageView) findViewById(android.R.id.home));
        if (iconBack != null) {
            iconBack.setPadding(Math.round(convertDpToPixel(8, getApplicationContext())), 0, 0, 0);
        }
    }

    protected void checkSubscribeGroup() {
        //если экран уже был показан
        if (AppPreferences.isLaunchSubscribeGroup(getApplicationContext())) {
            return;
        }
        //если пользователь не авторизован вконтакте
        if (AppPreferences.getMyId(getApplicationContext()).equals("-1")) {
            return;
        }

        View messageDialog = getActivity().getLayoutInflater().inflate(R.layout.
                layout_alert, null);
        final TextView descriptionTV = (TextView) messageDialog.findViewById(R.id.descriptionTV);

        descriptionTV.setText("Если хотите быть в курсе всех новостей связанных с приложением, то подпишитесь на нашу группу ВКонтакте.");
        final MaterialDialog mMaterialDialog = new MaterialDialog(getActivity());
        mMaterialDialog.setView(messageDialog);

        // Both buttons mark the prompt as launched, so after either choice it is not shown again.
        mMaterialDialog.setPositiveButton("Подписаться", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The join request is sent without waiting; the prompt is marked and closed
                // whatever the outcome.
                subscribeGroup();
                AppPreferences.setLaunchSubscribeGroup(getApplicationContext());
                mMaterialDialog.dismiss();
            }
        });
        mMaterialDialog.setNegativeButton("ОТМЕНА",
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppPreferences.setLaunchSubscribeGroup(getApplicationContext());
                        mMaterialDialog.dismiss();
                    }
                });
        mMaterialDialog.show();
    }

    private void subscribeGroup() {
        // Fire-and-forget join of a fixed group: success does nothing and errors are only logged.
        VKRequest request = new VKRequest("groups.join", VKParameters.from("group_id", "97177733"));
        request.setRequestListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);
            }

            @Override
            public void onError(VKError error) {
                L.d("error.apiError errorCode = " + error.errorCode + " errorMessage = " + error.errorMessage + " errorReason = " + error.errorReason);

            }
        });
        request.start();
    }
}
