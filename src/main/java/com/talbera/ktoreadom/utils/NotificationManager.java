/*
 * Posts system notifications and plays the default notification sound. sendParseNotif posts
 * directly with a tap action that views a link. sendParseNotifMessage first fetches the sender
 * from the VK users.get API, loads their photo, and only then posts a notification that opens
 * ChatActivity. Both paths use notification id 1, so each new notification replaces the previous
 * one from either path. Both also call the shared static listener, if one is set, before playing
 * the sound.
 */
package com.talbera.ktoreadom.utils;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.talbera.ktoreadom.R;
import com.talbera.ktoreadom.utils.image.BitmapManager;
import com.talbera.ktoreadom.view.activity.ChatActivity;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.util.List;
import java.util.Map;

public class NotificationManager {

    /**
     * Static, so one listener is shared by every caller, and it is called after each successful
     * post.
     */
    private static NotificationListener notificationListener;

    public interface NotificationListener{
        void onNotification();
    }

    public static void sendParseNotif(Context context, String title, String text, String link) {
        android.app.NotificationManager mNotificationManager = (android.app.NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        Intent notificationIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // Request code 0 with no flags; a matching pending intent that already exists is reused as
        // it stands.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

        Notification notification = new NotificationCompat.Builder(context)
                .setContentIntent(contentIntent)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setTicker(title)
                .setAutoCancel(true)
                .setContentTitle(title)
                .setContentText(text).build();

        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        mNotificationManager.notify(1, notification);
        if (notificationListener != null) notificationListener.onNotification();
        playSound(context);
    }

    /**
     * Any exception is printed and swallowed, so a missing or failing sound never stops the
     * notification path that called it.
     */
    public static void playSound(Context context) {
        try {
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(context, notification);
            r.play();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void sendParseNotifMessage(final Context context, final Bundle data) {
        // Asks for the user whose id is in the bundle's uid entry, with three photo sizes so that
        // at least one avatar URL is usually available.
        VKRequest req = new VKRequest("users.get", VKParameters.from("user_ids", data.get("uid"), "fields", "photo_200,photo_100,photo_50"));
        req.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);
                try {
                    // The parsed JSON's response entry is a list of users; the first one is taken
                    // as the sender. An empty list throws here and is caught below, so no
                    // notification is posted.
                    List usersArr = (List) JsonUtils.jsonToMap(response.json).get("response");
                    final Map user = (Map) usersArr.get(0);
                    // Prefers photo_200, then photo_100, then photo_50; if all three are null,
                    // toString throws and the outer catch ends the call silently.
                    final String photo = user.get("photo_200") != null ? user.get("photo_200").toString()
                            : user.get("photo_100") != null ? user.get("photo_100").toString() : user.get("photo_50").toString();

                    // The notification is built only in the load callback, and onError is empty,
                    // so if the photo fails to load, no notification appears.
                    BitmapManager.getBitmapFromURL(photo, new BitmapManager.OnBimapLoadedListener() {
                        @Override
                        public void onLoaded(Bitmap b) {
                            try {
                                android.app.NotificationManager mNotificationManager = (android.app.NotificationManager) context
                                        .getSystemService(Context.NOTIFICATION_SERVICE);

                                Intent intent = new Intent(context, ChatActivity.class);
                                intent.putExtra("USER_ID", data.get("uid").toString());
                                intent.putExtra("USER_NAME", user.get("first_name") + " " + user.get("last_name"));
                                intent.putExtra("USER_AVATAR", photo);
                                // FLAG_CANCEL_CURRENT replaces any earlier pending intent with
                                // request code 0, so tapping opens the chat with this message's
                                // user id, name and avatar rather than stale extras.
                                PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

                                Notification notification = new NotificationCompat.Builder(context)
                                        .setContentIntent(contentIntent)
                                        .setSmallIcon(R.mipmap.ic_launcher)
                                        .setLargeIcon(b)
                                        .setTicker(user.get("first_name") + " " + user.get("last_name"))
                                        .setAutoCancel(true)
                                        .setContentTitle(user.get("first_name") + " " + user.get("last_name"))
                                        .setContentText(data.get("text").toString()).build();

                                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                                mNotificationManager.notify(1, notification);
                                if (notificationListener != null) notificationListener.onNotification();
                                playSound(context);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onError() {

                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }
}
