/*
 * Turns a broadcast that carries a JSON string in the com.parse.Data extra into a notification
 * with a title, a body and an app URL. Each key that is absent gets a fixed fallback text.
 */
package com.talbera.ktoreadom.core.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.talbera.ktoreadom.core.loging.L;
import com.talbera.ktoreadom.utils.NotificationManager;

import org.json.JSONObject;

public class MyParseReceiver extends BroadcastReceiver {
    public MyParseReceiver() {}
    @Override
    public void onReceive(Context context, Intent intent) {

        // A missing extra, a null or malformed JSON string, or a failure while sending all land in
        // the catch, so the broadcast posts nothing and only prints the stack trace.
        try {
            L.d("onReceive");
            JSONObject json = new JSONObject(intent.getExtras().getString("com.parse.Data"));
            String title = json.has("title") ? json.getString("title") : "Новое приложение!";
            String body = json.has("message") ? json.getString("message") : "Новое приложение от разработчика";
            String  app_url =  json.has("app_url") ? json.getString("app_url") : "New alert!";

            NotificationManager.sendParseNotif(context, title, body,app_url);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
