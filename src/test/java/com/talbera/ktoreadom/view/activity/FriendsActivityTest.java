/*
 * Opens the friends of user 1000 against VkApiStandIn's data and checks the first row's name, city
 * and online texts. It then taps a friend and follows the started intent into
 * BaseUserExtraNearActivity. The pager gets every friend id in list order, and the test waits
 * until the tapped friend is the current page and the next friend's page has a view.
 */
package com.talbera.ktoreadom.view.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.talbera.ktoreadom.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.host.Host;
import standin.vkapi.VkApiStandIn;

/** A user's friends; a tap opens the profile pager over them at that friend. */
@RunWith(RobolectricTestRunner.class)
public class FriendsActivityTest {

    @Test
    public void friendsListedAndTapOpensPager() {
        Host.device();
        Host.signIn(VkApiStandIn.me());
        Intent intent = new Intent().putExtra(FriendsActivity.USER_ID, "1000");
        FriendsActivity friends = Robolectric.buildActivity(FriendsActivity.class, intent).setup().get();
        ListView list = friends.findViewById(R.id.usersLV);
        Host.waitFor("the friends", () -> list.getAdapter() != null);
        assertEquals(8, list.getAdapter().getCount());
        // getView with no convertView binds row 0 directly, without waiting for layout.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Анна Кузнецова", ((TextView) row.findViewById(R.id.nameTV)).getText().toString());
        assertEquals("Москва", ((TextView) row.findViewById(R.id.cityAndAgeTV)).getText().toString());
        assertEquals("Онлайн", ((TextView) row.findViewById(R.id.onlineTV)).getText().toString());

        // Юлия, next to the banned 1012, whose page is built too
        list.performItemClick(list.getAdapter().getView(6, null, list), 6, 6);
        Intent next = shadowOf(friends).getNextStartedActivity();
        assertEquals(BaseUserExtraNearActivity.class.getName(), next.getComponent().getClassName());
        // The ids keep the list's order, so a position in the list is also a position in the
        // pager.
        assertArrayEquals(new String[]{"1001", "1002", "1003", "1004", "1005", "1007", "1010", "1012"},
                next.getStringArrayExtra(BaseUserExtraNearActivity.USERS));
        BaseUserExtraNearActivity pager = Robolectric.buildActivity(BaseUserExtraNearActivity.class, next).setup().get();
        // Both pages are polled because the pager fills its fragments' views after the user data
        // loads.
        Host.waitFor("the tapped friend and the next page", () -> shown(pager, true, "Юлия Семёнова") && shown(pager, false, "Виктор Орлов"));
    }

    private static boolean shown(BaseUserExtraNearActivity pager, boolean current, String name) {
        // Only the pager's current page is menu-visible, which tells it apart from the neighbours
        // built beside it; pages with no view yet are skipped.
        for (Fragment page : pager.getSupportFragmentManager().getFragments()) {
            if (page.isMenuVisible() == current && page.getView() != null
                    && name.equals(((TextView) page.getView().findViewById(R.id.nameTV)).getText().toString())) return true;
        }
        return false;
    }
}
