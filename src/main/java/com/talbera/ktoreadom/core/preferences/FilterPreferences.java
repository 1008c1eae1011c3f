/*
 * Keeps the search filter in the default SharedPreferences: a sex choice, an age range and two
 * boolean options, each read with its own default and written with apply().
 */
package com.talbera.ktoreadom.core.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class FilterPreferences {

    private final static String SEX_TYPE = "SEX_TYPE";
    /**
     * Codes stored as the int under SEX_TYPE; a fresh install reads SEX_ALL (0). The setter
     * accepts any Integer, not only these three, and null throws NullPointerException when it is
     * unboxed.
     */
    public static final Integer SEX_ALL = 0;
    public static final Integer SEX_GIRL = 1;
    public static final Integer SEX_MAN = 2;
    public static Integer getSexType(Context context) {
        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sPref.getInt(SEX_TYPE, SEX_ALL);
    }
    public static void setSexType(Context context, Integer sex){
        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sPref.edit();
        editor.putInt(SEX_TYPE, sex);
        editor.apply();
    }

    private final static String AGE_FROM = "AGE_FROM";
    /**
     * Default lower bound when nothing is stored; setAgeFrom does not compare its value with this
     * bound or with the upper one, so the stored "from" can exceed the stored "to".
     */
    public static final Integer AGE_MIN = 16;
    public static Integer getAgeFrom(Context context) {
        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sPref.getInt(AGE_FROM, AGE_MIN);
    }
    public static void setAgeFrom(Context context, Integer ageFrom){
        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sPref.edit();
        editor.putInt(AGE_FROM, ageFrom);
        editor.apply();
    }

    private final static String AGE_TO = "AGE_TO";
    /**
     * Default upper bound; with both keys unset the range reads 16 to 60.
     */
    public static final Integer AGE_MAX = 60;
    public static Integer getAgeTo(Context context) {
        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sPref.getInt(AGE_TO, AGE_MAX);
    }
    public static void setAgeTo(Context context, Integer ageTo){
        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sPref.edit();
        editor.putInt(AGE_TO, ageTo);
        editor.apply();
    }

    private final static String BUSY = "BUSY";
    /**
     * Unlike the AppPreferences flags, both options in this class read true until a setter stores
     * false.
     */
    public static Boolean getBusy(Context context) {
        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sPref.getBoolean(BUSY, true);
    }
    public static void setBusy(Context context, Boolean busy){
        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sPref.edit();
        editor.putBoolean(BUSY, busy);
        editor.apply();
    }

    private final static String CLOSED_LS = "CLOSED_LS";
    public static Boolean getClosedLs(Context context) {
        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sPref.getBoolean(CLOSED_LS, true);
    }
    public static void setClosedLs(Context context, Boolean closedLs){
        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sPref.edit();
        editor.putBoolean(CLOSED_LS, closedLs);
        editor.apply();
    }
}
