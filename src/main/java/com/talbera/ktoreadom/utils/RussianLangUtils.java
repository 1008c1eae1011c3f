/*
 * Builds Russian display text for profile fields. getAge appends the correct plural form of
 * "years" to a number string. Two relation helpers map a relationship code in a profile map to a
 * label and to a text color. The label is gendered by the map's sex value, and both helpers give
 * the same result for a missing code.
 */
package com.talbera.ktoreadom.utils;

import android.content.Context;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.talbera.ktoreadom.R;

import java.util.Map;

public class RussianLangUtils {

    /**
     * The plural is chosen from the last two characters. For "21", the second-to-last character is
     * "2" and the last is "1", giving "21 год". For "11" the teen rule gives "11 лет", "23" gives
     * "23 года", and "5" gives "5 лет". Non-digit text falls through to "лет", and null or empty
     * input returns "".
     */
    public static String getAge(String s) {
        if (s != null && !s.isEmpty()) {
            String ageChar;
            try {
                // For any non-empty s this range is valid, so the catch returns s unchanged only
                // as a guard.
                ageChar = s.substring(s.length() - 1, s.length());
            } catch (Exception e) {
                return s;
            }


            if (s.length() > 1) {
                // A "1" in the tens place means 10–19, which always takes "лет" whatever the last
                // digit is, so "12" gives "12 лет" and not "года".
                if (s.substring(s.length() - 2, s.length() - 1).equals("1")) {
                    return s + " лет";
                }
            }

            if (ageChar.equals("1")) {
                return s + " год";
            } else if (ageChar.equals("2") || ageChar.equals("3") || ageChar.equals("4")) {
                return s + " года";
            } else {
                return s + " лет";
            }
        } else {
            return "";
        }
    }


    /**
     * Returns true only when the map has no "relation" value, after writing the "not specified"
     * label. The relation value must be an Integer, or the cast throws ClassCastException. A sex
     * value of exactly 1 picks the feminine form. A missing sex or any other value picks the
     * masculine form.
     */
    public static Boolean setRelationText(Context context, Map<String, Object> loc, TextView textView) {
        if (loc.get("relation") != null) {
            switch ((Integer) loc.get("relation")) {
                case 1:
                    if (loc.get("sex") != null && (Integer) loc.get("sex") == 1) {
                        textView.setText("Не замужем");
                    } else {
                        textView.setText("не женат");
                    }
                    return false;
                case 2:
                    if (loc.get("sex") != null && (Integer) loc.get("sex") == 1) {
                        textView.setText("Есть друг");
                    } else {
                        // With sex 1 the label reads "has a boyfriend", and otherwise "has a
                        // girlfriend", so the noun follows the partner's gender.
                        textView.setText("Есть подруга");
                    }
                    return false;
                case 3:
                    if (loc.get("sex") != null && (Integer) loc.get("sex") == 1) {
                        textView.setText("Помолвлена");
                    } else {
                        textView.setText("Помолвлен");
                    }
                    return false;
                case 4:
                    if (loc.get("sex") != null && (Integer) loc.get("sex") == 1) {
                        textView.setText("Замужем");
                    } else {
                        textView.setText("Женат");
                    }
                    return false;
                case 5:
                    textView.setText("Всё сложно");
                    return false;
                case 6:
                    textView.setText("В активном поиске");
                    return false;
                case 7:
                    if (loc.get("sex") != null && (Integer) loc.get("sex") == 1) {
                        textView.setText("Влюблена");
                    } else {
                        textView.setText("Влюблён");
                    }
                    return false;
                case 0:
                    textView.setText("Статус не указан");
                    return false;
            }
        } else {
            textView.setText("Статус не указан");
            return true;
        }
        // Codes outside 0–7 leave the TextView untouched and return false.
        return false;
    }

    /**
     * Uses the same key and return rules as setRelationText. Codes 1, 5 and 6 color the text
     * green, codes 2, 3, 4 and 7 color it red, and code 0 or a missing value colors it gray. Any
     * other code leaves the color unchanged.
     */
    public static Boolean setRelationColor(Context context, Map<String, Object> loc, TextView textView) {
        if (loc.get("relation") != null) {
            switch ((Integer) loc.get("relation")) {
                case 1:
                    textView.setTextColor(ContextCompat.getColor(context, R.color.green));
                    return false;
                case 2:
                    textView.setTextColor(ContextCompat.getColor(context, R.color.color_red));
                    return false;
                case 3:
                    textView.setTextColor(ContextCompat.getColor(context, R.color.color_red));
                    return false;
                case 4:
                    textView.setTextColor(ContextCompat.getColor(context, R.color.color_red));
                    return false;
                case 5:
                    textView.setTextColor(ContextCompat.getColor(context, R.color.green));
                    return false;
                case 6:
                    textView.setTextColor(ContextCompat.getColor(context, R.color.green));
                    return false;
                case 7:
                    textView.setTextColor(ContextCompat.getColor(context, R.color.color_red));
                    return false;
                case 0:
                    textView.setTextColor(ContextCompat.getColor(context, R.color.text_gray));
                    return false;
            }
        } else {
            textView.setTextColor(ContextCompat.getColor(context, R.color.text_gray));
            return true;
        }
        return false;
    }

}
