/*
 * Checks each nearby-search filter on its own. After one full search, the test changes a single
 * preference, searches from a fixed location, compares the returned ids, and sets the preference
 * back before the next check. The listener stores the ids in found. search clears found and waits
 * until the listener fills it again. getInstance supplies the heap, so the listener given here
 * serves every search in the test.
 */
package com.talbera.ktoreadom.core.heap;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.location.Location;

import com.talbera.ktoreadom.core.preferences.FilterPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import standin.host.Host;
import standin.vkapi.VkApiStandIn;

/**
 * The filters a nearby search applies to the users around: sex, age bounds (inclusive; a hidden
 * birth year passes), busy by relation, closed messages, name; a first search stopped for want of
 * the location permission runs when asked again. One heap per process, so one test.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchNearHeapTest {

    private List<Object> found;
    private SearchNearHeap heap;
    private Activity activity;

    @Test
    public void filtersLeaveOutWhomTheyShould() {
        Application app = Host.device();
        Host.signIn(VkApiStandIn.me());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The first search stops without the location permission; once it is granted, the next runs
        String[] location = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        // Denied before getInstance, so the heap starts without the permission.
        shadowOf(app).denyPermissions(location);
        heap = SearchNearHeap.getInstance(activity, new SearchNearHeap.OnSearchListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSearchComplete(List<Map<String, Object>> users) {
                List<Object> ids = new ArrayList<>();
                for (Map<String, Object> user : users) ids.add(user.get("id"));
                // Ids are kept in the order the heap returned them, so the assertions check order
                // as well as membership.
                found = ids;
            }

            @Override
            public void onSearchFailure() {
            }
        });
        shadowOf(app).grantPermissions(location);
        // This no-argument search runs after the grant, and the wait below passes only once it
        // reports.
        heap.downloadNewUsers();
        Host.waitFor("the first search", () -> found != null);
        // Everybody with a photo within 100 m, newest photo first
        assertEquals(Arrays.asList(1010, 1004, 1001, 1006, 1002, 1003, 1011, 1005, 1007), found);

        FilterPreferences.setSexType(activity, FilterPreferences.SEX_MAN);
        // Only these four of the nine remain, in their original order.
        assertEquals(Arrays.asList(1003, 1011, 1005, 1007), search(null));
        FilterPreferences.setSexType(activity, FilterPreferences.SEX_ALL);

        // 1006 and 1004 on the bounds; 1010, 1001, 1005 hide the year, 1007 gives no birth date
        FilterPreferences.setAgeFrom(activity, age(LocalDate.of(2000, 12, 9)));
        FilterPreferences.setAgeTo(activity, age(LocalDate.of(1999, 4, 30)));
        assertEquals(Arrays.asList(1010, 1004, 1001, 1006, 1005, 1007), search(null));
        // Reset to the full range so the later checks see every age.
        FilterPreferences.setAgeFrom(activity, FilterPreferences.AGE_MIN);
        FilterPreferences.setAgeTo(activity, FilterPreferences.AGE_MAX);

        // Not busy: relation 2 (1004), 4 (1003) and 3 (1011) out; a hidden relation passes
        FilterPreferences.setBusy(activity, false);
        assertEquals(Arrays.asList(1010, 1001, 1006, 1002, 1005, 1007), search(null));
        FilterPreferences.setBusy(activity, true);

        FilterPreferences.setClosedLs(activity, false);
        // Excluding closed messages drops only 1006.
        assertEquals(Arrays.asList(1010, 1004, 1001, 1002, 1003, 1011, 1005, 1007), search(null));
        FilterPreferences.setClosedLs(activity, true);

        // Any case, within "first last"
        assertEquals(Arrays.asList(1001), search("анна к"));
        assertEquals(Arrays.asList(1010, 1004, 1001, 1006, 1002, 1003, 1011, 1005, 1007), search(""));
    }

    private List<Object> search(String name) {
        // Cleared so the wait sees this search's reply and not the previous one.
        found = null;
        Location location = new Location("test");
        location.setLatitude(Host.LAT);
        location.setLongitude(Host.LONG);
        heap.downloadNewUsers(location, name);
        Host.waitFor("a search", () -> found != null);
        return found;
    }

    private static int age(LocalDate birth) {
        // Counts whole years only, so a birth one day short of 26 years ago gives 25.
        return Period.between(birth, LocalDate.now()).getYears();
    }
}
