/*
 * Drives the messages section of MainActivity against VkApiStandIn in one test. It covers the
 * dialog list with resolved names, the unread badge, the group chat's avatar, message search and a
 * live update through LongPollServer. rows lays talksLV out at a fixed large size so every row is
 * a child, then reads each row as a string, so whole lists compare at once. The steps rely on
 * their order: search runs only after the list loads, and a message is sent only once the long
 * poll has a ts.
 */
package com.talbera.ktoreadom.view.fragment;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talbera.ktoreadom.R;
import com.talbera.ktoreadom.core.longpollserver.LongPollServer;
import com.talbera.ktoreadom.view.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.host.Host;
import standin.vkapi.VkApiStandIn;

/** The dialogs section lists the dialogs, searches messages and follows the long poll. */
@RunWith(RobolectricTestRunner.class)
public class MessageFragmentTest {

    @Test
    public void dialogsListedSearchedAndKeptLive() {
        Host.device();
        Host.signIn(VkApiStandIn.me());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.messagesBTN).performClick();
        RecyclerView talksLV = activity.findViewById(R.id.talksLV);
        TextView badge = activity.findViewById(R.id.badgeView);
        // users' and groups' names come in separate replies, in either order
        List<String> named = Arrays.asList("Анна Кузнецова | Зайдём в кофейню? | 2", "Выходные в парке | Анна: Берите мяч | 1",
                "Дмитрий Попов | Я здесь | ", "Мария Иванова | Спасибо за книгу! | ", "Андрей Павлов | Отлично, белые ночи! | ",
                "Кофейня на Никольской | Скидка 20% для гостей приложения | ");
        // The comparison is exact and in order, so the wait lasts until both name replies have
        // arrived, whichever came first.
        Host.waitFor("the dialogs with their names", () -> rows(talksLV).equals(named));
        // The badge counts dialogs with unread messages, not messages: two rows show counts (2 and
        // 1), so it reads 2.
        assertEquals("2", badge.getText().toString());
        ImageView chatAvatar = talksLV.getChildAt(1).findViewById(R.id.avatarIV);
        // The chat's avatar is a collage of its members; it counts as drawn once its drawable's
        // width is 150.
        Host.waitFor("the chat's collage of its members", () -> chatAvatar.getDrawable().getIntrinsicWidth() == 150);

        EditText searchET = activity.findViewById(R.id.searchET);
        searchET.setText("Питер");
        // Search replaces the list with matching messages only; clearing the field brings back all
        // six dialogs.
        Host.waitFor("the found message", () -> rows(talksLV).equals(Arrays.asList("Андрей Павлов | Как Питер? | ")));
        searchET.setText("");
        Host.waitFor("all dialogs again", () -> rows(talksLV).size() == 6);

        // The message is sent only after LongPollServer.ts is set, so it comes after the point the
        // poll starts from.
        Host.waitFor("the long poll", () -> LongPollServer.ts != null);
        VkApiStandIn.sendToUser(1009, 0, "Привет из Питера");
        // The dialog moves to the top with an unread count of 1 and no duplicate row. Three
        // dialogs now have unread messages, so the badge reads 3.
        Host.waitFor("the dialog moved up", () -> rows(talksLV).get(0).equals("Андрей Павлов | Привет из Питера | 1"));
        assertEquals(6, rows(talksLV).size());
        assertEquals("3", badge.getText().toString());
    }

    /** "title | body | unread" of each row, the unread count empty when hidden. */
    private static List<String> rows(RecyclerView talksLV) {
        // A 5000-pixel height leaves room for all six rows; RecyclerView has children only for
        // rows that fit.
        talksLV.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        talksLV.layout(0, 0, 1080, 5000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < talksLV.getChildCount(); i++) {
            View row = talksLV.getChildAt(i);
            TextView unread = row.findViewById(R.id.unReadTV);
            rows.add(((TextView) row.findViewById(R.id.titleTV)).getText() + " | " + ((TextView) row.findViewById(R.id.bodyTV)).getText()
                    + " | " + (unread.getVisibility() == View.VISIBLE ? unread.getText() : ""));
        }
        return rows;
    }
}
