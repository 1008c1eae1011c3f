/*
 * Sells five one-time packages through Google Play billing and reports each owned package to the
 * app's server. onCreate binds five buttons, creates the BillingProcessor and wires each button to
 * start a purchase for its product id. When billing is ready, and again on every onResume,
 * updatePurchase reloads owned purchases from Play and posts each one to the server. Ownership is
 * mirrored into AppPreferences flags, and checkStateButton greys out any button whose flag is set,
 * so each package can be bought only once from this screen. detailsToJson builds the request body
 * used by both the purchase callback and the restore path.
 */
package com.talbera.ktoreadom.view.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.PurchaseInfo;
import com.anjlab.android.iab.v3.PurchaseState;
import com.talbera.ktoreadom.Define;
import com.talbera.ktoreadom.MyApi;
import com.talbera.ktoreadom.R;
import com.talbera.ktoreadom.core.loging.L;
import com.talbera.ktoreadom.core.preferences.AppPreferences;
import com.talbera.ktoreadom.view.activity.base.BaseActivity;

import cz.msebera.android.httpclient.entity.StringEntity;

import org.json.JSONObject;

public class BuyViewsActivity extends BaseActivity {

    /**
     * Button fields are filled by ButterKnife.bind in onCreate and are null before that call.
     */
    @BindView(R.id.buy10BTN)
    Button buy10BTN;
    @BindView(R.id.buy50BTN)
    Button buy50BTN;
    @BindView(R.id.buy100BTN)
    Button buy100BTN;
    @BindView(R.id.buy500BTN)
    Button buy500BTN;
    @BindView(R.id.buy1000BTN)
    Button buy1000BTN;

    /**
     * Assigned in initPurchase during onCreate; the click handlers, updatePurchase and onResume
     * all dereference it, so initPurchase must run before any of them.
     */
    private BillingProcessor bp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_buy_view);
        // Must come after setContentView and before any button is touched, or the listener setup
        // below hits null fields.
        ButterKnife.bind(this);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        enableHomeUpBack();

        // Runs before onCreate returns, so bp is set before any click can reach a listener.
        initPurchase();

        // Each listener only starts the Play purchase flow for its product; the result arrives
        // later through onProductPurchased.
        buy10BTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                L.d("buyBTN click()");
                bp.purchase(getActivity(), Define.PRODUCT_10_ID);
            }
        });

        buy50BTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                L.d("buyBTN click()");
                bp.purchase(getActivity(), Define.PRODUCT_50_ID);
            }
        });

        buy100BTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                L.d("buyBTN click()");
                bp.purchase(getActivity(), Define.PRODUCT_100_ID);
            }
        });

        buy500BTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                L.d("buyBTN click()");
                bp.purchase(getActivity(), Define.PRODUCT_500_ID);
            }
        });

        buy1000BTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                L.d("buyBTN click()");
                bp.purchase(getActivity(), Define.PRODUCT_1000_ID);
            }
        });

        // Applies stored flags at once, so already-owned packages are disabled before billing
        // finishes initializing.
        checkStateButton();
    }

    /**
     * Only ever disables buttons and never re-enables them; the flags it reads are only set to
     * true in this class.
     */
    private void checkStateButton() {
        if (AppPreferences.getBought10Coins(getActivity())) disableButton(buy10BTN);
        if (AppPreferences.getBought50Coins(getActivity())) disableButton(buy50BTN);
        if (AppPreferences.getBought100Coins(getActivity())) disableButton(buy100BTN);
        if (AppPreferences.getBought500Coins(getActivity())) disableButton(buy500BTN);
        if (AppPreferences.getBought1000Coins(getActivity())) disableButton(buy1000BTN);
    }

    private void initPurchase() {
        // The handler drives the whole flow: onBillingInitialized leads to updatePurchase, and
        // onProductPurchased sets the flag, posts to the server and refreshes the buttons.
        bp = new BillingProcessor(getApplicationContext(), "YOUR_GOOGLE_PLAY_LICENSE_KEY", new BillingProcessor.IBillingHandler() {
            @Override
            public void onProductPurchased(String productId, PurchaseInfo purchaseInfo) {
                // The five ids are tested one after another rather than with else-if; an id that
                // matches none of them only leads to the button refresh at the end.
                if (productId.equals(Define.PRODUCT_10_ID)) {
                    // The flag is stored before the server call and whatever its outcome;
                    // onFailure only logs, but updatePurchase posts the purchase again on the next
                    // resume as long as Play still reports it owned.
                    AppPreferences.setBought10Coins(getApplicationContext(), true);

                    // The second argument picks the server action for this package; if
                    // detailsToJson fails it returns null, and that null is passed on as is.
                    MyApi.requestPostAdvert(detailsToJson(purchaseInfo), "add10ViewsGeopoisk", new MyApi.OnResponseListener() {
                        @Override
                        public void onSuccess(Object response) {
                            L.d("onSuccess = " + response);
                        }

                        @Override
                        public void onFailure() {
                            L.d("onFailure");
                        }
                    });
                }
                if (productId.equals(Define.PRODUCT_50_ID)) {
                    AppPreferences.setBought50Coins(getApplicationContext(), true);

                    MyApi.requestPostAdvert(detailsToJson(purchaseInfo), "add50ViewsGeopoisk", new MyApi.OnResponseListener() {
                        @Override
                        public void onSuccess(Object response) {
                            L.d("onSuccess = " + response);
                        }

                        @Override
                        public void onFailure() {
                            L.d("onFailure");
                        }
                    });
                }
                if (productId.equals(Define.PRODUCT_100_ID)) {
                    AppPreferences.setBought100Coins(getApplicationContext(), true);

                    MyApi.requestPostAdvert(detailsToJson(purchaseInfo), "add100ViewsGeopoisk", new MyApi.OnResponseListener() {
                        @Override
                        public void onSuccess(Object response) {
                            L.d("onSuccess = " + response);
                        }

                        @Override
                        public void onFailure() {
                            L.d("onFailure");
                        }
                    });
                }
                if (productId.equals(Define.PRODUCT_500_ID)) {
                    AppPreferences.setBought500Coins(getApplicationContext(), true);

                    MyApi.requestPostAdvert(detailsToJson(purchaseInfo), "add500ViewsGeopoisk", new MyApi.OnResponseListener() {
                        @Override
                        public void onSuccess(Object response) {
                            L.d("onSuccess = " + response);
                        }

                        @Override
                        public void onFailure() {
                            L.d("onFailure");
                        }
                    });
                }
                if (productId.equals(Define.PRODUCT_1000_ID)) {
                    AppPreferences.setBought1000Coins(getApplicationContext(), true);

                    MyApi.requestPostAdvert(detailsToJson(purchaseInfo), "add1000ViewsGeopoisk", new MyApi.OnResponseListener() {
                        @Override
                        public void onSuccess(Object response) {
                            L.d("onSuccess = " + response);
                        }

                        @Override
                        public void onFailure() {
                            L.d("onFailure");
                        }
                    });
                }

                // Refreshes after the flag is stored, so the package just bought becomes disabled.
                checkStateButton();
            }

            // Restored-history events are ignored; owned purchases are picked up by updatePurchase
            // instead.
            @Override
            public void onPurchaseHistoryRestored() {

            }

            // Billing errors are ignored, which leaves buttons and flags as they were.
            @Override
            public void onBillingError(int errorCode, Throwable error) {

            }

            @Override
            public void onBillingInitialized() {
                // The first sync with Play happens here, once the processor is ready.
                updatePurchase();
            }
        });
    }

    /**
     * Build data for adding view advert
     *
     * @param purchaseInfo
     * @return StringEntity for send
     */
    private StringEntity detailsToJson(PurchaseInfo purchaseInfo) {
        // Stays null if any put or the entity construction throws.
        StringEntity entity = null;

        JSONObject info = new JSONObject();

        try {
            JSONObject infoData = new JSONObject();

            infoData.put("packageName", purchaseInfo.purchaseData.packageName);
            infoData.put("productId", purchaseInfo.purchaseData.productId);
            // Sent as epoch milliseconds through Date.getTime().
            infoData.put("purchaseTime", purchaseInfo.purchaseData.purchaseTime.getTime());
            // The state is sent as the number 0 on success and as the string "failed" otherwise,
            // so the field can have either type.
            infoData.put("purchaseState",
                    purchaseInfo.purchaseData.purchaseState.equals(PurchaseState.PurchasedSuccessfully) ? 0 : "failed");
            infoData.put("developerPayload", purchaseInfo.purchaseData.developerPayload);
            infoData.put("purchaseToken", purchaseInfo.purchaseData.purchaseToken);

            // Resulting shape:
            // {"info":{"data":{...},"signature":...},"user_id":...,"first_name":...,...}.
            info.put("data", infoData);
            info.put("signature", purchaseInfo.signature);

            JSONObject query = new JSONObject();

            query.put("info", info);

            query.put("user_id", AppPreferences.getMyId(getApplicationContext()));
            query.put("first_name", AppPreferences.getMyFirstName(getApplicationContext()));
            query.put("sex", AppPreferences.getMySex(getApplicationContext()));
            // A stored age of "-1" leaves the age key out entirely instead of sending it.
            if (!AppPreferences.getMyAge(getApplicationContext()).equals("-1")) {
                query.put("age", AppPreferences.getMyAge(getApplicationContext()));
            }
            query.put("photo", AppPreferences.getMyPhoto(getApplicationContext()));

            query.put("country", AppPreferences.getMyCountry(getApplicationContext()));
            query.put("city", AppPreferences.getMyCity(getApplicationContext()));

            L.d("setBoughtCoins json = " + query);

            // UTF-8 is stated so that non-ASCII names and city names keep their characters in the
            // body.
            entity = new StringEntity(query.toString(), "UTF-8");
        } catch (Exception e) {
            // Any exception, including a null purchaseData, is only printed, and the method then
            // returns null.
            e.printStackTrace();
        }

        return entity;
    }

    /**
     * Asks Play for owned purchases asynchronously; on success each owned product gets its flag
     * set and is posted to the server again. Because it runs after billing initializes and on
     * every resume, the server can receive the same purchase many times.
     */
    public void updatePurchase() {

        bp.loadOwnedPurchasesFromGoogleAsync(new BillingProcessor.IPurchasesResponseListener() {
            @Override
            public void onPurchasesSuccess() {
                // isPurchased reads the processor's owned-purchase data that this load has just
                // refreshed.
                if (bp.isPurchased(Define.PRODUCT_10_ID)) {
                    L.d("setBought10Coins");
                    AppPreferences.setBought10Coins(getApplicationContext(), true);

                    MyApi.requestPostAdvert(detailsToJson(bp.getPurchaseInfo(Define.PRODUCT_10_ID)), "add10ViewsGeopoisk", new MyApi.OnResponseListener() {
                        @Override
                        public void onSuccess(Object response) {
                            L.d("onSuccess = " + response);
                        }

                        @Override
                        public void onFailure() {
                            L.d("onFailure");
                        }
                    });
                }

                if (bp.isPurchased(Define.PRODUCT_50_ID)) {
                    L.d("setBought50Coins");
                    AppPreferences.setBought50Coins(getApplicationContext(), true);

                    MyApi.requestPostAdvert(detailsToJson(bp.getPurchaseInfo(Define.PRODUCT_50_ID)), "add50ViewsGeopoisk", new MyApi.OnResponseListener() {
                        @Override
                        public void onSuccess(Object response) {
                            L.d("onSuccess = " + response);
                        }

                        @Override
                        public void onFailure() {
                            L.d("onFailure");
                        }
                    });
                }
                if (bp.isPurchased(Define.PRODUCT_100_ID)) {
                    L.d("setBought100Coins");
                    AppPreferences.setBought100Coins(getApplicationContext(), true);

                    MyApi.requestPostAdvert(detailsToJson(bp.getPurchaseInfo(Define.PRODUCT_100_ID)), "add100ViewsGeopoisk", new MyApi.OnResponseListener() {
                        @Override
                        public void onSuccess(Object response) {
                            L.d("onSuccess = " + response);
                        }

                        @Override
                        public void onFailure() {
                            L.d("onFailure");
                        }
                    });
                }
                if (bp.isPurchased(Define.PRODUCT_500_ID)) {
                    L.d("setBought500Coins");
                    AppPreferences.setBought500Coins(getApplicationContext(), true);

                    MyApi.requestPostAdvert(detailsToJson(bp.getPurchaseInfo(Define.PRODUCT_500_ID)), "add500ViewsGeopoisk", new MyApi.OnResponseListener() {
                        @Override
                        public void onSuccess(Object response) {
                            L.d("onSuccess = " + response);
                        }

                        @Override
                        public void onFailure() {
                            L.d("onFailure");
                        }
                    });
                }
                if (bp.isPurchased(Define.PRODUCT_1000_ID)) {
                    L.d("setBought1000Coins");
                    AppPreferences.setBought1000Coins(getApplicationContext(), true);

                    MyApi.requestPostAdvert(detailsToJson(bp.getPurchaseInfo(Define.PRODUCT_1000_ID)), "add1000ViewsGeopoisk", new MyApi.OnResponseListener() {
                        @Override
                        public void onSuccess(Object response) {
                            L.d("onSuccess = " + response);
                        }

                        @Override
                        public void onFailure() {
                            L.d("onFailure");
                        }
                    });
                }
            }

            // Load failures are ignored, so the stored flags keep their previous values.
            @Override
            public void onPurchasesError() {

            }
        });

        // These lines run right after the async load is started, before onPurchasesSuccess, so
        // checkStateButton sees only flags that were already stored; onPurchasesSuccess itself
        // does not refresh the buttons.
        L.d("onBillingInitialized");
        checkStateButton();
    }

    @Override
    protected void onResume() {
        // Also runs when the activity comes back to the foreground, for example after the Play
        // purchase dialog closes.
        super.onResume();

        // Re-syncs with Play each time the screen is resumed.
        updatePurchase();
    }

    private void disableButton(Button button) {
        // Alpha 0.4 only makes the button look inactive; setEnabled and setClickable are what stop
        // further clicks.
        button.setAlpha(0.4f);
        button.setEnabled(false);
        button.setClickable(false);
    }

}
