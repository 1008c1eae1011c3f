/*
 * Starts MyGcmListenerService with uid and text extras, as a push would deliver them, and inspects
 * what it posts. One test turns pushes on through MainActivity's push menu item, then checks the
 * notification's title, text and large icon and the ChatActivity intent it carries. The other
 * leaves pushes at their default and checks that nothing is posted. setUp signs in and keeps a
 * shadow of the notification manager for counting.
 */
package com.talbera.ktoreadom.core.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.view.Menu;

import androidx.appcompat.widget.Toolbar;

import com.talbera.ktoreadom.R;
import com.talbera.ktoreadom.view.activity.ChatActivity;
import com.talbera.ktoreadom.view.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

import standin.host.Host;
import standin.vkapi.VkApiStandIn;

/** A GCM push about a new message becomes a notification that opens the chat, if pushes are on. */
@RunWith(RobolectricTestRunner.class)
public class MyGcmListenerServiceTest {

    private Application app;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        app = Host.device();
        Host.signIn(VkApiStandIn.me());
        notifications = shadowOf((android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void pushOpensChatWithSender() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        // Selecting the push item turns pushes on; without this step the service posts nothing, as
        // the second test shows.
        main.onOptionsItemSelected(menu.findItem(R.id.push));

        push("1001", "Ты где?");
        Host.waitFor("notification", () -> notifications.size() == 1);
        Notification n = notifications.getAllNotifications().get(0);
        assertEquals("Анна Кузнецова", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Ты где?", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull(n.extras.getParcelable(Notification.EXTRA_LARGE_ICON));
        // The intent saved in the pending intent carries the sender's id, name and avatar URL for
        // the chat screen.
        Intent chat = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("1001", chat.getStringExtra("USER_ID"));
        assertEquals("Анна Кузнецова", chat.getStringExtra("USER_NAME"));
        assertTrue(chat.getStringExtra("USER_AVATAR").startsWith("http"));
        // Starting the chat from that intent shows its extras are enough for ChatActivity to title
        // itself with the sender's name.
        assertEquals("Анна Кузнецова", Robolectric.buildActivity(ChatActivity.class, chat).setup().get().getTitle());
    }

    @Test
    public void pushesOffShowNothing() {
        ServiceController<MyGcmListenerService> service = push("1001", "Ты где?");
        // The service stopping itself marks the end of handling. The extra idle wait lets any
        // posted work run before the count is taken.
        Host.waitFor("push handled", () -> shadowOf(service.get()).isStoppedBySelf());
        Host.waitFor("idle", () -> true);
        assertEquals(0, notifications.size());
    }

    private ServiceController<MyGcmListenerService> push(String uid, String text) {
        Intent gcm = new Intent(app, MyGcmListenerService.class).putExtra("uid", uid).putExtra("text", text);
        // Fails early with a clear message if the manifest does not declare the service, which
        // buildService alone would not check.
        assertNotNull("declared in the manifest", app.getPackageManager().resolveService(gcm, 0));
        // Creates the service, then delivers one start command with flags 0 and start id 1.
        return Robolectric.buildService(MyGcmListenerService.class, gcm).create().startCommand(0, 1);
    }
}
