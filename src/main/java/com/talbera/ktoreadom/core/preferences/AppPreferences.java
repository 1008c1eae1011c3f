/*
 * Stores the user's id, profile fields, coordinates, purchase flags, push and ad settings in the
 * app's default SharedPreferences, each under its own key with a static getter and setter that
 * take a Context. Each getter returns a fixed default when its key was never written: "-1" for the
 * id and profile strings, null for coordinates, false for flags, and "" for the block list. String
 * setters write with apply(), which saves in the background, while the paid, subscribe, ad, push
 * and coin setters use commit(), which writes before returning. isShowAd both reads and updates
 * the stored ad time, so repeated calls are throttled.
 */
package com.talbera.ktoreadom.core.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class AppPreferences {

    private final static String MY_ID = "myId";
    /**
     * Reads "-1" until setMyId has stored an id.
     */
    public static String getMyId(Context context) {
        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sPref.getString(MY_ID, "-1");
    }
    public static void setMyId(Context context, String id){
        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sPref.edit();
        editor.putString(MY_ID, id);
        editor.apply();
    }

    private final static String SETTINGS_LAT = "SETTINGS_LAT";
    /**
     * SETTINGS_* and MY_* coordinates use separate keys, so writing one pair leaves the other
     * unchanged; both read null until set.
     */
    public static String getSettingsLat(Context context) {
        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sPref.getString(SETTINGS_LAT, null);
    }
    public static void setSettingsLat(Context context, String lat){
        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sPref.edit();
        editor.putString(SETTINGS_LAT, lat);
        editor.apply();
    }

    private final static String SETTINGS_LONG = "SETTINGS_LONG";
    public static String getSettingsLong(Context context) {
        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sPref.getString(SETTINGS_LONG, null);
    }
    public static void setSettingsLong(Context context, String longitude){
        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sPref.edit();
        editor.putString(SETTINGS_LONG, longitude);
        editor.apply();
    }

    private final static String MY_LAT = "MY_LAT";
    public static String getMyLat(Context context) {
        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sPref.getString(MY_LAT, null);
    }
    public static void setMyLat(Context context, String lat){
        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sPref.edit();
        editor.putString(MY_LAT, lat);
        editor.apply();
    }

    private final static String MY_LONG = "MY_LONG";
    public static String getMyLong(Context context) {
        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sPref.getString(MY_LONG, null);
    }
    public static void setMyLong(Context context, String longitude){
        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sPref.edit();
        editor.putString(MY_LONG, longitude);
        editor.apply();
    }

    private final static String PAID_VERSION = "PAID_VERSION";
    public static boolean isPaidVersion(Context context) {
        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sPref.getBoolean(PAID_VERSION, false);
    }
    /**
     * commit() writes synchronously, so the paid flag is on disk before this returns and the next
     * isShowAd sees it.
     */
    public static void setPaidVersion(Context context, boolean isPaid) {
        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sPref.edit();
        editor.putBoolean(PAID_VERSION, isPaid);
        editor.commit();
    }

    private final static String SUBSCRIBE_GROUP = "SUBSCRIBE_GROUP";
    public static boolean isLaunchSubscribeGroup(Context context) {
        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sPref.getBoolean(SUBSCRIBE_GROUP, false);
    }
    /**
     * Only ever stores true; this class has no setter that writes false for this key.
     */
    public static void setLaunchSubscribeGroup(Context context) {
        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sPref.edit();
        editor.putBoolean(SUBSCRIBE_GROUP, true);
        editor.commit();
    }

    private final static String LAST_SHOW_AD = "LAST_SHOW_AD";
    /**
     * Returns true at most once per 45 s. If the stored time is T, a call at T+45001 ms with the
     * paid flag false stores the new time and returns true, while a call at T+30000 ms returns
     * false and changes nothing. A paid user gets false and the time is not updated. The first
     * check returns false for one fixed id before either test runs.
     */
    public static boolean isShowAd(Context context) {
        if ("123456789".equals(getMyId(context))) {
            return false;
        }
        // With no stored time the default -1 makes the threshold 44999 ms, so the first call on an
        // unpaid install returns true.
        if (System.currentTimeMillis() > getLastShowAd(context) + 45*1000 && !AppPreferences.isPaidVersion(context)) {
            setLastShowAd(context);
            return true;
        }
        return false;
    }

    private static Long getLastShowAd(Context context) {
        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(context);
        // -1 marks that no ad time was ever stored.
        return sPref.getLong(LAST_SHOW_AD, -1);
    }

    /**
     * Public so callers can restart the 45 s window themselves; isShowAd calls it only on the path
     * where it returns true.
     */
    public static void setLastShowAd(Context context) {
        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sPref.edit();
        editor.putLong(LAST_SHOW_AD, System.currentTimeMillis());
        editor.commit();
    }

    private final static String PUSH_ENABLE = "PUSH_ENABLE";
    /**
     * Push stays off until setPushEnable stores true; a null argument to the setter throws
     * NullPointerException when it is unboxed for putBoolean.
     */
    public static Boolean isPushEnable(Context context) {
        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sPref.getBoolean(PUSH_ENABLE, false);
    }
    public static void setPushEnable(Context context, Boolean enable){
        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sPref.edit();
        editor.putBoolean(PUSH_ENABLE, enable);
        editor.commit();
    }

    // bought coins

    private final static String BOUGHT_10_COINS = "BOUGHT_10_COINS";
    /**
     * Each of the five coin packs has its own flag key; the getters default to false and the
     * setters write with commit().
     */
    public static void setBought10Coins(Context context,boolean bought) {
        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sPref.edit();
        editor.putBoolean(BOUGHT_10_COINS, bought);
        editor.commit();
    }

    public static Boolean getBought10Coins(Context context) {
        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sPref.getBoolean(BOUGHT_10_COINS, false);
    }

    private final static String BOUGHT_50_COINS = "BOUGHT_50_COINS";
    public static void setBought50Coins(Context context,boolean bought) {
        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sPref.edit();
        editor.putBoolean(BOUGHT_50_COINS, bought);
        editor.commit();
    }

    public static Boolean getBought50Coins(Context context) {
        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sPref.getBoolean(BOUGHT_50_COINS, false);
    }

    private final static String BOUGHT_100_COINS = "BOUGHT_100_COINS";
    public static void setBought100Coins(Context context,boolean bought) {
        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sPref.edit();
        editor.putBoolean(BOUGHT_100_COINS, bought);
        editor.commit();
    }

    public static Boolean getBought100Coins(Context context) {
        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sPref.getBoolean(BOUGHT_100_COINS, false);
    }

    private final static String BOUGHT_500_COINS = "BOUGHT_500_COINS";
    public static void setBought500Coins(Context context,boolean bought) {
        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sPref.edit();
        editor.putBoolean(BOUGHT_500_COINS, bought);
        editor.commit();
    }

    public static Boolean getBought500Coins(Context context) {
        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sPref.getBoolean(BOUGHT_500_COINS, false);
    }

    private final static String BOUGHT_1000_COINS = "BOUGHT_1000_COINS";
    public static void setBought1000Coins(Context context,boolean bought) {
        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sPref.edit();
        editor.putBoolean(BOUGHT_1000_COINS, bought);
        editor.commit();
    }

    public static Boolean getBought1000Coins(Context context) {
        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sPref.getBoolean(BOUGHT_1000_COINS, false);
    }

    // profile

    private final static String MY_FIRST_NAME = "MY_FIRST_NAME";
    /**
     * Every profile getter below defaults to "-1", so an unset field reads as "-1" rather than
     * null or empty.
     */
    public static String getMyFirstName(Context context) {
        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sPref.getString(MY_FIRST_NAME, "-1");
    }
    public static void setMyFirstName(Context context, String firstName){
        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sPref.edit();
        editor.putString(MY_FIRST_NAME, firstName);
        editor.apply();
    }

    private final static String MY_AGE = "MY_AGE";
    public static String getMyAge(Context context) {
        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sPref.getString(MY_AGE, "-1");
    }
    public static void setMyAge(Context context, String age){
        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sPref.edit();
        editor.putString(MY_AGE, age);
        editor.apply();
    }

    private final static String MY_SEX = "MY_SEX";
    public static String getMySex(Context context) {
        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sPref.getString(MY_SEX, "-1");
    }
    public static void setMySex(Context context, String sex){
        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sPref.edit();
        editor.putString(MY_SEX, sex);
        editor.apply();
    }

    private final static String MY_PHOTO = "MY_PHOTO";
    public static String getMyPhoto(Context context) {
        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sPref.getString(MY_PHOTO, "-1");
    }
    public static void setMyPhoto(Context context, String photo){
        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sPref.edit();
        editor.putString(MY_PHOTO, photo);
        editor.apply();
    }

    private final static String MY_COUNTRY = "MY_COUNTRY";
    public static String getMyCountry(Context context) {
        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sPref.getString(MY_COUNTRY, "-1");
    }
    public static void setMyCountry(Context context, String country){
        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sPref.edit();
        editor.putString(MY_COUNTRY, country);
        editor.apply();
    }

    private final static String MY_CITY = "MY_CITY";
    public static String getMyCity(Context context) {
        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sPref.getString(MY_CITY, "-1");
    }
    public static void setMyCity(Context context, String city){
        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sPref.edit();
        editor.putString(MY_CITY, city);
        editor.apply();
    }

    private final static String BLOCK_USERS = "BLOCK_USERS";
    public static String getBlockUsers(Context context) {
        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sPref.getString(BLOCK_USERS, "");
    }
    /**
     * Appends rather than replaces: each call stores the current list plus "," and the new id.
     * Starting from the empty default, adding "5" then "7" stores ",5" then ",5,7", so once
     * written the string begins with a comma. Repeated ids are kept again, and a null id is
     * appended as "null".
     */
    public static void setBlockUsers(Context context, String blockUser){
        String currentUsers = AppPreferences.getBlockUsers(context);
        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sPref.edit();
        editor.putString(BLOCK_USERS, currentUsers + "," + blockUser);
        editor.apply();
    }
}
