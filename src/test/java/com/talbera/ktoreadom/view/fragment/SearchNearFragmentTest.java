/*
 * Exercises MainActivity's nearby grid under Robolectric. It signs in, saves a girls-only filter
 * and builds the activity, then waits for the grid to fill. It checks the order and content of the
 * cells and reuses one cell for a user without a photo. Finally it taps a cell and builds
 * BaseUserNearActivity from the intent that Robolectric recorded. shownName finds the pager's
 * current page, so the pager is checked by the name that page shows.
 */
package com.talbera.ktoreadom.view.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.github.ksoichiro.android.observablescrollview.ObservableGridView;
import com.talbera.ktoreadom.R;
import com.talbera.ktoreadom.core.preferences.FilterPreferences;
import com.talbera.ktoreadom.view.activity.BaseUserNearActivity;
import com.talbera.ktoreadom.view.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import standin.host.Host;
import standin.vkapi.VkApiStandIn;

/** People nearby, filtered by the saved filters; a tap opens the profile pager on that user. */
@RunWith(RobolectricTestRunner.class)
public class SearchNearFragmentTest {

    @Test
    public void nearbyUsersFilteredAndTapOpensPager() {
        Application app = Host.device();
        Host.signIn(VkApiStandIn.me());
        // Saved before MainActivity is built, so the grid is expected to hold only women from its
        // first load on.
        FilterPreferences.setSexType(app, FilterPreferences.SEX_GIRL);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ObservableGridView grid = main.findViewById(R.id.usersGV);
        // The grid fills later than setup returns, so the adapter is polled until it is set and
        // not empty; reading it sooner would find no cells.
        Host.waitFor("nearby users", () -> grid.getAdapter() != null && !grid.getAdapter().isEmpty());

        // Girls with a photo within 100 m, newest photo first (the far 1008 and the men are left out)
        ListAdapter cells = ((WrapperListAdapter) grid.getAdapter()).getWrappedAdapter();
        List<Object> ids = new ArrayList<>();
        // Each item is a map of user fields. Its "id" is compared with the boxed Integers below,
        // so an id arriving as a Long or a String would fail the equality even with the same
        // digits.
        for (int i = 0; i < cells.getCount(); i++) ids.add(((Map) cells.getItem(i)).get("id"));
        assertEquals(Arrays.asList(1010, 1004, 1001, 1006, 1002), ids);
        // With no convertView a fresh cell is inflated for the first user, id 1010.
        View cell = cells.getView(0, null, grid);
        assertEquals("Юлия", ((TextView) cell.findViewById(R.id.nameTV)).getText().toString());
        assertEquals("44 м. от вас", ((TextView) cell.findViewById(R.id.distanceTV)).getText().toString());
        assertEquals(View.VISIBLE, cell.findViewById(R.id.onlineIV).getVisibility());

        // The cell, reused for a user with no photo, drops the picture it showed
        ImageView avatar = cell.findViewById(R.id.avatarIV);
        // The detached cell is given a 300 px width, a layout and a pre-draw pass, as on screen,
        // before its picture is awaited.
        cell.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        cell.layout(0, 0, cell.getMeasuredWidth(), cell.getMeasuredHeight());
        avatar.getViewTreeObserver().dispatchOnPreDraw();
        // A ColorDrawable means no picture, which is what the cell must show after the reuse
        // below.
        Host.waitFor("the picture", () -> avatar.getDrawable() != null && !(avatar.getDrawable() instanceof ColorDrawable));
        ((Map) cells.getItem(1)).keySet().removeAll(Arrays.asList("photo_200", "photo_100"));
        // removeAll changed the map the adapter holds, so user 1004 now has no photo; binding it
        // into the same cell must drop the picture loaded for 1010.
        cells.getView(1, cell, grid);
        assertTrue(avatar.getDrawable() instanceof ColorDrawable);

        // The carousel header takes the grid's first row: the third user is at position 4
        grid.performItemClick(cells.getView(2, null, grid), 4, 4);
        // Robolectric records the started intent rather than starting the activity, so the pager
        // is built by hand from the recorded intent.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(BaseUserNearActivity.class.getName(), next.getComponent().getClassName());
        BaseUserNearActivity pager = Robolectric.buildActivity(BaseUserNearActivity.class, next).setup().get();
        // The third cell is id 1001, so the pager must open on that user.
        Host.waitFor("the tapped profile", () -> "Анна Кузнецова".equals(shownName(pager)));
        ((ViewPager) pager.findViewById(R.id.pager)).setCurrentItem(3);
        Host.waitFor("the next profile", () -> "Ольга Новикова".equals(shownName(pager)));
    }

    /** The name on the pager's current page, once loaded. */
    static String shownName(FragmentActivity activity) {
        // A ViewPager fragment adapter marks only the current page as menu-visible, which tells it
        // apart from preloaded neighbours. Null means that page has no view yet, and the caller's
        // wait keeps polling.
        for (Fragment page : activity.getSupportFragmentManager().getFragments()) {
            if (page.isMenuVisible() && page.getView() != null) {
                return ((TextView) page.getView().findViewById(R.id.nameTV)).getText().toString();
            }
        }
        return null;
    }
}
