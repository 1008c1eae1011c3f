/*
 * Covers SettingsNearActivity, reached from the main screen's empty nearby result. A device
 * location with nobody around gives the empty view. The filters then move the search place by a
 * map tap and by an address picked from geocoder results, and change switches, the age range and
 * the name. "Done" stores the place in AppPreferences and starts a new search that MainActivity
 * shows. Geocoder lookups are served by DeviceGeocoder, so address results come from its fixed
 * table; two short tests cover "done" before the map is ready and a place with one address line.
 */
package com.talbera.ktoreadom.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import com.rey.material.widget.Switch;
import com.talbera.ktoreadom.R;
import com.talbera.ktoreadom.core.preferences.AppPreferences;
import com.talbera.ktoreadom.core.preferences.FilterPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import standin.host.Host;
import standin.vkapi.VkApiStandIn;

/** The nearby filters and the place of the search; "done" starts a new search the grid shows. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SettingsNearActivityTest.DeviceGeocoder.class)
public class SettingsNearActivityTest {

    @Test
    public void newFiltersAndPlaceGiveNewSearch() {
        Application app = Host.device();
        Host.signIn(VkApiStandIn.me());
        // Stored before the activity starts, so the filters open with 18 as the lower age.
        FilterPreferences.setAgeFrom(app, 18);
        // The phone is where nobody is around: the grid offers the filters
        Location far = new Location(LocationManager.GPS_PROVIDER);
        far.setLatitude(55.7);
        far.setLongitude(37.5);
        far.setTime(System.currentTimeMillis());
        // This simulated fix is where MainActivity searches at setup.
        shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE)).simulateLocation(far);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // contentLL shows once a search ends; emptyLL showing with it means no one was found.
        Host.waitFor("an empty result", () -> main.findViewById(R.id.contentLL).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, main.findViewById(R.id.emptyLL).getVisibility());

        // A tap on the map moves the marker, and "done" searches there
        SettingsNearActivity settings = openFilters(main);
        assertEquals("18", ((TextView) settings.findViewById(R.id.minAgeValue)).getText().toString());
        View map = settings.findViewById(R.id.map);
        // A tap 50 px right of the map's centre moves only the longitude, so the stored latitude
        // stays 55.7 while the longitude passes 37.5.
        touch(map, MotionEvent.ACTION_DOWN, map.getWidth() / 2 + 50, map.getHeight() / 2);
        touch(map, MotionEvent.ACTION_UP, map.getWidth() / 2 + 50, map.getHeight() / 2);
        // "Done" stores the marker's place, and the main screen searches again.
        shadowOf(settings).clickMenuItem(R.id.done);
        assertEquals("55.7", AppPreferences.getSettingsLat(app));
        assertTrue(Double.parseDouble(AppPreferences.getSettingsLong(app)) > 37.501);
        Host.waitFor("an empty result again", () -> main.findViewById(R.id.contentLL).getVisibility() == View.VISIBLE);

        // An address found by name moves the marker; the filters change
        settings = openFilters(main);
        AutoCompleteTextView address = settings.findViewById(R.id.addressACTV);
        address.setText("Красная");
        // Four table entries contain "Красная", but the list holds only three.
        Host.waitFor("up to 3 places", () -> address.getAdapter().getCount() == 3);
        // Each suggestion is the second address line followed by the first, here "Москва" and
        // "Красная площадь".
        assertEquals("Москва, Красная площадь", address.getAdapter().getItem(0));
        assertTrue(address.isPopupShowing());
        address.setListSelection(0);
        // Picking the first suggestion moves the marker to that place's coordinates, which are
        // read back after "done".
        address.performCompletion();
        ((Switch) settings.findViewById(R.id.busySW)).setChecked(false);
        ((Switch) settings.findViewById(R.id.closedLSSW)).setChecked(false);
        // The first child of seekBarInLL is the age range bar, whose ends sit 16 dp in from each
        // side.
        View ages = ((ViewGroup) settings.findViewById(R.id.seekBarInLL)).getChildAt(0);
        float pad = 16 * ages.getResources().getDisplayMetrics().density, span = ages.getWidth() - 2 * pad;
        touch(ages, MotionEvent.ACTION_DOWN, ages.getWidth() - pad, ages.getHeight() / 2f);
        // Press the upper thumb at the right end and drag it to 30 on a 16-to-60 scale. With a
        // span of 440 px, x = pad + 440 × 14 / 44 = pad + 140.
        touch(ages, MotionEvent.ACTION_MOVE, pad + span * (30 - 16) / (60 - 16), ages.getHeight() / 2f);
        assertEquals("30", ((TextView) settings.findViewById(R.id.maxAgeValue)).getText().toString());
        ((EditText) settings.findViewById(R.id.nameET)).setText("ов");
        shadowOf(settings).clickMenuItem(R.id.done);
        // The stored place is the table's Красная площадь.
        assertEquals("55.7539", AppPreferences.getSettingsLat(app));
        assertEquals("37.6208", AppPreferences.getSettingsLong(app));

        // Near Red Square: not busy, messages open, 18 to 30 or age hidden, "ов" in the name
        Host.waitFor("the new result", () -> main.findViewById(R.id.contentLL).getVisibility() == View.VISIBLE);
        // The grid's adapter is a wrapper, so its items are read from the adapter it wraps, each
        // one a map with an id.
        ListAdapter cells = ((WrapperListAdapter) ((AbsListView) main.findViewById(R.id.usersGV)).getAdapter()).getWrappedAdapter();
        List<Object> ids = new ArrayList<>();
        for (int i = 0; i < cells.getCount(); i++) ids.add(((Map) cells.getItem(i)).get("id"));
        // Only these three users pass every filter, in the order the grid shows them.
        assertEquals(Arrays.asList(1010, 1001, 1007), ids);
    }

    @Test
    public void doneBeforeTheMapIsReady() {
        Host.device();
        // create() alone, without start or resume, so the map has not called back yet.
        SettingsNearActivity settings = Robolectric.buildActivity(SettingsNearActivity.class).create().get();
        // The map has not called back yet: there is no marker to search at
        shadowOf(settings).clickMenuItem(R.id.done);
        // With no marker, "done" leaves the activity open.
        assertFalse(settings.isFinishing());
    }

    @Test
    public void placeOfOneAddressLineShowsThatLine() {
        Host.device();
        Host.signIn(VkApiStandIn.me());
        SettingsNearActivity settings = Robolectric.buildActivity(SettingsNearActivity.class).setup().get();
        AutoCompleteTextView address = settings.findViewById(R.id.addressACTV);
        address.setText("Роза");
        // Only "Роза Хутор, Сочи" contains "Роза".
        Host.waitFor("the place", () -> address.getAdapter().getCount() == 1);
        assertEquals("Роза Хутор, Сочи", address.getAdapter().getItem(0));
    }

    private static SettingsNearActivity openFilters(MainActivity main) {
        // The empty result's button opens the filters.
        main.findViewById(R.id.emptySearchBTN).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        SettingsNearActivity settings = Robolectric.buildActivity(SettingsNearActivity.class, intent).setup().get();
        // Work the activity posted during setup runs before the test touches its views.
        shadowOf(Looper.getMainLooper()).idle();
        return settings;
    }

    private static void touch(View view, int action, float x, float y) {
        // Down time and event time are the same instant, with no meta state.
        view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0));
    }

    /** The phone's geocoder, knowing a few places (Robolectric's serves only the listener form). */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {

        @Implementation
        protected List<Address> getFromLocationName(String name, int maxResults) {
            List<Address> found = new ArrayList<>();
            String[][] places = {{"Красная площадь", "Москва", "55.7539", "37.6208"}, {"Тверская улица", "Москва", "55.764", "37.606"},
                    {"Красная Пресня", "Москва", "55.7609", "37.5608"}, {"Красная улица", "Краснодар", "45.0355", "38.9753"},
                    {"Красная Поляна", "Сочи", "43.679", "40.205"}, {"Роза Хутор, Сочи", null, "43.67", "40.3"}};
            for (String[] place : places) {
                // Matching is a case-sensitive substring test on the first line; once maxResults
                // places are found, the rest are skipped.
                if (found.size() == maxResults || !place[0].contains(name)) continue;
                Address address = new Address(new Locale("ru", "RU"));
                address.setAddressLine(0, place[0]);
                address.setAddressLine(1, place[1]);
                address.setLatitude(Double.parseDouble(place[2]));
                address.setLongitude(Double.parseDouble(place[3]));
                found.add(address);
            }
            return found;
        }
    }
}
