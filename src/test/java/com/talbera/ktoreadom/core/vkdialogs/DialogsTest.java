/*
 * Drives the Dialogs held by the application through one long scenario: a failed first load, then
 * messages, reads and typing arriving over the long poll, poll errors, and a stop and reconnect.
 * Each step changes server state through VkApiStandIn or a VKRequest, then waits with Host.waitFor
 * until the list reflects the change. top reads the newest dialog's message and dialog finds a
 * user's direct dialog. All steps share one list and one unread count, so each expected number
 * depends on the steps before it.
 */
package com.talbera.ktoreadom.core.vkdialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.talbera.ktoreadom.UILApplication;
import com.talbera.ktoreadom.core.longpollserver.LongPollServer;
import com.talbera.ktoreadom.core.preferences.AppPreferences;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Map;

import standin.host.Host;
import standin.vkapi.VkApiStandIn;

/**
 * The dialogs list follows the long poll: new messages by peer range, reads, typing, the unread count;
 * server errors, a lost long-poll key, and a stop and connect again.
 */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

    private Dialogs dialogs;

    @Test
    public void longPollEventsUpdateTheDialogs() {
        Application app = Host.device();
        Host.signIn(VkApiStandIn.me());
        AppPreferences.setMyId(app, String.valueOf(VkApiStandIn.me()));
        dialogs = ((UILApplication) app).getDialogs();
        // a server error on the first page is reported (no crash); connecting again loads
        VKError[] failed = {null};
        dialogs.setNotPermListener(error -> failed[0] = error);
        // Only the next getDialogs call fails, so the second connect below loads normally.
        VkApiStandIn.failNext("messages.getDialogs");
        dialogs.connect();
        Host.waitFor("the error", () -> failed[0] != null);
        dialogs.connect();
        // LongPollServer.ts is static, and a non-null value shows that the long poll holds its
        // key.
        Host.waitFor("the dialogs and the long poll", () -> dialogs.isConnect() && LongPollServer.ts != null);
        // Remembered to check that messages into existing dialogs move those dialogs to the top
        // without adding rows.
        int size = dialogs.getListDialogs().size();

        // 4 from a user, a community (1000000000 + id), a chat (2000000000 + id) and someone new; 80
        VkApiStandIn.sendToUser(1009, 0, "Привет");
        Host.waitFor("the user's dialog first", () -> "Привет".equals(top().get("body")));
        assertEquals(Arrays.asList(1009, 0, 1, 3), Arrays.asList(top().get("user_id"), top().get("out"),
                dialogs.getListDialogs().get(0).get("unread"), dialogs.getCountUnreadDialogs()));
        VkApiStandIn.sendToUser(-51234, 0, "Скидка 30%");
        Host.waitFor("the community's dialog first", () -> "Скидка 30%".equals(top().get("body")));
        // A community's dialog keeps its negative id as user_id.
        assertEquals(-51234, top().get("user_id"));
        VkApiStandIn.sendToUser(1004, 1, "Я возьму мяч");
        Host.waitFor("the chat first", () -> "Я возьму мяч".equals(top().get("body")));
        // A chat message carries chat_id 1, sender 1004 and out 0, and its dialog now has two
        // unread.
        assertEquals(Arrays.asList(1, 1004, 0, 2), Arrays.asList(top().get("chat_id"), top().get("user_id"), top().get("out"),
                dialogs.getListDialogs().get(0).get("unread")));
        assertEquals(size, dialogs.getListDialogs().size());
        VkApiStandIn.sendToUser(1012, 0, "Мы не знакомы");
        Host.waitFor("a new dialog first", () -> "Мы не знакомы".equals(top().get("body")));
        // A sender with no dialog yet adds exactly one row.
        assertEquals(Arrays.asList(1012, size + 1), Arrays.asList(top().get("user_id"), dialogs.getListDialogs().size()));
        // own message with a photo from another device: flags 1 + 2 (out) + 512 (media)
        new VKRequest("messages.send", VKParameters.from("peer_id", 1002, "message", "Фото", "attachment", "photo1000_1")).start();
        Host.waitFor("the own message first", () -> "Фото".equals(top().get("body")));
        assertEquals(Arrays.asList(1002, 1), Arrays.asList(top().get("user_id"), top().get("out")));
        // An own message adds no unread count to its dialog.
        assertNull(dialogs.getListDialogs().get(0).get("unread"));

        // 7: read by the other side; 6 and 80: read here
        VkApiStandIn.readByPeer(1002);
        // The other side reading the message sets read_state to 1 on the top message.
        Host.waitFor("read by 1002", () -> Integer.valueOf(1).equals(top().get("read_state")));
        // Marking 1001 as read from this account sets its unread to 0 and lowers the unread-dialog
        // count to 4.
        new VKRequest("messages.markAsRead", VKParameters.from("peer_id", 1001)).start();
        Host.waitFor("1001 read here", () -> Integer.valueOf(0).equals(dialog(1001).get("unread")));
        Host.waitFor("the unread count", () -> dialogs.getCountUnreadDialogs() == 4);

        // 61 and 62: typing, for 5 s
        VkApiStandIn.typing(1001, 0);
        VkApiStandIn.typing(1003, 1);
        // Typing writes the typer's id into write_message: 1001 on the direct dialog and 1003 on
        // the dialog at index 2.
        Host.waitFor("typing", () -> Integer.valueOf(1001).equals(message(dialog(1001)).get("write_message"))
                && Integer.valueOf(1003).equals(message(dialogs.getListDialogs().get(2)).get("write_message")));
        // This wait ends only when write_message is cleared again, after the typing period runs
        // out.
        Host.waitFor("typing over", () -> message(dialog(1001)).get("write_message") == null);

        // a plain message after the own photo to 1002 shows no attachment
        VkApiStandIn.sendToUser(1002, 0, "Без фото");
        Host.waitFor("the plain message first", () -> "Без фото".equals(top().get("body")));
        // attachments is null on the new top message, so the photo from the earlier own message is
        // not carried over.
        assertNull(top().get("attachments"));

        // the long poll goes on after a server error (500) and after a lost key (failed 3)
        VkApiStandIn.failNext("lp");
        // This message still arrives, so polling resumed after the failed request.
        VkApiStandIn.sendToUser(1009, 0, "После ошибки");
        Host.waitFor("polled again after the error", () -> "После ошибки".equals(top().get("body")));
        LongPollServer.ts = null;
        // With ts cleared and polls failing, a new key has to be fetched before ts is set again.
        VkApiStandIn.failPolls(3);
        Host.waitFor("a new long-poll key", () -> LongPollServer.ts != null);

        // stop and connect (log out, log in): the list loads from its first page again, and the
        // stopped long poll's last reply is not applied on top of the new one's
        int all = dialogs.getListDialogs().size();
        dialogs.stop();
        // Cleared by hand so the wait below can see the new long poll get its own key.
        LongPollServer.ts = null;
        dialogs.connect();
        Host.waitFor("the dialogs and the long poll again", () -> dialogs.isConnect()
                && dialogs.getListDialogs().size() == all && LongPollServer.ts != null);
        int unread = (Integer) dialog(1009).get("unread");
        VkApiStandIn.sendToUser(1009, 0, "Снова");
        Host.waitFor("the first message", () -> "Снова".equals(top().get("body")));
        VkApiStandIn.sendToUser(1009, 0, "И снова");
        Host.waitFor("the second message", () -> "И снова".equals(top().get("body")));
        // Exactly two more unread; a reply left over from the stopped poll would have counted a
        // message twice.
        assertEquals(unread + 2, dialogs.getListDialogs().get(0).get("unread"));
    }

    private Map<String, Object> top() {
        return message(dialogs.getListDialogs().get(0));
    }

    private Map<String, Object> dialog(int userId) {
        for (Map<String, Object> dialog : dialogs.getListDialogs()) {
            // Chats are skipped, so a chat message from a user is never taken for that user's
            // direct dialog. Returns null when the user has no such dialog.
            if (message(dialog).get("chat_id") == null && Integer.valueOf(userId).equals(message(dialog).get("user_id"))) return dialog;
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> message(Map<String, Object> dialog) {
        // Each dialog keeps its last message under the message key.
        return (Map<String, Object>) dialog.get("message");
    }
}
