/*
 * Checks the VIP carousel on MainActivity against MyApiServer. setUp signs in and posts a purchase
 * of views for user 1001 to the server, as another phone would. It then builds MainActivity and
 * waits until carouselRV has bound position 1, where that user's card is. Position 0 is a tile
 * that leads to BuyViewsActivity. The server's viewsLeft and impressions show whether a tap spent
 * a view.
 */
package com.talbera.ktoreadom.view.adapter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talbera.ktoreadom.R;
import com.talbera.ktoreadom.view.activity.BaseUserExtraNearActivity;
import com.talbera.ktoreadom.view.activity.BuyViewsActivity;
import com.talbera.ktoreadom.view.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import standin.backend.MyApiServer;
import standin.host.Host;
import standin.vkapi.VkApiStandIn;

/** A tap on a VIP user in the carousel opens the profile and spends one of that user's views. */
@RunWith(RobolectricTestRunner.class)
public class VIPUsersAdapterTest {

    private MainActivity activity;
    private RecyclerView carouselRV;

    @Before
    public void setUp() throws Exception {
        Host.device();
        Host.signIn(VkApiStandIn.me());
        // another phone: user 1001 has bought 10 views
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + MyApiServer.PORT + "/add10ViewsGeopoisk").openConnection(Proxy.NO_PROXY);
        c.setDoOutput(true);
        c.getOutputStream().write(("{\"info\":{\"data\":{\"purchaseState\":0,\"purchaseToken\":\"t1001\"}},"
                + "\"user_id\":\"1001\",\"first_name\":\"Анна\",\"age\":\"28\"}").getBytes(StandardCharsets.UTF_8));
        // A response other than 200 fails setup here, before any test relies on the bought views.
        assertEquals(200, c.getResponseCode());
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The assignment inside the condition keeps the view once found; both the RecyclerView and
        // a bound holder at position 1 must exist.
        Host.waitFor("carousel", () -> (carouselRV = activity.findViewById(R.id.carouselRV)) != null
                && carouselRV.findViewHolderForAdapterPosition(1) != null);
    }

    @Test
    public void tapOpensProfileAndRecordsImpression() {
        RecyclerView.ViewHolder card = carouselRV.findViewHolderForAdapterPosition(1);
        // The card shows the age sent in setup, 28, followed by its unit.
        assertEquals("28 лет", ((TextView) card.itemView.findViewById(R.id.yearTV)).getText().toString());
        card.itemView.performClick();
        Intent profile = shadowOf(activity).getNextStartedActivity();
        assertEquals(BaseUserExtraNearActivity.class.getName(), profile.getComponent().getClassName());
        assertArrayEquals(new String[]{"1001"}, profile.getStringArrayExtra("USERS"));
        // The profile starts at once, but the view is spent asynchronously, so the count is
        // awaited going from 10 to 9; the recorded viewer is the signed-in user, 1000.
        Host.waitFor("impression", () -> MyApiServer.viewsLeft("1001") == 9);
        assertEquals("1000", MyApiServer.impressions().get(0).get("viewer"));
    }

    @Test
    public void firstTileBuysViewsWithoutImpression() {
        carouselRV.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals(BuyViewsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        Host.waitFor("idle", () -> true);
        // The buy tile records no impression and leaves the bought count at 10.
        assertTrue(MyApiServer.impressions().isEmpty());
        assertEquals(10, MyApiServer.viewsLeft("1001"));
    }
}
