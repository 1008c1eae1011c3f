/*
 * Opens BaseUserExtraNearActivity on a chosen list of user ids and checks the UserFragment card it
 * shows. The checks cover the card's fields, the shortcuts that start other activities, and the
 * like button against the photo data in VkApiStandIn.data(). They also cover a card whose activity
 * is destroyed before the like state arrives, and the hidden age that a click finds out. setUp
 * signs in before every test, and card() waits until the menu-visible page shows the expected
 * name. opened() and the like checks read recorded intents and stored data rather than a running
 * screen.
 */
package com.talbera.ktoreadom.view.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.talbera.ktoreadom.R;
import com.talbera.ktoreadom.view.activity.BaseUserExtraNearActivity;
import com.talbera.ktoreadom.view.activity.ChatActivity;
import com.talbera.ktoreadom.view.activity.FriendsActivity;
import com.talbera.ktoreadom.view.activity.GalleryActivity;
import com.talbera.ktoreadom.view.activity.WallActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.LocalDate;
import java.time.Period;
import java.util.HashMap;

import standin.host.Host;
import standin.vkapi.VkApiStandIn;

/** The profile pager over a list of ids and the card: fields, like, hidden age found out, shortcuts. */
@RunWith(RobolectricTestRunner.class)
public class UserFragmentTest {

    @Before
    public void setUp() {
        Host.device();
        Host.signIn(VkApiStandIn.me());
    }

    @Test
    public void cardShowsProfileAndOpensShortcuts() {
        // Position 1 of the ids 1004, 1001, 1002 makes 1001 the first card; the move to index 2 at
        // the end lands on 1002.
        FragmentActivity pager = openProfiles(1, "1004", "1001", "1002");
        View card = card(pager, "Анна Кузнецова");
        assertEquals("Онлайн", text(card, R.id.onlineTV));
        assertEquals("Москва", text(card, R.id.countryAndCityTV));
        assertEquals("3 сентября", text(card, R.id.bDateTV));
        // The birthday has no year, so the age field offers to find it out instead of showing a
        // number; hiddenAgeFoundOut clicks it.
        assertEquals("Узнать", text(card, R.id.ageTV));
        assertEquals("В активном поиске", text(card, R.id.relationTV));
        assertEquals("Доброта и честность", text(card, R.id.peopleMainTV));
        assertEquals("+7 900 000-00-02", text(card, R.id.mobilePhoneTV));
        assertEquals("Театр, йога", text(card, R.id.interestsTV));
        // Rows without data are hidden whole (GONE), not left empty.
        assertEquals(View.GONE, card.findViewById(R.id.siteLL).getVisibility());
        assertEquals(View.GONE, card.findViewById(R.id.religionLL).getVisibility());
        assertEquals("5", text(card, R.id.friendCountTV));
        assertEquals("4", text(card, R.id.photoCountTV));
        // The wall count arrives later than the other fields, so it is awaited rather than
        // asserted.
        Host.waitFor("the wall count", () -> "2".equals(text(card, R.id.wallCountTV)));

        // getNextStartedActivity takes one intent off Robolectric's queue per call, so each click
        // is matched with the intent it started.
        assertEquals(FriendsActivity.class.getName(), opened(pager, card, R.id.friendCountLL).getComponent().getClassName());
        assertEquals(WallActivity.class.getName(), opened(pager, card, R.id.wallCountLL).getComponent().getClassName());
        assertEquals(GalleryActivity.class.getName(), opened(pager, card, R.id.photoCountLL).getComponent().getClassName());
        Intent chat = opened(pager, card, R.id.messageBTN);
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("Анна Кузнецова", chat.getStringExtra("USER_NAME"));
        // Only the scheme is checked; the URL itself comes from the user's data.
        assertTrue(chat.getStringExtra("USER_AVATAR").startsWith("http"));

        ((ViewPager) pager.findViewById(R.id.pager)).setCurrentItem(2);
        // card() waits until the current page, now index 2 (user 1002), shows this name.
        card(pager, "Мария Иванова");
    }

    @Test
    public void likeTogglesOnNewestProfilePhoto() {
        FragmentActivity pager = openProfiles(0, "1003");
        View like = card(pager, "Дмитрий Попов").findViewById(R.id.multiLikesIB);
        // His newest profile photo (9) is liked already
        Host.waitFor("the like state", () -> shadowOf(like.getBackground()).getCreatedFromResId() == R.drawable.button_like_circle_enable);
        like.performClick();
        // The click removes the like from photo 9 in the stored data. The button stays disabled
        // while that runs, so the wait also requires it enabled before the next click.
        Host.waitFor("the like taken back", () -> !likedByMe(9) && like.isEnabled());
        like.performClick();
        Host.waitFor("the like", () -> likedByMe(9) && like.isEnabled());
        // The latest toast comes from the second click, the one that put the like back.
        assertEquals("Дмитрий обязательно узнает о вашей симпатии", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedLikeFreesTheButton() {
        // A banned user has no photo to like
        View like = card(openProfiles(0, "1012"), "Виктор Орлов").findViewById(R.id.multiLikesIB);
        like.performClick();
        // Disabled at once inside the click, before any answer.
        assertFalse(like.isEnabled());
        Host.waitFor("the button again", like::isEnabled);
    }

    @Test
    public void leavingBeforeTheLikeStateComes() throws Exception {
        // The activity gets no ids, and the card is added on its own outside any pager, so only
        // this one fragment is involved in the teardown.
        ActivityController<BaseUserExtraNearActivity> profiles = Robolectric.buildActivity(BaseUserExtraNearActivity.class).setup();
        UserFragment card = UserFragment.newInstance("1003", new HashMap<>(), null);
        // commitNow attaches the card synchronously, so it exists before the activity is paused,
        // stopped and destroyed just after.
        profiles.get().getSupportFragmentManager().beginTransaction().add(card, "card").commitNow();
        // The user leaves before the like state of the card comes
        profiles.pause().stop().destroy();
        // lastPhotoId is private, so reflection reads it. Its turning non-null shows that the
        // like-state answer was still handled after the destroy.
        Field photo = UserFragment.class.getDeclaredField("lastPhotoId");
        photo.setAccessible(true);
        // The lambda cannot throw the checked IllegalAccessException, so that exception is
        // rethrown as an AssertionError.
        Host.waitFor("the like state", () -> { try { return photo.get(card) != null; } catch (IllegalAccessException e) { throw new AssertionError(e); } });
    }

    @Test
    public void hiddenAgeFoundOut() {
        View card = card(openProfiles(0, "1001"), "Анна Кузнецова");
        TextView age = card.findViewById(R.id.ageTV);
        age.performClick();
        // The age is derived from the birth date and today's date, so the expected number stays
        // right as the years pass: it is one less on the day before each birthday.
        int years = Period.between(LocalDate.of(1997, 9, 3), LocalDate.now()).getYears();
        // Only the leading number and a space are checked, not the word after them.
        Host.waitFor("the age", () -> age.getText().toString().startsWith(years + " "));
    }

    private static FragmentActivity openProfiles(int position, String... ids) {
        // USERS carries the ids in pager order, and userSelectPosition is the index of the first
        // card, so 0 opens on the first id.
        Intent intent = new Intent().putExtra(BaseUserExtraNearActivity.USERS, ids).putExtra("userSelectPosition", position);
        return Robolectric.buildActivity(BaseUserExtraNearActivity.class, intent).setup().get();
    }

    /** The pager's current card, once it shows this name. */
    private static View card(FragmentActivity pager, String name) {
        // A one-slot array lets the lambda hand back the found view, since captured locals must be
        // effectively final.
        View[] card = new View[1];
        Host.waitFor(name, () -> {
            for (Fragment page : pager.getSupportFragmentManager().getFragments()) {
                // Only the menu-visible page counts, so a preloaded neighbour showing the same
                // name is never picked.
                if (page.isMenuVisible() && page.getView() != null && name.equals(text(page.getView(), R.id.nameTV))) card[0] = page.getView();
            }
            return card[0] != null;
        });
        return card[0];
    }

    private static Intent opened(FragmentActivity pager, View card, int id) {
        card.findViewById(id).performClick();
        // Null when the click started nothing; the callers then fail on getComponent.
        return shadowOf(pager).getNextStartedActivity();
    }

    private static String text(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    private static boolean likedByMe(int photoId) {
        // Reads the stored photos rather than the button, so the like is checked in the data
        // itself.
        JSONArray photos = VkApiStandIn.data().optJSONArray("photos");
        for (int i = 0; i < photos.length(); i++) {
            JSONObject photo = photos.optJSONObject(i);
            // True when the signed-in user's id appears in the text of this photo's likes array; a
            // photo id that is not found gives false.
            if (photo.optInt("id") == photoId) return photo.optJSONArray("likes").toString().contains(String.valueOf(VkApiStandIn.me()));
        }
        return false;
    }
}
