/*
 * Receives push messages, logs the data bundle, and passes the whole bundle to NotificationManager
 * to post a notification, but only while push is enabled in the app preferences.
 */
package com.talbera.ktoreadom.core.receivers;

import android.os.Bundle;

import com.talbera.ktoreadom.core.loging.L;
import com.talbera.ktoreadom.core.preferences.AppPreferences;
import com.talbera.ktoreadom.utils.NotificationManager;
import com.google.android.gms.gcm.GcmListenerService;

public class MyGcmListenerService extends GcmListenerService {

    @Override
    public void onMessageReceived(String from, Bundle data) {
        L.d("onReceive intent.getExtras() = " + data);
        if(AppPreferences.isPushEnable(getApplicationContext()))
            NotificationManager.sendParseNotifMessage(getApplicationContext(), data);
    }
}
