/*
 * Opens a user's wall the way the app does, through the profile screen, and checks what
 * WallActivity lists against the posts in VkApiStandIn.data(). openWall builds
 * BaseUserExtraNearActivity for one user id and waits for a non-blank name. It then taps the wall
 * counter, starts WallActivity from the very intent the profile launched, and returns the list
 * once it holds the expected count. row, texts, find and stats turn adapter views into laid-out
 * rows and visible strings. post looks up a stored post by owner and id, so likes, reposts and
 * deletions made in the UI can be checked in the data. setUp signs every test in as
 * VkApiStandIn.me().
 */
package com.talbera.ktoreadom.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talbera.ktoreadom.R;
import com.talbera.ktoreadom.core.preferences.AppPreferences;
import com.talbera.ktoreadom.utils.asymmetricgridviev.DemoItem;
import com.talbera.ktoreadom.utils.asymmetricgridviev.ViewHolder;
import com.talbera.ktoreadom.view.adapter.PVkPhotoAdapter;
import com.talbera.ktoreadom.view.adapter.PostsAdapter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.host.Host;
import standin.vkapi.VkApiStandIn;

/** A user's wall, paged, with attachments; like, repost and delete own post. */
@RunWith(RobolectricTestRunner.class)
public class WallActivityTest {

    @Before
    public void setUp() {
        Host.device();
        Host.signIn(VkApiStandIn.me());
    }

    @Test
    public void wallShowsPostsWithAttachmentsAndLikes() throws Exception {
        // Wall "1000" is the signed-in user's own wall, holding five posts; the activity title
        // comes from the owner's profile.
        ListView posts = openWall("1000", 5);
        assertEquals("Алексей", ((Activity) posts.getContext()).getTitle());
        View first = row(posts, 0);
        // texts returns only visible TextViews, and containsAll ignores order and extra strings,
        // so hidden counters never match.
        assertTrue(texts(first).containsAll(Arrays.asList("Алексей Смирнов", "Отличная погода для прогулки!", "3", "2", "1")));
        assertTrue(((TextView) first.findViewById(R.id.createDateTV)).getText().toString().startsWith("Вчера"));
        // The first child of attachmentsLL is the photo grid; a positive height shows row really
        // measured the cell instead of leaving it at zero.
        RecyclerView photos = (RecyclerView) ((ViewGroup) first.findViewById(R.id.attachmentsLL)).getChildAt(0);
        assertEquals(1, photos.getChildCount());
        assertTrue(photos.getChildAt(0).getHeight() > 0);
        assertTrue(texts(row(posts, 1)).containsAll(Arrays.asList("Прогулка по Никольской", "Земфира", "Искала", "Маршрут прогулки.pdf")));
        assertTrue(texts(row(posts, 2)).containsAll(Arrays.asList("Куда пойдём в субботу?", "В кино", "44.44% (4)", "Планы на лето")));
        assertTrue(texts(row(posts, 3)).containsAll(Arrays.asList("Классное место!", "Кофейня на Никольской", "Новое сезонное меню")));
        assertTrue(texts(row(posts, 4)).contains("Анна Кузнецова"));

        View third = row(posts, 2);
        // The like toggles. The first click stores the viewer's id in the post's likes and shows
        // 1; the second removes it and shows 0. The label is awaited because it changes only after
        // the request returns.
        third.findViewById(R.id.likesLL).performClick();
        Host.waitFor("like", () -> ((TextView) third.findViewById(R.id.likesTV)).getText().toString().equals("1"));
        assertEquals("[1000]", post(1000, 3).getJSONArray("likes").toString());
        third.findViewById(R.id.likesLL).performClick();
        Host.waitFor("unlike", () -> ((TextView) third.findViewById(R.id.likesTV)).getText().toString().equals("0"));
        assertEquals(0, post(1000, 3).getJSONArray("likes").length());
    }

    @Test
    public void repostAndDeleteOwnPost() throws Exception {
        // the main screen stores the signed-in user's id; own posts get the delete button from it
        AppPreferences.setMyId(RuntimeEnvironment.getApplication(), String.valueOf(VkApiStandIn.me()));
        ListView posts = openWall("1001", 2);
        // The own id was just set, yet on another user's wall the close button stays hidden.
        assertEquals(View.GONE, row(posts, 0).findViewById(R.id.closeIV).getVisibility());
        // stats takes the row's own counters; findViewById would return the original post's hidden
        // counters, which come first in a repost row.
        View repost = stats(row(posts, 0));
        repost.findViewById(R.id.repostsLL).performClick();
        Host.waitFor("repost dialog", () -> ShadowDialog.getLatestDialog().findViewById(R.id.commentET) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.commentET)).setText("Смотрите!");
        // find searches the dialog's whole view tree for the exact label, because the confirm
        // button is reached by its text, not by an id.
        find(dialog.getWindow().getDecorView(), "ОК").performClick();
        Host.waitFor("repost", () -> ((TextView) repost.findViewById(R.id.repostsTV)).getText().toString().equals("1"));
        JSONArray all = VkApiStandIn.data().getJSONArray("posts");
        // The repost is appended to the end of the posts array. It lands on the signed-in user's
        // wall (owner 1000), with copy naming wall1001_6 and the typed comment as its text.
        JSONObject shared = all.getJSONObject(all.length() - 1);
        assertEquals(Arrays.asList(1000, "wall1001_6", "Смотрите!"),
                Arrays.asList(shared.getInt("owner_id"), shared.getString("copy"), shared.getString("text")));

        // After the repost the own wall holds six posts, and the new one is in row 0, where the
        // close button is tapped.
        ListView own = openWall("1000", 6);
        row(own, 0).findViewById(R.id.closeIV).performClick();
        // The adapter drops from 6 to 5, and post() returning null shows the entry left the stored
        // data too.
        Host.waitFor("deleted", () -> own.getAdapter().getCount() == 5);
        assertEquals(null, post(1000, shared.getInt("id")));
        // Index 2 of the visible texts is the post body; this row is the one that was first before
        // the repost.
        assertEquals("Отличная погода для прогулки!", texts(row(own, 0)).get(2));
    }

    @Test
    public void nextPageLoadsNearTheEnd() throws Exception {
        // 20 older posts on the wall besides the stand-in's 5
        JSONArray all = VkApiStandIn.data().getJSONArray("posts");
        // Ids 100 to 119, each dated 1000000 s before now minus i more seconds. Entry 0 is
        // therefore the newest of them and entry 19 the oldest of all 25 posts.
        for (int i = 0; i < 20; i++)
            all.put(new JSONObject().put("id", 100 + i).put("owner_id", 1000).put("from_id", 1000)
                    .put("date", System.currentTimeMillis() / 1000 - 1000000 - i).put("text", "Запись " + i).put("likes", new JSONArray()));
        // The first page holds 20 of the 25 posts, so 5 are left for the second page.
        ListView posts = openWall("1000", 20);
        // Selecting position 15 of 20 brings the list near its end, which makes the activity fetch
        // the next page; the count then grows to 25.
        posts.setSelection(15);
        Host.waitFor("second page", () -> posts.getAdapter().getCount() == 25);
        // Row 24 is the last one, and it holds the oldest added post, so the second page is
        // appended after the first in date order.
        assertEquals("Запись 19", texts(row(posts, 24)).get(2));
    }

    @Test
    public void feedPostOfAnotherAndReusedPhotoCell() {
        ListView posts = openWall("1000", 5);
        Activity act = (Activity) posts.getContext();
        // a news feed post by another user: source_id and from_id, no owner_id
        Map<String, Object> feed = new HashMap<>(Map.of("source_id", 1001, "from_id", 1001, "post_id", 7, "text", "Из ленты"));
        // A PostsAdapter built straight from one feed-shaped map must still render its text. The
        // author is not the signed-in user, so its close button stays gone.
        View row = new PostsAdapter(act, new ArrayList<>(Arrays.asList(feed))).getView(0, null, posts);
        assertTrue(texts(row).contains("Из ленты"));
        assertEquals(View.GONE, row.findViewById(R.id.closeIV).getVisibility());

        // a photo cell that showed a video before hides the video's panel and play icon
        List<DemoItem> items = Arrays.asList(new DemoItem(1, 1, new HashMap<>(Map.of("type", "video", "title", "Клип"))),
                new DemoItem(1, 1, new HashMap<>(Map.of("type", "photo", "link", ""))));
        PVkPhotoAdapter cells = new PVkPhotoAdapter(act, items, null);
        // One holder is bound to the video item and then to the photo item, the way a recycled
        // cell is reused; the second bind must leave the video panel and play icon gone.
        ViewHolder cell = cells.onCreateViewHolder(posts, 0);
        cells.onBindViewHolder(cell, 0);
        cells.onBindViewHolder(cell, 1);
        assertEquals(Arrays.asList(View.GONE, View.GONE), Arrays.asList(cell.videoPanelRL.getVisibility(), cell.videoPlayIV.getVisibility()));
    }

    private ListView openWall(String userId, int count) {
        Intent profile = new Intent().putExtra(BaseUserExtraNearActivity.USERS, new String[]{userId});
        BaseUserExtraNearActivity pager = Robolectric.buildActivity(BaseUserExtraNearActivity.class, profile).setup().get();
        // The name must be non-blank before the wall counter is tapped, so the profile has loaded
        // and its intent carries real data.
        Host.waitFor("profile", () -> pager.findViewById(R.id.nameTV) != null
                && !((TextView) pager.findViewById(R.id.nameTV)).getText().toString().trim().isEmpty());
        pager.findViewById(R.id.wallCountLL).performClick();
        Intent wall = shadowOf(pager).getNextStartedActivity();
        ListView posts = Robolectric.buildActivity(WallActivity.class, wall).setup().get().findViewById(R.id.postsLV);
        // The count must match exactly; a list still loading, or one that has already grown, fails
        // the wait.
        Host.waitFor("posts", () -> posts.getAdapter() != null && posts.getAdapter().getCount() == count);
        return posts;
    }

    /** The row the list draws for this position, measured and laid out at the list's width. */
    static View row(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        // The width is exact and the height unspecified, so the row takes its natural height.
        // Without measure and layout, children keep a height of 0, which the photo check would
        // catch.
        row.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        row.layout(0, 0, row.getMeasuredWidth(), row.getMeasuredHeight());
        return row;
    }

    /** The post's own counters (a repost holds the original's too, hidden, before them). */
    static View stats(View row) {
        // Only direct children are searched, and the loop has no bound; a row without statsInfoRL
        // ends in an exception once getChildAt runs past the last child.
        for (int i = 0; ; i++) if (((ViewGroup) row).getChildAt(i).getId() == R.id.statsInfoRL) return ((ViewGroup) row).getChildAt(i);
    }

    static View find(View view, String text) {
        // Depth-first, parent before children, so the first exact match in layout order wins; null
        // if none.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        // Visibility is checked only on the TextView itself, so a visible TextView inside a gone
        // group is still listed; depth-first order lets tests index the result.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return out;
    }

    private static JSONObject post(int ownerId, int id) throws Exception {
        JSONArray posts = VkApiStandIn.data().getJSONArray("posts");
        // Both owner and id must match, since the same id can occur on different walls; null means
        // no such post, as the delete check expects.
        for (int i = 0; i < posts.length(); i++)
            if (posts.getJSONObject(i).getInt("owner_id") == ownerId && posts.getJSONObject(i).getInt("id") == id) return posts.getJSONObject(i);
        return null;
    }
}
