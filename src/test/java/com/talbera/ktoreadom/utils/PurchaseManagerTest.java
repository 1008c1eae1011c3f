/*
 * Checks the purchase panel on the guests tab against a billing service that never reports a
 * purchase. MainActivity shows the panel in its free state. The buy button starts no activity and
 * leaves AppPreferences unpaid, and the panel is still visible after switching tabs. Once the paid
 * flag is set, a newly built PurchaseManager draws the paid text and hides the buy button, so it
 * reads the flag when constructed.
 */
package com.talbera.ktoreadom.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talbera.ktoreadom.R;
import com.talbera.ktoreadom.core.preferences.AppPreferences;
import com.talbera.ktoreadom.view.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.host.Host;
import standin.vkapi.VkApiStandIn;

/** The paid version; billing has no store here and answers unpaid, only the test's own call sets paid. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseManagerTest {

    @Test
    public void buyingUnlocksNothingWhileBillingAnswersUnpaid() {
        Host.device();
        Host.signIn(VkApiStandIn.me());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The panel belongs to the guests tab, so the tab is opened before its views are looked
        // up.
        activity.findViewById(R.id.guestsBTN).performClick();
        View purchaseLL = activity.findViewById(R.id.purchaseLL);
        assertEquals("У вас бесплатная версия", text(purchaseLL, R.id.packetTV));

        purchaseLL.findViewById(R.id.buyBTN).performClick();
        // Idling runs any billing reply posted to the main looper before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        // No started activity means no purchase flow was opened.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(AppPreferences.isPaidVersion(activity));
        // Leaving the guests tab and coming back must not hide the panel.
        activity.findViewById(R.id.nearBTN).performClick();
        activity.findViewById(R.id.guestsBTN).performClick();
        assertEquals(View.VISIBLE, purchaseLL.getVisibility());

        AppPreferences.setPaidVersion(activity, true);
        // A bare LinearLayout is enough: PurchaseManager fills the layout it is given with the
        // views read below.
        LinearLayout layout = new LinearLayout(activity);
        new PurchaseManager(activity, layout);
        assertEquals("У вас платная версия", text(layout, R.id.packetTV));
        assertEquals(View.GONE, layout.findViewById(R.id.buyBTN).getVisibility());
    }

    private static String text(View parent, int id) {
        // The cast fails if the id is missing from parent or is not a TextView.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
