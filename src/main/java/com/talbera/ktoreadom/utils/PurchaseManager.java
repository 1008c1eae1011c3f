/*
 * Unlocks a single in-app product, Define.PRODUCT_ID, through a BillingProcessor and keeps an
 * inflated purchase panel in step with the stored paid flag. When a purchase completes, or when
 * billing starts and finds the product already owned, getPaidContent runs. It stores the paid flag
 * in AppPreferences, hides the panel's buy controls and resumes the attached fragment. With a
 * layout, the constructor builds the panel at once. Without one, the panel waits until
 * setPurchaseLayout supplies a layout.
 */
package com.talbera.ktoreadom.utils;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.PurchaseInfo;
import com.talbera.ktoreadom.Define;
import com.talbera.ktoreadom.R;
import com.talbera.ktoreadom.core.loging.L;
import com.talbera.ktoreadom.core.preferences.AppPreferences;

public class PurchaseManager {

    private BillingProcessor bp;
    private Activity activity;
    private LinearLayout purchaseLayout;
    private View purchaseView;
    /**
     * Optional fragment whose onResume is called after unlocking, so it can re-read the paid flag.
     */
    private Fragment fragment;

    private LinearLayout dividerLL;
    private TextView packetDeskTV;
    private TextView packetTV;
    private TextView helpTV;
    private Button buyBTN;

    public PurchaseManager(Activity activity, LinearLayout purchaseLayout) {
        this.activity = activity;
        this.purchaseLayout = purchaseLayout;
        // initUI dereferences purchaseLayout, so this constructor needs a non-null layout. The UI
        // is built before billing starts, so the views exist when a billing callback reaches
        // updatePacketTV.
        initUI();
        initPurchase();
    }

    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }

    private void initPurchase() {
        // The processor is built with the application context. The activity is passed only when a
        // purchase is started.
        bp = new BillingProcessor(getApplicationContext(), "YOUR_GOOGLE_PLAY_LICENSE_KEY", new BillingProcessor.IBillingHandler() {
            public void onProductPurchased(String productId, PurchaseInfo details) {
                // Any purchase whose id differs from Define.PRODUCT_ID is ignored here.
                if (productId.equals(Define.PRODUCT_ID)) {
                    AppPreferences.setPaidVersion(getApplicationContext(), true);
                    getPaidContent();
                }
            }

            public void onBillingInitialized() {
                // The owned-purchase list is refreshed from Google in the background. The check
                // below reads the processor's current state straight away, so an owner can reach
                // getPaidContent twice and see the toast twice.
                bp.loadOwnedPurchasesFromGoogleAsync(new BillingProcessor.IPurchasesResponseListener() {
                    @Override
                    public void onPurchasesSuccess() {
                        if (bp.isPurchased(Define.PRODUCT_ID)) {
                            getPaidContent();
                            AppPreferences.setPaidVersion(getApplicationContext(), true);
                        }
                    }

                    @Override
                    public void onPurchasesError() {

                    }
                });
                if (bp.isPurchased(Define.PRODUCT_ID)) {
                    getPaidContent();
                    AppPreferences.setPaidVersion(getApplicationContext(), true);
                }
            }

            public void onBillingError(int errorCode, Throwable error) {

            }

            public void onPurchaseHistoryRestored() {

            }
        });
    }

    /**
     * No panel is built here, so updatePacketTV does nothing until setPurchaseLayout is called.
     */
    public PurchaseManager(Activity activity) {
        this.activity = activity;
        initPurchase();
    }

    public void setPurchaseLayout(LinearLayout purchaseLayout) {
        // Only the first layout is accepted. Later calls are ignored, so the panel is never
        // inflated twice.
        if (this.purchaseLayout == null) {
            this.purchaseLayout = purchaseLayout;
            initUI();
        }
    }

    private void initUI() {
        // The view is inflated without a parent and then added with MATCH_PARENT params, so it
        // fills purchaseLayout.
        purchaseView = LayoutInflater.from(activity).inflate(R.layout.layout_purchase, null);
        purchaseLayout.addView(purchaseView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        dividerLL = (LinearLayout) findViewById(R.id.dividerLL);
        packetDeskTV = (TextView) findViewById(R.id.packetDeskTV);
        packetTV = (TextView) findViewById(R.id.packetTV);
        helpTV = (TextView) findViewById(R.id.helpTV);
        buyBTN = (Button) findViewById(R.id.buyBTN);
        updatePacketTV();
        buyBTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                L.d("buyBTN click()");
                bp.purchase(getActivity(), Define.PRODUCT_ID);
            }
        });
    }

    private Context getApplicationContext() {
        return activity.getApplicationContext();
    }

    private View findViewById(int id) {
        return purchaseView.findViewById(id);
    }

    private Activity getActivity() {
        return activity;
    }

    public void updatePacketTV() {
        // This guard lets billing callbacks call the method before any panel exists.
        if (packetTV != null && buyBTN != null) {
            // The method only hides controls. If the version is not paid, the layout's default
            // visibility stays in place.
            if (AppPreferences.isPaidVersion(getActivity())) {
                packetTV.setText("У вас платная версия");
                buyBTN.setVisibility(View.GONE);
                helpTV.setVisibility(View.GONE);
                dividerLL.setVisibility(View.GONE);
                packetDeskTV.setVisibility(View.GONE);
            }
        }
    }

    public void getPaidContent() {
        Toast.makeText(activity, "Заказ успешно завершен!", Toast.LENGTH_LONG).show();
        AppPreferences.setPaidVersion(getActivity(), true);
        updatePacketTV();
        if (fragment != null) {
            // onResume is called directly, without the lifecycle, only to refresh the fragment's
            // content.
            fragment.onResume();
        }
    }
}
