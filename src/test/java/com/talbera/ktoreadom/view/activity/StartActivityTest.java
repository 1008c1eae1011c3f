/*
 * Walks StartActivity through its first-run flow and through its signed-in shortcut under
 * Robolectric. The onboarding test turns each pager page with its OK button, answers the
 * permission request, accepts the agreement dialog and then checks the intent that opens VK
 * sign-in. okButton reaches a page's button through the fragment manager, because the pager
 * exposes no page views itself. The signed-in test only checks that MainActivity is started first.
 */
package com.talbera.ktoreadom.view.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.talbera.ktoreadom.Define;
import com.talbera.ktoreadom.R;
import com.vk.sdk.VKServiceActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import standin.host.Host;
import standin.vkapi.VkApiStandIn;

/** Onboarding pages, permission request, agreement and VK sign-in; signed in goes straight on. */
@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    @Before
    public void setUp() {
        Host.device();
    }

    @Test
    public void onboardingEndsInVkSignIn() {
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        ViewPager pager = activity.findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());
        // Each pass expects the pager to be on the page the previous click turned to, so one click
        // must advance exactly one page; the third click leads on to the permission request.
        for (int page = 0; page < 3; page++) {
            assertEquals(page, pager.getCurrentItem());
            Host.waitFor("page " + page, () -> okButton(activity, pager.getCurrentItem()) != null);
            okButton(activity, pager.getCurrentItem()).performClick();
        }
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        // Discards an activity already started, so the later getNextStartedActivity call returns
        // the intent that follows the agreement.
        shadowOf(activity).getNextStartedActivity();
        // One grant code per requested permission, in the same order, so the test expects exactly
        // two permissions to have been asked for.
        activity.onRequestPermissionsResult(1340, asked, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        AlertDialog agreement = (AlertDialog) ShadowDialog.getLatestDialog();
        agreement.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent signIn = shadowOf(activity).getNextStartedActivity();
        assertEquals(VKServiceActivity.class.getName(), signIn.getComponent().getClassName());
        // the SDK's sign-in screen gets the app's scope list
        assertEquals(Arrays.asList(Define.SCOPE), signIn.getStringArrayListExtra("arg2"));
    }

    @Test
    public void pagesTurnAfterRecreation() {
        // recreate() rebuilds the activity from saved state, so the pager and its fragments are
        // restored ones; a click must still move to page 1.
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().recreate().get();
        Host.waitFor("page 0", () -> okButton(activity, 0) != null);
        okButton(activity, 0).performClick();
        assertEquals(1, activity.mViewPager.getCurrentItem());
    }

    @Test
    public void signedInOpensMainScreen() {
        Host.signIn(VkApiStandIn.me());
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    private static View okButton(StartActivity activity, int page) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // Section numbers in fragment arguments count from 1 and pager pages from 0, hence
            // page + 1; a fragment whose view is not created yet is skipped, so the caller gets
            // null and keeps waiting.
            if (fragment.getArguments().getInt(StartActivity.DummySectionFragment.ARG_SECTION_NUMBER) == page + 1
                    && fragment.getView() != null) return fragment.getView().findViewById(R.id.okBTN);
        }
        return null;
    }
}
