/*
 * Checks the ad steps MainActivity runs when it resumes, by counting lines logged under the myLogs
 * tag rather than by looking at ad views. The two constants are the message endings for a failed
 * interstitial and a failed native banner, and logged counts messages ending with one of them. The
 * unpaid test expects each to fail once, then a second resume to retry only the banner, with the
 * screen still working. The paid test expects no ad message at all.
 */
package com.talbera.ktoreadom.view.activity.base;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.talbera.ktoreadom.R;
import com.talbera.ktoreadom.core.preferences.AppPreferences;
import com.talbera.ktoreadom.view.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import standin.host.Host;
import standin.vkapi.VkApiStandIn;

/** Ads on resume; unpaid tries Yandex then myTarget (no ad here), paid asks for none. */
@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    private static final String INTERSTITIAL_NO_AD = "loadAndShowMyTargetImage onNoAd";
    private static final String NATIVE_NO_AD = "onNoAd = no ad for slot 103425";

    @Before
    public void setUp() {
        Host.device();
        Host.signIn(VkApiStandIn.me());
    }

    @Test
    public void unpaidResumeFallsBackToMyTargetAndScreenStaysUsable() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // Both counts must be exactly 1, so each network was tried once; after the no-ad answer
        // the native slot stays gone.
        Host.waitFor("both networks tried", () -> logged(INTERSTITIAL_NO_AD) == 1 && logged(NATIVE_NO_AD) == 1);
        assertEquals(View.GONE, activity.findViewById(R.id.adPubNativeView).getVisibility());

        // a new resume within 45 s tries the banner again but not the interstitial
        controller.pause().resume();
        Host.waitFor("banner tried again", () -> logged(NATIVE_NO_AD) == 2);
        assertEquals(1, logged(INTERSTITIAL_NO_AD));

        // After failed ads the UI still responds; the messages button brings up the search field.
        activity.findViewById(R.id.messagesBTN).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.searchET).getVisibility());
    }

    @Test
    public void paidAsksForNoAd() {
        AppPreferences.setPaidVersion(RuntimeEnvironment.getApplication(), true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waiting for the dialogs list means startup has run before the ad log is checked for both
        // ad messages.
        Host.waitFor("dialogs loaded", () -> activity.getDialogs().getListDialogs() != null);
        assertEquals(0, logged("loadYandexNative") + logged("onNoAd"));
        assertEquals(View.GONE, activity.findViewById(R.id.adPubNativeView).getVisibility());
    }

    private static int logged(String text) {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("myLogs")) {
            if (item.msg.endsWith(text)) count++;
        }
        return count;
    }
}
