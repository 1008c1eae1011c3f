/*
 * Sends the broadcast that the Parse push service delivers and runs the main looper so the
 * receiver declared in the manifest handles it. The test then reads the single notification
 * posted. One test checks the title, the text, and the ACTION_VIEW intent whose data is app_url.
 * The other sends only app_url and checks that the fixed texts are used instead.
 */
package com.talbera.ktoreadom.core.receivers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/** A Parse promo push becomes a notification that opens its link. */
@RunWith(RobolectricTestRunner.class)
public class MyParseReceiverTest {

    private Application app;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        notifications = shadowOf((android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void promoOpensItsLink() {
        Notification n = push("{\"title\":\"Новинка\",\"message\":\"Попробуйте наше новое приложение\",\"app_url\":\"https://play.google.com/store/apps/details?id=com.example\"}");
        assertEquals("Новинка", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Попробуйте наше новое приложение", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.example", open.getDataString());
    }

    @Test
    public void missingKeysFallBackToFixedTexts() {
        // Only app_url is sent, so title and message both fall back.
        Notification n = push("{\"app_url\":\"https://example.com\"}");
        assertEquals("Новое приложение!", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Новое приложение от разработчика", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    /** Delivers the broadcast the Parse push service sends, as the manifest routes it. */
    private Notification push(String data) {
        // setPackage limits delivery to this app's receivers. The channel is empty and the JSON
        // payload goes under com.parse.Data.
        app.sendBroadcast(new Intent("com.parse.push.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("com.parse.Channel", "").putExtra("com.parse.Data", data));
        // Broadcasts are delivered on the main looper, so it runs until idle before the count is
        // taken.
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one notification per push; a second one would mean the push was handled twice.
        assertEquals(1, notifications.size());
        return notifications.getAllNotifications().get(0);
    }
}
