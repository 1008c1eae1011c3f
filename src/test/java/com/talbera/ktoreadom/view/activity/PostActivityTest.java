/*
 * Opens the comments of user 1000's first wall post from the wall's comments link. It checks that
 * the post itself is the first row, followed by two comments, and then sends a new comment. The
 * send is checked twice: as a fourth row drawn with the own name, and as the last entry of
 * VkApiStandIn's comments data with the owner, post and author ids.
 */
package com.talbera.ktoreadom.view.activity;

import static com.talbera.ktoreadom.view.activity.WallActivityTest.row;
import static com.talbera.ktoreadom.view.activity.WallActivityTest.stats;
import static com.talbera.ktoreadom.view.activity.WallActivityTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.talbera.ktoreadom.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import standin.host.Host;
import standin.vkapi.VkApiStandIn;

/** A wall post's comments open with the post on top; a new comment goes to VK. */
@RunWith(RobolectricTestRunner.class)
public class PostActivityTest {

    @Before
    public void setUp() {
        Host.device();
        Host.signIn(VkApiStandIn.me());
    }

    @Test
    public void commentsOfPostAndNewComment() throws Exception {
        Intent wallIntent = new Intent().putExtra(WallActivity.USER_ID, "1000").putExtra(WallActivity.USER_NAME, "Алексей");
        WallActivity wall = Robolectric.buildActivity(WallActivity.class, wallIntent).setup().get();
        ListView posts = wall.findViewById(R.id.postsLV);
        Host.waitFor("posts", () -> posts.getAdapter() != null);
        stats(row(posts, 0)).findViewById(R.id.commentsLL).performClick();
        Intent open = shadowOf(wall).getNextStartedActivity();
        // The intent names the post as "owner_post", here owner 1000 and post 1.
        assertEquals("1000_1", open.getStringExtra("POST_ID"));

        PostActivity activity = Robolectric.buildActivity(PostActivity.class, open).setup().get();
        ListView comments = activity.findViewById(R.id.commentsLV);
        // The adapter can exist before all three rows are in, so the count is waited for too.
        Host.waitFor("comments", () -> comments.getAdapter() != null && comments.getAdapter().getCount() == 3);
        assertTrue(texts(row(comments, 0)).containsAll(Arrays.asList("Алексей Смирнов", "Отличная погода для прогулки!")));
        // "В сети" is the online mark in Анна's comment row.
        assertTrue(texts(row(comments, 1)).containsAll(Arrays.asList("Анна Кузнецова", "Красиво!", "В сети")));
        assertTrue(texts(row(comments, 2)).containsAll(Arrays.asList("Мария Иванова", "Где это?")));

        ((EditText) activity.findViewById(R.id.commentET)).setText("Это у ГУМа");
        activity.findViewById(R.id.sendBTN).performClick();
        // The new comment is appended once the send completes, giving four rows.
        Host.waitFor("comment sent", () -> comments.getAdapter().getCount() == 4);
        assertTrue(texts(row(comments, 3)).containsAll(Arrays.asList("Алексей Смирнов", "Это у ГУМа")));
        JSONArray all = VkApiStandIn.data().getJSONArray("comments");
        // The last entry of the stored comments is the one just sent.
        JSONObject sent = all.getJSONObject(all.length() - 1);
        assertEquals(Arrays.asList(1000, 1, 1000, "Это у ГУМа"),
                Arrays.asList(sent.getInt("owner_id"), sent.getInt("post_id"), sent.getInt("from_id"), sent.getString("text")));
    }
}
