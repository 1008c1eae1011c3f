/*
 * Drives the chat screen through Robolectric against VkApiStandIn's data. Each test signs in as
 * VkApiStandIn.me(), opens a ChatActivity either from the dialogs list or straight from an intent,
 * then polls with Host.waitFor until the drawn rows match. The rows helper reads each child view
 * the MessageAdapter builds, so the checks cover what is drawn, names and reposts included. Tests
 * that need live updates first stop the shared LongPollServer and clear its ts, so a later wait
 * for a non-null ts means the chat's own poll is running. The last test drives MessageAdapter
 * directly and holds its AsyncTask work in a list to choose the order in which grouping steps
 * finish.
 */
package com.talbera.ktoreadom.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.linearlistview.LinearListView;
import com.talbera.ktoreadom.R;
import com.talbera.ktoreadom.core.longpollserver.LongPollServer;
import com.talbera.ktoreadom.core.preferences.AppPreferences;
import com.talbera.ktoreadom.view.adapter.MessageAdapter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.host.Host;
import standin.vkapi.VkApiStandIn;

/** A chat shows its history by day, sends, shows typing and adds what the long poll brings. */
@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {

    private Application app;

    @Before
    public void setUp() {
        // Host.device gives the Application that open() needs to store the own id.
        app = Host.device();
        Host.signIn(VkApiStandIn.me());
    }

    @Test
    public void groupChatFromDialogsShowsDaysSendsAndTyping() {
        restartLongPoll();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.messagesBTN).performClick();
        RecyclerView talksLV = main.findViewById(R.id.talksLV);
        // More than one child means the list is laid out; only rows that are laid out as children
        // are searched for the title below.
        Host.waitFor("the dialogs", () -> talksLV.getChildCount() > 1);
        for (int i = 0; i < talksLV.getChildCount(); i++) {
            View row = talksLV.getChildAt(i);
            // The tapped row's click starts the chat, and shadowOf(main) then holds that intent.
            if (((TextView) row.findViewById(R.id.titleTV)).getText().toString().equals("Выходные в парке")) row.performClick();
        }
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ExpandableListView list = chat.findViewById(R.id.messageListLV);
        List<String> history = Arrays.asList("Беседа создана / Дмитрий Попов", "Кто в субботу в парк? / Дмитрий Попов",
                "Я! / Екатерина Соколова", "Я тоже, возьму камеру / ", "Берите мяч / Анна Кузнецова, запись Кофейня на Никольской");
        // Five rows can be drawn before users and groups arrive, so the names are waited for
        // separately before the texts are compared.
        Host.waitFor("the history", () -> rows(list).size() == 5);
        MessageAdapter adapter = (MessageAdapter) list.getExpandableListAdapter();
        // Until getUsers holds sender 1004 and getGroups holds the repost's group 51234, the
        // sender and "запись" parts of the rows can still be empty.
        Host.waitFor("the senders and the repost's author", () -> adapter.getUsers() != null
                && adapter.getUsers().containsKey("1004") && adapter.getGroups().containsKey("51234"));
        assertEquals(history, rows(list));
        // one group per day, in order
        List<LocalDate> days = new ArrayList<>();
        for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++) {
            assertTrue(list.isGroupExpanded(g));
            for (int c = 0; c < list.getExpandableListAdapter().getChildrenCount(g); c++) {
                Map<?, ?> message = (Map<?, ?>) list.getExpandableListAdapter().getChild(g, c);
                // Days are computed in the JVM's default zone.
                LocalDate day = Instant.ofEpochSecond((Integer) message.get("date")).atZone(ZoneId.systemDefault()).toLocalDate();
                // The first child of group g must fall on a later day than group g-1, and days
                // holds exactly g entries at that point. Every other child must match its group's
                // day. For example, with days [d0, d1] at g = 2, the first child must be after d1.
                assertTrue(c == 0 ? days.isEmpty() || day.isAfter(days.get(g - 1)) : day.equals(days.get(g)));
                if (c == 0) days.add(day);
            }
        }
        // At least three groups, so the history spans at least three days.
        assertTrue(days.size() >= 3);
        // Message 12 becomes read in the store while the chat is open; this is polled because the
        // update is asynchronous.
        Host.waitFor("read", () -> message(12).optInt("read_state") == 1);

        ((TextView) chat.findViewById(R.id.messageET)).setText("Беру мяч");
        chat.findViewById(R.id.sendBTN).performClick();
        // Rows run oldest to newest, so the sent message is the sixth and last, and its sender
        // part is empty because no name is shown for it.
        Host.waitFor("the sent message shown", () -> rows(list).size() == 6 && rows(list).get(5).equals("Беру мяч / "));
        JSONObject sent = message(17);
        // chat_id 1 and from_id 1000 show that the new message 17 went to this chat as the
        // signed-in user.
        assertEquals(Arrays.asList(1, 1000, "Беру мяч"), Arrays.asList(sent.optInt("chat_id"), sent.optInt("from_id"), sent.optString("body")));

        // Typing events only reach this chat once its long poll has a ts, which restartLongPoll
        // cleared.
        Host.waitFor("the long poll", () -> LongPollServer.ts != null);
        VkApiStandIn.typing(1003, 1);
        Host.waitFor("typing shown", () -> chat.findViewById(R.id.writeStatusLL).getVisibility() == View.VISIBLE);
        assertEquals("печатает…", ((TextView) chat.findViewById(R.id.writeStatusTV)).getText().toString());
    }

    @Test
    public void olderPageLoadsOnScrollToTheTop() {
        // Twenty-five new messages on top of the dialog's two earlier ones make 27 in all.
        for (int i = 1; i <= 25; i++) VkApiStandIn.sendToUser(1009, 0, "Сообщение " + i);
        ExpandableListView list = open("1009").findViewById(R.id.messageListLV);
        // The first load holds the newest 20, which are messages 6 to 25.
        Host.waitFor("the newest page", () -> rows(list).size() == 20);
        assertEquals(Arrays.asList("Сообщение 6 / ", "Сообщение 25 / "), Arrays.asList(rows(list).get(0), rows(list).get(19)));
        // Selecting the first row scrolls to the top, which asks for the older page.
        list.setSelection(0);
        // The older page adds 7 rows, the two earlier messages and messages 1 to 5, ahead of the
        // 20 already shown: 20 + 7 = 27.
        Host.waitFor("the older page", () -> rows(list).size() == 27);
        assertEquals(Arrays.asList("Как Питер? / ", "Отлично, белые ночи! / ", "Сообщение 1 / "), rows(list).subList(0, 3));
    }

    @Test
    public void forwardedMessageShowsWithItsAuthor() {
        ExpandableListView list = open("1003").findViewById(R.id.messageListLV);
        Host.waitFor("the forwarded message", () -> rows(list).contains("Пересылаю, смотри / , переслано Встречаемся в семь у фонтана от Мария Иванова"));
    }

    @Test
    public void communityDialogFollowsItsLongPollPeer() {
        restartLongPoll();
        // A community dialog is opened by its negative id.
        ExpandableListView list = open("-51234").findViewById(R.id.messageListLV);
        Host.waitFor("the history", () -> rows(list).equals(Arrays.asList("Скидка 20% для гостей приложения / ")));
        Host.waitFor("the long poll", () -> LongPollServer.ts != null);
        // A message arriving through the long poll for -51234 must be appended to this dialog's
        // list.
        VkApiStandIn.sendToUser(-51234, 0, "Ждём вас сегодня");
        Host.waitFor("the new message", () -> rows(list).equals(Arrays.asList("Скидка 20% для гостей приложения / ", "Ждём вас сегодня / ")));
    }

    /** A new message comes while the older page is grouped off the main thread. */
    @Test
    public void messageAddedWhileOlderPageIsGroupedIsShown() {
        List<Runnable> groupings = new ArrayList<>();
        // AsyncTask work goes into groupings instead of running, so each grouping step runs only
        // when the test removes it.
        ShadowPausedAsyncTask.overrideExecutor(groupings::add);
        MessageAdapter adapter = new MessageAdapter(null, messages(2, 3), false);
        groupings.remove(0).run();
        // Idling the main looper delivers the grouped result of messages 2 and 3 to the adapter.
        shadowOf(Looper.getMainLooper()).idle();
        adapter.addInStartMessages(messages(1));
        // The older page's background step runs, but its result stays queued on the main looper.
        groupings.remove(0).run();
        // Message 4 arrives while that result is still pending.
        adapter.addMessages(messages(4));
        while (!groupings.isEmpty()) groupings.remove(0).run();
        shadowOf(Looper.getMainLooper()).idle();
        // The order 1, 2, 3, 4 shows that neither the prepended page nor the appended message was
        // lost or reordered.
        assertEquals(Arrays.asList(1, 2, 3, 4), ids(adapter));
    }

    private static List<Map<String, Object>> messages(int... ids) {
        List<Map<String, Object>> messages = new ArrayList<>();
        // Map.of is immutable, so the HashMap copy lets the adapter change a message; dates rise
        // one second per id, so date order matches id order.
        for (int id : ids) messages.add(new HashMap<>(Map.of("id", id, "date", 1700000000 + id, "from_id", 1001)));
        return messages;
    }

    private static List<Object> ids(MessageAdapter adapter) {
        List<Object> ids = new ArrayList<>();
        for (int g = 0; g < adapter.getGroupCount(); g++)
            for (int c = 0; c < adapter.getChildrenCount(g); c++) ids.add(adapter.getChild(g, c).get("id"));
        return ids;
    }

    /**
     * The app's long poll outlives a test in this JVM, but a poll step it had queued on the main
     * looper is dropped between tests: it is stopped, so that the chat starts a new one.
     */
    private static void restartLongPoll() {
        LongPollServer.getInstance();
        Host.waitFor("the long poll's server", () -> LongPollServer.ts != null);
        LongPollServer.getInstance().stop();
        // With ts null again, a later wait for a non-null ts passes only after a new poll has
        // started.
        LongPollServer.ts = null;
    }

    private ChatActivity open(String userId) {
        // MainActivity stores the own id at start; the chat is built without it here, so the id is
        // set by hand.
        AppPreferences.setMyId(app, String.valueOf(VkApiStandIn.me()));
        return Robolectric.buildActivity(ChatActivity.class, new Intent().putExtra("USER_ID", userId)).setup().get();
    }

    private static JSONObject message(int id) {
        JSONArray messages = VkApiStandIn.data().optJSONArray("messages");
        // An absent id gives an empty object, so optInt returns 0 and a waitFor keeps polling
        // instead of failing on null.
        for (int i = 0; i < messages.length(); i++) if (messages.optJSONObject(i).optInt("id") == id) return messages.optJSONObject(i);
        return new JSONObject();
    }

    /** "text / sender" of each message as drawn, with the author of a repost and forwarded messages. */
    private static List<String> rows(ExpandableListView list) {
        List<String> rows = new ArrayList<>();
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        // A list whose adapter is not set yet yields no rows, which the waits treat as not ready.
        for (int g = 0; adapter != null && g < adapter.getGroupCount(); g++) {
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                // Passing no convertView builds a fresh view for each child, bound as the adapter
                // would draw it.
                View row = adapter.getChildView(g, c, false, null, list);
                String text = ((TextView) row.findViewById(R.id.textTV)).getText() + " / " + visibleText(row.findViewById(R.id.userNameTV));
                if (row.findViewById(R.id.repostLL).getVisibility() == View.VISIBLE) {
                    text += ", запись " + ((TextView) row.findViewById(R.id.repostLL).findViewById(R.id.nameTV)).getText();
                }
                LinearListView forwarded = row.findViewById(R.id.resendMessagesLV);
                // Forwarded messages are read only while resendMessagesLL is shown; each one adds
                // its text and visible sender.
                for (int i = 0; row.findViewById(R.id.resendMessagesLL).getVisibility() == View.VISIBLE && i < forwarded.getChildCount(); i++) {
                    text += ", переслано " + ((TextView) forwarded.getChildAt(i).findViewById(R.id.textTV)).getText()
                            + " от " + visibleText(forwarded.getChildAt(i).findViewById(R.id.userNameTV));
                }
                rows.add(text);
            }
        }
        return rows;
    }

    private static CharSequence visibleText(TextView view) {
        // A hidden name counts as empty, which is why the message sent from 1000 reads "Беру мяч /
        // ".
        return view.getVisibility() == View.VISIBLE ? view.getText() : "";
    }
}
