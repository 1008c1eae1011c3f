/*
 * Drives AppPreferences.isShowAd through its rules by writing the last-shown time straight into
 * the default shared preferences. The first call allows an ad, an immediate second call does not,
 * and 44 s later still does not. At 46 s an ad is allowed only when the version is not paid.
 */
package com.talbera.ktoreadom.core.preferences;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the ads rest on: one interstitial per 45 s, none in the paid version. */
@RunWith(RobolectricTestRunner.class)
public class AppPreferencesTest {

    @Test
    public void interstitialAtMostOncePer45sAndNeverWhenPaid() {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(AppPreferences.isShowAd(context));
        // The first true call recorded its time, so this call falls inside the window.
        assertFalse(AppPreferences.isShowAd(context));
        lastShownSecondsAgo(context, 44);
        assertFalse(AppPreferences.isShowAd(context));
        // 46 s is past the window, so only the paid flag can block the next call.
        lastShownSecondsAgo(context, 46);
        AppPreferences.setPaidVersion(context, true);
        assertFalse(AppPreferences.isShowAd(context));
        AppPreferences.setPaidVersion(context, false);
        assertTrue(AppPreferences.isShowAd(context));
    }

    private static void lastShownSecondsAgo(Context context, int seconds) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong("LAST_SHOW_AD", System.currentTimeMillis() - seconds * 1000L).commit();
    }
}
