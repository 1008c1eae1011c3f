/*
 * Drives the rating prompt from a signed-in profile screen. Opening the profile shows the question
 * dialog, and its positive button starts a view intent for the app's store page. Opening the
 * profile a second time must raise no new dialog. openProfile returns only once the activity holds
 * a fragment, so the dialog checks run after the profile has loaded.
 */
package com.talbera.ktoreadom.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.talbera.ktoreadom.view.activity.BaseUserExtraNearActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.host.Host;
import standin.vkapi.VkApiStandIn;

/** A profile asks for a rating once; "Хорошее" opens the app's store page. */
@RunWith(RobolectricTestRunner.class)
public class CheckToGooglePlayTest {

    @Test
    public void ratingPromptOpensStorePageOnce() {
        // Device setup and sign-in come before any activity is built, so the profile opens as the
        // signed-in user.
        Host.device();
        Host.signIn(VkApiStandIn.me());
        BaseUserExtraNearActivity profile = openProfile();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Как вы оцениваете приложение?", shadowOf(prompt).getMessage().toString());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click's work is posted to the main looper; idling runs it so the started intent is
        // recorded before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(profile).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.talbera.ktoreadom", store.getDataString());

        // The second opening is the check that the prompt is asked only once.
        openProfile();
        // assertSame passes only if no dialog was created since, so the latest one is still the
        // prompt already answered.
        assertSame(prompt, ShadowAlertDialog.getLatestAlertDialog());
    }

    private static BaseUserExtraNearActivity openProfile() {
        Intent intent = new Intent().putExtra(BaseUserExtraNearActivity.USERS, new String[]{"1001"});
        BaseUserExtraNearActivity profile = Robolectric.buildActivity(BaseUserExtraNearActivity.class, intent).setup().get();
        // setup() can return before the profile's content arrives; waiting for a fragment keeps
        // callers from reading the screen too early.
        Host.waitFor("the profile", () -> !profile.getSupportFragmentManager().getFragments().isEmpty());
        return profile;
    }
}
