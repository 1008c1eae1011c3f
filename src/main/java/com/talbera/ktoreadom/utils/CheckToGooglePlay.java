/*
 * Shows a one-time rating dialog once at least a day has passed since this class was first
 * constructed. The constructor first stores the current time under the key save_date if nothing is
 * stored yet, then compares that time with now. This order matters because the check reads the
 * value that the save step writes. After the dialog is shown, the stored value becomes the marker
 * "1", and both the check and showDialog then skip the dialog permanently.
 */
package com.talbera.ktoreadom.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.talbera.ktoreadom.core.loging.L;

public class CheckToGooglePlay {

    /**
     * Key in the default shared preferences; it holds either the first-run timestamp as
     * "yyyy-MM-dd HH:mm:ss" or the marker "1".
     */
    private final String SAVED_DATE = "save_date";

    private Activity act;

    public CheckToGooglePlay(Activity act) {
        this.act = act;

        saveDateOnce();
        checkLast3Day();
    }

    private void checkLast3Day() {
        if (!loadDate().equals("1")) {
            Log.d("myLogs", "checkLast3Day getAmountDat = " + DateHandler.getAmountDate(loadDate()));
            // getAmountDate truncates the elapsed milliseconds divided by one day, so this is true
            // only after a full 24 hours; for example, saved at 10:00 and checked at 09:59 the
            // next day gives 0, so no dialog.
            if (DateHandler.getAmountDate(loadDate()) > 0)
                showDialog();
        }
    }

    public void showDialog() {
        L.d("loadDate() = " + loadDate());
        if (!loadDate().equals("1")) {
            AlertDialog.Builder ad = new AlertDialog.Builder(act);
            ad.setTitle("Служба поддержки");  // заголовок
            ad.setMessage("Как вы оцениваете приложение?"); // сообщение
            ad.setCancelable(true);
            ad.setPositiveButton("Хорошее", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int arg1) {
                    Intent i = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=com.talbera.ktoreadom"));
                    act.startActivity(i);
                    Toast.makeText(act, "Будем рады увидеть вашу оценку на Google Play", Toast.LENGTH_LONG)
                            .show();

                    dialog.dismiss();
                }
            });
            ad.setNegativeButton("Плохое", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int arg1) {
                    Toast.makeText(act, "Спасибо. Ваше мнение будет учтено.", Toast.LENGTH_LONG)
                            .show();

                    dialog.dismiss();
                }
            });

            ad.create().show();

            // Written right after the dialog is shown rather than in the button handlers, so
            // closing the dialog with back or an outside tap also ends the prompts; commit writes
            // synchronously.
            SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(act).edit();
            e.putString(SAVED_DATE, "1");
            e.commit();
        }
    }

    private void saveDateOnce() {
        // Empty only before the first save, so later constructions keep the original date instead
        // of resetting the countdown.
        if (loadDate().isEmpty()) {
            SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(act).edit();
            e.putString(SAVED_DATE, DateHandler.getDate());
            e.commit();
        }
    }

    private String loadDate() {
        SharedPreferences sPref;
        sPref = PreferenceManager.getDefaultSharedPreferences(act);
        String savedText = sPref.getString(SAVED_DATE, "");
        return savedText;
    }
}
