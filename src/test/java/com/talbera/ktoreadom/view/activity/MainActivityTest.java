/*
 * Starts MainActivity signed in as VkApiStandIn.me() and walks through what the main screen does.
 * It stores the own id, offers to join group 97177733 in a dialog, shows the unread count on a
 * badge, switches sections, filters dialogs by search text and toggles push from the toolbar.
 * Membership is read back from VkApiStandIn's groups data, and dialog buttons are found by their
 * text with click. The second test cancels the prompt and starts the activity again to see that it
 * is not offered a second time.
 */
package com.talbera.ktoreadom.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.talbera.ktoreadom.R;
import com.talbera.ktoreadom.core.preferences.AppPreferences;
import com.talbera.ktoreadom.view.fragment.GuestsFragment;
import com.talbera.ktoreadom.view.fragment.MessageFragment;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.host.Host;
import standin.vkapi.VkApiStandIn;

/** The main screen's sections, own id, unread badge, group prompt, dialogs search and push switch. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity activity;

    @Before
    public void setUp() {
        Host.device();
        Host.signIn(VkApiStandIn.me());
        // setup runs the full lifecycle, so the group dialog is already showing when each test
        // starts.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void mainScreenWorks() {
        assertEquals("1000", AppPreferences.getMyId(activity));

        // The dialog's decor view is searched for the button text; if none is found, click returns
        // false and the assertion fails.
        assertTrue(click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Подписаться"));
        Host.waitFor("group joined", () -> members(97177733).toString().contains("1000"));

        TextView badge = activity.findViewById(R.id.badgeView);
        Host.waitFor("dialogs loaded", () -> badge.getVisibility() == View.VISIBLE);
        // The badge shows 2 at start, and a new message from 1002 raises it to 3.
        assertEquals("2", badge.getText().toString());
        // A higher z keeps the badge drawn over the messages button.
        assertTrue(badge.getZ() > activity.findViewById(R.id.messagesBTN).getZ());
        VkApiStandIn.sendToUser(1002, 0, "Ты где?");
        Host.waitFor("badge updated", () -> "3".equals(badge.getText().toString()));

        EditText searchET = activity.findViewById(R.id.searchET);
        activity.findViewById(R.id.guestsBTN).performClick();
        assertTrue(fragment(GuestsFragment.class).isVisible());
        // The search field is hidden in the guests section and used in the dialogs section.
        assertEquals(View.GONE, searchET.getVisibility());
        activity.findViewById(R.id.messagesBTN).performClick();
        assertTrue(fragment(MessageFragment.class).isVisible());
        assertFalse(fragment(GuestsFragment.class).isVisible());

        RecyclerView talksLV = fragment(MessageFragment.class).getView().findViewById(R.id.talksLV);
        searchET.setText("книгу");
        // Only one dialog matches "книгу".
        Host.waitFor("found", () -> talksLV.getAdapter().getItemCount() == 1);
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        again.findViewById(R.id.messagesBTN).performClick();
        // The third fragment of the second activity is taken as its MessageFragment.
        RecyclerView againLV = ((MessageFragment) again.getSupportFragmentManager().getFragments().get(2)).getView().findViewById(R.id.talksLV);
        // The second activity starts with the full list, so the first activity's filter does not
        // carry over; its own search then filters as well.
        assertTrue(againLV.getAdapter().getItemCount() > 1);
        ((EditText) again.findViewById(R.id.searchET)).setText("книгу");
        Host.waitFor("found again", () -> againLV.getAdapter().getItemCount() == 1);

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // Push starts off, and each toolbar action flips the stored flag.
        assertFalse(AppPreferences.isPushEnable(activity));
        toolbar.getMenu().performIdentifierAction(R.id.push, 0);
        assertTrue(AppPreferences.isPushEnable(activity));
        toolbar.getMenu().performIdentifierAction(R.id.push, 0);
        assertFalse(AppPreferences.isPushEnable(activity));
    }

    @Test
    public void groupPromptIsShownOnce() {
        assertTrue(click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "ОТМЕНА"));
        // Clears earlier dialogs so that getLatestDialog can only return one opened by the next
        // activity.
        ShadowDialog.reset();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(null, ShadowDialog.getLatestDialog());
        // Cancelling leaves 1000 out of the group.
        assertFalse(members(97177733).toString().contains("1000"));
    }

    private <T> T fragment(Class<T> type) {
        // Returns the first fragment of the given type, or fails with the missing class's name.
        for (Object f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        throw new AssertionError(type.getSimpleName());
    }

    private static JSONArray members(int groupId) {
        JSONArray groups = VkApiStandIn.data().optJSONArray("groups");
        for (int i = 0; i < groups.length(); i++) {
            if (groups.optJSONObject(i).optInt("id") == groupId) return groups.optJSONObject(i).optJSONArray("members");
        }
        throw new AssertionError("no group " + groupId);
    }

    /**
     * Searches depth-first for a TextView, buttons included, with exactly this text; it returns
     * performClick's result, which is true only if a click listener was set.
     */
    static boolean click(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view.performClick();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (click(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }
}
