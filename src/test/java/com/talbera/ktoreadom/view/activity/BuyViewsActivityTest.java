/*
 * Checks that a views pack owned in the billing service is posted to MyApiServer and credited to
 * the signed-in user only once. The first test waits for MainActivity's own profile and then
 * installs an answering billing service with playStoreOwns. It opens BuyViewsActivity from the
 * guests tab and follows the credit and the repeated posts through MyApiServer and the "myLogs"
 * log tag. The second test installs no billing service and expects nothing posted, nothing
 * credited and the button left enabled.
 */
package com.talbera.ktoreadom.view.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.Parcel;

import androidx.recyclerview.widget.RecyclerView;

import com.talbera.ktoreadom.Define;
import com.talbera.ktoreadom.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;

import standin.backend.MyApiServer;
import standin.host.Host;
import standin.vkapi.VkApiStandIn;

/** Owned views packs are posted to the own backend, which credits the signed-in user. */
@RunWith(RobolectricTestRunner.class)
public class BuyViewsActivityTest {

    @Test
    public void ownedPackIsCreditedOnceWithProfileIntact() {
        Host.device();
        Host.signIn(VkApiStandIn.me());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The carousel having an adapter is taken as the sign that the own profile was sent, which
        // the profile check after the credit depends on.
        Host.waitFor("own profile sent", () -> main.findViewById(R.id.carouselRV) != null
                && ((RecyclerView) main.findViewById(R.id.carouselRV)).getAdapter() != null);
        // The billing service is installed only after the profile wait and before BuyViewsActivity
        // is built and binds to it.
        playStoreOwns(Define.PRODUCT_10_ID, "token-10");

        main.findViewById(R.id.guestsBTN).performClick();
        main.findViewById(R.id.buyViewsBTN).performClick();
        ActivityController<BuyViewsActivity> buy = Robolectric.buildActivity(BuyViewsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        // The owned pack must bring the user's remaining views to 10.
        Host.waitFor("credited", () -> MyApiServer.viewsLeft("1000") == 10);
        // The credit must leave the user's profile fields in place.
        assertEquals("Алексей", MyApiServer.profileOf("1000").get("first_name"));

        // every resume posts the owned packs again; the purchase token is credited once
        buy.pause().resume();
        // A second successful post in the log proves the resume posted again.
        Host.waitFor("posted again", () -> posted("add10ViewsGeopoisk") == 2);
        // The count is still 10 after the repeat.
        assertEquals(10, MyApiServer.viewsLeft("1000"));
        // The owned pack's button is disabled, while a pack not owned stays buyable.
        assertEquals(false, buy.get().findViewById(R.id.buy10BTN).isEnabled());
        assertEquals(true, buy.get().findViewById(R.id.buy50BTN).isEnabled());
    }

    @Test
    public void withoutStoreNothingIsPostedOrUnlocked() {
        Host.device();
        Host.signIn(VkApiStandIn.me());
        BuyViewsActivity buy = Robolectric.buildActivity(BuyViewsActivity.class).setup().get();
        buy.findViewById(R.id.buy10BTN).performClick();
        Host.waitFor("billing answered", () -> true);
        // No billing service is resolvable here, so nothing is posted, nothing is credited and the
        // button stays enabled.
        assertEquals(0, posted("add10ViewsGeopoisk"));
        assertEquals(0, MyApiServer.viewsLeft("1000"));
        assertEquals(true, buy.findViewById(R.id.buy10BTN).isEnabled());
    }

    private static int posted(String method) {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("myLogs")) {
            // Only log lines ending in the method name followed by " = 200" count, so posts with
            // any other status are left out.
            if (item.msg.endsWith(method + " = 200")) count++;
        }
        return count;
    }

    /**
     * The test's own call: the device gets a Play Store whose billing service (bound through
     * Robolectric's bindService shadow) says the user owns this product. Calls are answered as the
     * store's billing service (IInAppBillingService) does: isBillingSupported (1, 5, 10) yes,
     * getPurchases (4, 11) the owned "inapp" items.
     */
    private static void playStoreOwns(String productId, String token) {
        Application app = RuntimeEnvironment.getApplication();
        // The bind intent names only the action and the package; the resolve info added for it
        // lets the service be found.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ResolveInfo service = new ResolveInfo();
        service.serviceInfo = new ServiceInfo();
        service.serviceInfo.packageName = "com.android.vending";
        service.serviceInfo.name = "InAppBillingService";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, service);
        ComponentName name = new ComponentName("com.android.vending", "InAppBillingService");
        // Built once, so every purchases reply returns the same JSON with the same token.
        final String purchase = "{\"orderId\":\"GPA.1\",\"packageName\":\"" + app.getPackageName() + "\",\"productId\":\""
                + productId + "\",\"purchaseTime\":" + System.currentTimeMillis() + ",\"purchaseState\":0,\"purchaseToken\":\"" + token + "\"}";
        // Binding with this intent plus component returns the Binder below, which answers every
        // call in process.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(bind).setComponent(name), name, new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                // Every reply starts with the no-exception header that the AIDL proxy reads first.
                reply.writeNoException();
                if (code == 1 || code == 5 || code == 10) {
                    // The support checks get a bare result of 0; every other code is answered as a
                    // purchases request.
                    reply.writeInt(0);
                    return true;
                }
                // The descriptor is checked, then the API version and the package name are
                // skipped, so the next string is the item type.
                data.enforceInterface("com.android.vending.billing.IInAppBillingService");
                data.readInt();
                data.readString();
                // Only "inapp" requests list the product; any other type gets three empty lists.
                boolean inapp = "inapp".equals(data.readString());
                Bundle answer = new Bundle();
                answer.putInt("RESPONSE_CODE", 0);
                answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", owned(inapp, productId));
                answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", owned(inapp, purchase));
                answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", owned(inapp, "signature"));
                // The 1 marks a non-null Bundle ahead of its contents, the way AIDL writes a
                // parcelable return value.
                reply.writeInt(1);
                answer.writeToParcel(reply, 0);
                return true;
            }
        });
    }

    private static ArrayList<String> owned(boolean inapp, String item) {
        // Returns a one-item list when inapp is true and an empty list otherwise, so the three
        // lists always have the same length.
        ArrayList<String> list = new ArrayList<>();
        if (inapp) list.add(item);
        return list;
    }
}
