/*
 * Checks the three lists of LikesPostActivity, each a fragment page chosen by
 * AllLikesFragment.TYPE: likes, friends who liked, and reposts. The first test reaches the
 * activity from the first wall post's likes link, reads names, status and online marks from bound
 * rows, and taps a liker to see the profiles intent. The other two start the activity directly
 * with an owner and item id: post 2 has no reposts, and post 999 cannot be loaded. Rows are read
 * through WallActivityTest.row, so views come straight from each list's adapter.
 */
package com.talbera.ktoreadom.view.activity;

import static com.talbera.ktoreadom.view.activity.WallActivityTest.row;
import static com.talbera.ktoreadom.view.activity.WallActivityTest.stats;
import static com.talbera.ktoreadom.view.activity.WallActivityTest.texts;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.talbera.ktoreadom.R;
import com.talbera.ktoreadom.view.fragment.AllLikesFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import standin.host.Host;
import standin.vkapi.VkApiStandIn;

/** Who liked a post, which friends liked it and who shared it; a tap opens the profiles. */
@RunWith(RobolectricTestRunner.class)
public class LikesPostActivityTest {

    @Before
    public void setUp() {
        Host.device();
        Host.signIn(VkApiStandIn.me());
    }

    @Test
    public void likesFriendsAndReposts() {
        Intent wallIntent = new Intent().putExtra(WallActivity.USER_ID, "1000").putExtra(WallActivity.USER_NAME, "Алексей");
        WallActivity wall = Robolectric.buildActivity(WallActivity.class, wallIntent).setup().get();
        ListView posts = wall.findViewById(R.id.postsLV);
        Host.waitFor("posts", () -> posts.getAdapter() != null);
        // The likes link in the first post's stats block starts LikesPostActivity; its intent is
        // then taken from shadowOf(wall).
        stats(row(posts, 0)).findViewById(R.id.likesMoreLL).performClick();

        LikesPostActivity activity = Robolectric.buildActivity(LikesPostActivity.class, shadowOf(wall).getNextStartedActivity()).setup().get();
        // All three pages exist after setup, so each list can be found before its data arrives.
        ListView likes = users(activity, AllLikesFragment.TYPE_POST_LIKES), friends = users(activity, AllLikesFragment.TYPE_POST_FRIENDS),
                reposts = users(activity, AllLikesFragment.TYPE_POST_REPOSTS);
        // Each adapter is set only when its own request ends.
        Host.waitFor("lists", () -> likes.getAdapter() != null && friends.getAdapter() != null && reposts.getAdapter() != null);
        List<String> liked = names(likes);
        // The regex strips the age suffix from each name whichever plural form it takes, so
        // "Мария, 28 лет" becomes "Мария"; the list keeps the likers' order.
        assertEquals("[Дмитрий, Мария, Анна]", liked.toString().replaceAll(", \\d+ (лет|год|года)", ""));
        assertTrue(liked.get(0).endsWith(" лет"));
        assertEquals("Женат", ((TextView) row(likes, 0).findViewById(R.id.statusTV)).getText().toString());
        // The third liker is online, so the icon is shown.
        assertEquals(View.VISIBLE, row(likes, 2).findViewById(R.id.onlineIV).getVisibility());
        assertEquals(3, friends.getAdapter().getCount());
        assertEquals("[Анна]", names(reposts).toString());

        // Tapping the second liker, at position 1.
        likes.performItemClick(row(likes, 1), 1, 1);
        Intent profiles = shadowOf(activity).getNextStartedActivity();
        assertEquals(BaseUserExtraNearActivity.class.getName(), profiles.getComponent().getClassName());
        // The profiles get the likers' ids in list order along with the tapped position, so the
        // pager opens at 1002.
        assertArrayEquals(new String[]{"1003", "1002", "1001"}, profiles.getStringArrayExtra(BaseUserExtraNearActivity.USERS));
        assertEquals(1, profiles.getIntExtra(BaseUserExtraNearActivity.USER_SELECT_POSITION, -1));
    }

    @Test
    public void noRepostsShowsEmptyList() {
        Intent intent = new Intent().putExtra(AllLikesFragment.OWNER_ID, "1000").putExtra(AllLikesFragment.ITEM_ID, "2");
        LikesPostActivity activity = Robolectric.buildActivity(LikesPostActivity.class, intent).setup().get();
        ListView reposts = users(activity, AllLikesFragment.TYPE_POST_REPOSTS);
        Host.waitFor("reposts", () -> reposts.getAdapter() != null);
        // No reposts gives an adapter with zero items, and the list's empty view is shown with the
        // empty text.
        assertEquals(0, reposts.getAdapter().getCount());
        View empty = reposts.getEmptyView();
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals("Список пуст.", ((TextView) empty.findViewById(R.id.emptyTV)).getText().toString());
    }

    @Test
    public void removedPostShowsLoadError() {
        Intent intent = new Intent().putExtra(AllLikesFragment.OWNER_ID, "1000").putExtra(AllLikesFragment.ITEM_ID, "999");
        LikesPostActivity activity = Robolectric.buildActivity(LikesPostActivity.class, intent).setup().get();
        // The list's parent holds emptyTV, and it becomes visible only once loading has ended.
        View likes = (View) users(activity, AllLikesFragment.TYPE_POST_LIKES).getParent();
        Host.waitFor("the end of loading", () -> likes.getVisibility() == View.VISIBLE);
        assertEquals("Не удалось загрузить список.", ((TextView) likes.findViewById(R.id.emptyTV)).getText().toString());
    }

    private static ListView users(LikesPostActivity activity, int type) {
        for (Fragment page : activity.getSupportFragmentManager().getFragments())
            if (page.getArguments().getInt(AllLikesFragment.TYPE) == type) return page.getView().findViewById(R.id.usersLV);
        // A missing page fails the test at once instead of returning null.
        throw new AssertionError("no page " + type);
    }

    private static List<String> names(ListView list) {
        List<String> out = new ArrayList<>();
        // Names come from freshly bound rows, not from laid-out children.
        for (int i = 0; i < list.getAdapter().getCount(); i++) out.add(((TextView) row(list, i).findViewById(R.id.nameTV)).getText().toString());
        return out;
    }
}
