/*
 * Checks the guests screen on MainActivity, which lists users who opened the signed-in user's
 * card. impression posts a form to MyApiServer's newImpression endpoint recording a viewer and a
 * card owner, as another phone would. openGuests reaches the screen with two taps. The paid flag
 * in AppPreferences picks between purchaseLL and usersLV; after changing it, the test opens the
 * screen again so the new flag applies. name reads the name field of a freshly built row.
 */
package com.talbera.ktoreadom.view.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.talbera.ktoreadom.R;
import com.talbera.ktoreadom.core.preferences.AppPreferences;
import com.talbera.ktoreadom.view.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import standin.backend.MyApiServer;
import standin.host.Host;
import standin.vkapi.VkApiStandIn;

/** Guests; unpaid shows the purchase layout, paid lists who opened the own card in the carousel. */
@RunWith(RobolectricTestRunner.class)
public class GuestsFragmentTest {

    private MainActivity activity;

    @Before
    public void setUp() {
        Host.device();
        Host.signIn(VkApiStandIn.me());
    }

    @Test
    public void paidVersionListsWhoOpenedMyCard() throws Exception {
        // two other phones open the own card in their carousels
        impression("1001", "1000");
        impression("1003", "1000");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        openGuests();
        // Unpaid: the purchase layout shows and the list stays hidden, although the server already
        // has guests.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.purchaseLL).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.usersLV).getVisibility());

        AppPreferences.setPaidVersion(activity, true);
        openGuests();
        ListView usersLV = activity.findViewById(R.id.usersLV);
        Host.waitFor("guests", () -> usersLV.getAdapter() != null && usersLV.getAdapter().getCount() == 2);
        assertEquals(View.GONE, activity.findViewById(R.id.purchaseLL).getVisibility());
        // Newest first: viewer 1003, recorded second, is at position 0, as the link opened below
        // confirms.
        assertEquals("Дмитрий Попов", name(usersLV, 0));
        assertEquals("Анна Кузнецова", name(usersLV, 1));

        // A tap opens the guest's VK page by its web address instead of an in-app profile.
        usersLV.performItemClick(usersLV.getAdapter().getView(0, null, usersLV), 0, 0);
        assertEquals("https://vk.com/id1003", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void paidWithoutGuestsShowsEmptyList() {
        AppPreferences.setPaidVersion(RuntimeEnvironment.getApplication(), true);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        openGuests();
        ListView usersLV = activity.findViewById(R.id.usersLV);
        Host.waitFor("empty list", () -> usersLV.getAdapter() != null);
        // With no impressions the adapter is still set and emptyLL becomes visible.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.emptyLL).getVisibility());
    }

    @Test
    public void reusedRowOfGuestWithoutProfileKeepsNoOtherGuest() throws Exception {
        impression("1001", "1000");
        impression("1999", "1000"); // no such VK user: users.get leaves it out
        AppPreferences.setPaidVersion(RuntimeEnvironment.getApplication(), true);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        openGuests();
        ListView usersLV = activity.findViewById(R.id.usersLV);
        // Both guests get a row, although only one profile comes back: position 0 is the guest
        // without a profile.
        Host.waitFor("guests", () -> usersLV.getAdapter() != null && usersLV.getAdapter().getCount() == 2);
        View row = usersLV.getAdapter().getView(1, null, usersLV);
        assertEquals("Анна Кузнецова", ((TextView) row.findViewById(R.id.nameTV)).getText().toString());
        // The row built for the guest with a profile is passed back as convertView for position 0;
        // its name and date must be cleared rather than keep the earlier guest's values.
        usersLV.getAdapter().getView(0, row, usersLV);
        assertEquals("", ((TextView) row.findViewById(R.id.nameTV)).getText().toString());
        assertEquals("", ((TextView) row.findViewById(R.id.dateTV)).getText().toString());
    }

    private void openGuests() {
        activity.findViewById(R.id.nearBTN).performClick();
        activity.findViewById(R.id.guestsBTN).performClick();
    }

    private static String name(ListView list, int position) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.nameTV)).getText().toString();
    }

    private static void impression(String viewer, String owner) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + MyApiServer.PORT + "/newImpression").openConnection(Proxy.NO_PROXY);
        c.setDoOutput(true);
        // The endpoint reads a form-encoded body of user_id and owner_id; the 200 check fails the
        // test if the server rejects it.
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        c.getOutputStream().write(("user_id=" + viewer + "&owner_id=" + owner).getBytes(StandardCharsets.UTF_8));
        assertEquals(200, c.getResponseCode());
    }
}
