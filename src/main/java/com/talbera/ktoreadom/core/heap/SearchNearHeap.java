/*
 * Finds VK users near a location. It resolves a position, asks VK for photos posted within a fixed
 * radius of that point, fetches the photo owners' profiles in batches of 100, filters them against
 * the saved search preferences and passes the growing result list to every registered listener.
 * getInstance keeps one shared object, and its constructor builds the TimerSearchBreaker whose
 * searchUpdate task sends each batch through usersGet. Control runs from downloadNewUsers through
 * _getLocation to loadContent, whose reply hands the batching over to the breaker, and each
 * users.get reply posts onSearchComplete on the main thread. VK replies are parsed on new
 * background threads, which write startPosition, userIds, nearbyPhotos and userList; listeners
 * later read the same userList.
 */
package com.talbera.ktoreadom.core.heap;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import com.talbera.ktoreadom.Define;
import com.talbera.ktoreadom.R;
import com.talbera.ktoreadom.core.loging.L;
import com.talbera.ktoreadom.core.preferences.AppPreferences;
import com.talbera.ktoreadom.core.preferences.FilterPreferences;
import com.talbera.ktoreadom.utils.DateHandler;
import com.talbera.ktoreadom.utils.JsonUtils;
import com.talbera.ktoreadom.utils.TimerSearchBreaker;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;

public class SearchNearHeap {

    /**
     * Number of user ids sent in one users.get request; searchUpdate also advances startPosition
     * by this amount after each batch.
     */
    public static final int OFFSET = 100;
    /**
     * Static, so listeners are shared across instances; the constructor and clearListeners replace
     * the list instead of clearing it, which drops every listener registered before.
     */
    private static List<OnSearchListener> onSearchListeners;
    private Integer sexType, ageFrom, ageTo;
    private Boolean busy, closedLs;
    private static SearchNearHeap instance;
    /**
     * Filtered users gathered so far for the current location. It is replaced by an empty list
     * when a nearby-photos reply arrives, appended to by each users.get reply, and the same object
     * is passed to onSearchComplete.
     */
    private List<Map<String, Object>> userList = new ArrayList<>();
    /**
     * Keyed by owner id as a string; each value holds date, lat and long from that owner's first
     * photo in the nearby reply, later copied onto the matching user map.
     */
    private Map<String, Object> nearbyPhotos = new HashMap<>();
    /**
     * Distinct photo owner ids in reply order; null until the first nearby-photos reply has been
     * parsed.
     */
    private List<Integer> userIds;
    /**
     * Index into userIds of the next batch to request; reset to 0 for each nearby reply.
     */
    public int startPosition = 0;
    private Context context;
    static TimerSearchBreaker tsb;
    /**
     * Cleared by the first no-argument downloadNewUsers and set back to true by _getLocation only
     * when no location search could be started.
     */
    static Boolean isFirstLoad = true;
    /**
     * Optional name filter for checkFilterUser; set only by the Location overload of
     * downloadNewUsers.
     */
    private String name;

    /**
     * Listeners added before this call stop being notified, while the instance keeps working with
     * an empty list.
     */
    public void clearListeners() {
        SearchNearHeap.onSearchListeners = new ArrayList<>();
    }

    private void addListener(OnSearchListener onSearchListener) {
        onSearchListeners.add(onSearchListener);
    }

    /**
     * The first call builds the instance, which registers the listener and starts a search. Later
     * calls keep the first context and only add the listener, so a listener passed twice is
     * notified twice.
     */
    public static SearchNearHeap getInstance(Context context, OnSearchListener onSearchListener) {
        if (instance == null) {
            instance = new SearchNearHeap(context, onSearchListener);
        } else {
            instance.addListener(onSearchListener);
        }
        return instance;
    }

    /**
     * Throws NullPointerException if neither the two-argument getInstance nor the constructor has
     * run yet.
     */
    public static SearchNearHeap getInstance() {
        return Objects.requireNonNull(instance);
    }

    /**
     * Returns the live list, not a copy; it is replaced on each nearby reply, so a reference a
     * caller keeps can go stale.
     */
    public List<Map<String, Object>> getUserList() {
        return userList;
    }

    /**
     * Order matters: the listener list is reset before the listener is added, and tsb must exist
     * before downloadNewUsers, because the search it starts ends by calling tsb.run.
     */
    public SearchNearHeap(Context context, OnSearchListener onSearchListener) {
        this.context = context;
        SearchNearHeap.onSearchListeners = new ArrayList<>();
        SearchNearHeap.tsb = new TimerSearchBreaker(context, new TimerSearchBreaker.ISearchTask() {
            @Override
            public void searchUpdate(String method) {
                // With 250 ids, calls cover indexes 0-99, 100-199 and 200-249 and leave
                // startPosition at 300; the next call then returns here without a request.
                if (startPosition > userIds.size()) {
                    return;
                }

                // Builds a comma-separated list with a trailing comma, e.g. "11,22,33,"; the loop
                // also stops at the end of userIds, so the last batch can be shorter than 100.
                String userIdsParams = "";
                for (int i = startPosition; i < startPosition + OFFSET && i < userIds.size(); i++) {
                    userIdsParams += String.valueOf(userIds.get(i)) + ",";
                }

                // Выполняем кусочками по 100
                usersGet(userIdsParams);
                // Advanced as soon as the request is started, so the next call takes the following
                // 100 ids whether or not this batch has replied.
                startPosition += OFFSET;
            }
        });
        this.addListener(onSearchListener);

        // Starts a search at once, so the first getInstance call triggers a location lookup and
        // possibly the settings dialog.
        downloadNewUsers();
    }

    public void downloadNewUsers() {
        // isFirstLoad is static, so this overload starts a search only once per process, unless
        // _getLocation stops for want of a provider or permission. The Location overload below
        // skips this check.
        if (!isFirstLoad) {
            return;
        } else {
            isFirstLoad = false;
        }

        for (OnSearchListener listener : onSearchListeners) {
            listener.onStart();
        }

        // Filters are re-read from preferences on every search, so changes take effect on the next
        // one; name is left as the other overload last set it.
        this.sexType = FilterPreferences.getSexType(context);
        this.ageFrom = FilterPreferences.getAgeFrom(context);
        this.ageTo = FilterPreferences.getAgeTo(context);
        this.busy = FilterPreferences.getBusy(context);
        this.closedLs = FilterPreferences.getClosedLs(context);

        _getLocation();
    }

    /**
     * Searches around a caller-supplied location, skipping the isFirstLoad gate and the device
     * lookup; userName becomes the name filter, and null or empty disables it.
     */
    public void downloadNewUsers(Location location, String userName) {
        for (OnSearchListener listener : onSearchListeners) {
            listener.onStart();
        }
        this.name = userName;
        this.sexType = FilterPreferences.getSexType(context);
        this.ageFrom = FilterPreferences.getAgeFrom(context);
        this.ageTo = FilterPreferences.getAgeTo(context);
        this.busy = FilterPreferences.getBusy(context);
        this.closedLs = FilterPreferences.getClosedLs(context);

        loadContent(location);
    }

    private void _getLocation() {
        String provider = checkGpsEnable();
        // "-1" means the activity is finishing or no provider is enabled. In the latter case
        // checkGpsEnable has already shown the settings dialog. The next downloadNewUsers() tries
        // again.
        if (provider.equals("-1")) {
            isFirstLoad = true;
            return;
        }
        // gps is returned only when network location is off, because checkGpsEnable prefers the
        // network provider; the toast recommends turning on Wi-Fi and mobile-network positioning.
        if (provider.equals("gps")) {
            Toast.makeText(context,"Рекомендуется использовать WI-FI и мобильные сети для определения местоположения.",Toast.LENGTH_LONG).show();
        }
        L.d("_getLocation");

        // A cached fix is used at once; only when none exists does the code wait for a fresh
        // update.
        Location lastBestLocation = getLastBestLocation();

        L.d("_getLocation lastLocation = " + lastBestLocation);
        if (lastBestLocation != null) {
            AppPreferences.setMyLat(context, lastBestLocation.getLatitude() + "");
            AppPreferences.setMyLong(context, lastBestLocation.getLongitude() + "");
            loadContent(lastBestLocation);
            return;
        }

        LocationManager locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);

        // Without fine or coarse permission no update can be requested, so the gate is reopened
        // for a later attempt.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            isFirstLoad = true;
            return;
        }
        L.d("_getLocation requestLocationUpdates = " + provider);

        // Minimum interval 360000 ms (6 minutes) and minimum distance 1000 m; the listener
        // unregisters after its first fix, so normally only one update starts a search.
        locationManager.requestLocationUpdates(provider, 360000, 1000, new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                AppPreferences.setMyLat(context, location.getLatitude() + "");
                AppPreferences.setMyLong(context, location.getLongitude() + "");
                loadContent(location);

                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                // Removing the listener keeps later movement from starting new searches; it is
                // skipped if permission was revoked meanwhile, which leaves the listener
                // registered.
                locationManager.removeUpdates(this);
                L.d("_getLocation onLocationChanged = " + location);
            }
            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
                L.d("_getLocation onStatusChanged = " + provider);
            }

            @Override
            public void onProviderEnabled(String provider) {
                L.d("_getLocation onProviderEnabled = " + provider);
            }

            @Override
            public void onProviderDisabled(String provider) {
                L.d("_getLocation onProviderDisabled = " + provider);
            }
        });
    }

    // Возвращает последнюю и оптимальную геопозицию устройства с использованием диспетчера системных
    // служб Android.
    private Location getLastBestLocation() {
        // Returns the newer of the cached GPS and network fixes, or null when permission is
        // missing or neither fix exists.
        LocationManager locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);

        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        Location locationGPS = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        Location locationNet = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

        long GPSLocationTime = 0;
        if (null != locationGPS) {
            GPSLocationTime = locationGPS.getTime();
        }

        long NetLocationTime = 0;

        if (null != locationNet) {
            NetLocationTime = locationNet.getTime();
        }

        // A missing fix counts as time 0, and GPS wins only when strictly newer: GPS 2000 and
        // network 1500 give 500 > 0, so GPS; equal times give network; GPS only gives GPS; both
        // missing give null.
        if (0 < GPSLocationTime - NetLocationTime) {
            return locationGPS;
        }
        else {
            return locationNet;
        }
    }


    /**
     * Sends the nearby-photos query for the given point; its reply rebuilds userIds and
     * nearbyPhotos and then starts tsb.
     */
    private void loadContent(Location location) {
        L.d("loadContent lat = " + location.getLatitude() + " long = " + location.getLongitude());
        // The settings lat/long record the point searched, which may be caller-supplied, while
        // setMyLat/setMyLong are written only for the device's own fix.
        AppPreferences.setSettingsLat(context, location.getLatitude()+"");
        AppPreferences.setSettingsLong(context, location.getLongitude()+"");

        // Calls the server-side execute.getNearbyPhotos procedure with the point's coordinates and
        // a fixed radius of 100.
        VKRequest request = new VKRequest("execute.getNearbyPhotos", VKParameters.from("lat", location.getLatitude(), "long", location.getLongitude(), "radius", 100));
        final VKRequest.VKRequestListener r = new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(final VKResponse response) {
                super.onComplete(response);
                // Parsing runs on a new thread, off the thread that delivers the reply; listeners
                // are not notified from here.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        L.d("VKResponse response = " + response.responseString);
                        // Resets the cursor and containers before parsing, so results from a new
                        // location never mix with the previous ones.
                        startPosition = 0;
                        userList = new ArrayList<>();
                        nearbyPhotos = new HashMap<>();
                        try {
                            List<Map> items = (List) JsonUtils.jsonToMap(response.json.getJSONObject("response")).get("items");
                            userIds = new ArrayList<>();
                            for (Map item : items) {
                                // Keeps one entry per owner: if owner 42 posted three photos, 42
                                // enters userIds once, with date, lat and long from the first of
                                // those items.
                                if (!userIds.contains((Integer) item.get("owner_id"))) {
                                    userIds.add((Integer)item.get("owner_id"));
                                    Map itemValue = new HashMap();
                                    itemValue.put("date", item.get("date"));
                                    itemValue.put("lat", item.get("lat"));
                                    itemValue.put("long", item.get("long"));
                                    nearbyPhotos.put(item.get("owner_id").toString(), itemValue);
                                }
                            }

                            // Reached only when parsing succeeded; after a JSONException no batch
                            // is started.
                            tsb.run("");

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }).start();
            }
            @Override
            public void onError(VKError error) {
                // A failed request is retried after 1000 ms from the main thread, with no limit on
                // the number of attempts.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {

                    public void run() {
                        request.repeat();
                    }
                }, 1000);
                L.d("error.apiError "
                        + "errorCode = " + error.errorCode
                        + " errorMessage = " + error.errorMessage
                        + " errorReason = " + error.errorReason);
            }
        };
        request.setRequestListener(r);
        request.start();
    }

    /**
     * Fetches the profiles for one comma-separated batch of ids, filters them and notifies the
     * listeners with the accumulated list.
     */
    private void usersGet(final String userIds) {

        // checkFilterUser reads sex, bdate, relation and can_write_private_message from these
        // fields, along with first and last names.
        String fields = "sex, bdate, city, country, photo_50, photo_100, photo_200_orig, photo_200, photo_400_orig, photo_max, photo_max_orig, domain, contacts, connections, education, universities, schools, status, last_seen, relation, relatives, counters, screen_name, personal, wall_comments, activities, interests, music, movies, tv, books, about, games, quotes, online, can_post, can_see_all_posts, can_see_audio, can_write_private_message, can_send_friend_request, nickname, followers_count, site, deactivated, verified, photo_id";

        final Handler handler = new Handler(Looper.getMainLooper());
        VKRequest request = new VKRequest("users.get", VKParameters.from("user_ids", userIds, "fields", fields));
        final VKRequest.VKRequestListener r = new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(final VKResponse response) {
                super.onComplete(response);

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        L.d("VKResponse response = " + response.responseString);
                        try {
                            // Tells the timer this batch has replied before the reply is parsed.
                            tsb.progressComplete();

                            List<Map<String, Object>> usersListTemp = JsonUtils.toList(response.json.getJSONArray("response"));
                            for (Map<String, Object> map : usersListTemp) {
                                // true means the user fails a filter and is left out.
                                boolean breaker = checkFilterUser(map);
                                if (!breaker) {
                                    try {
                                        // Copies the photo's date and position onto the profile;
                                        // if the id has no nearbyPhotos entry the lookup throws
                                        // and the catch below skips that user.
                                        map.put("date", ((Map) nearbyPhotos.get(map.get("id").toString())).get("date"));
                                        map.put("lat", ((Map) nearbyPhotos.get(map.get("id").toString())).get("lat"));
                                        map.put("long", ((Map) nearbyPhotos.get(map.get("id").toString())).get("long"));

                                        userList.add(map);
                                    } catch (Exception e) {

                                    }
                                }
                            }

                            L.d("userList count = " + userList.size());
                            // If no user has been kept so far, downloadAddUsers asks the timer for
                            // another run; listeners are still notified below, with the empty
                            // list.
                            if (userList.isEmpty()) {
                                downloadAddUsers();
                            }

                            // Listeners run on the main thread, and each receives the same
                            // userList instance.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    for (OnSearchListener listener : onSearchListeners) {
                                        listener.onSearchComplete(userList);
                                    }
                                }
                            });
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
            @Override
            public void onError(VKError error) {
                // Same unlimited one-second retry as the nearby-photos request.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {

                    public void run() {
                        request.repeat();
                    }
                }, 1000);
                L.d("error.apiError "
                        + "errorCode = " + error.errorCode
                        + " errorMessage = " + error.errorMessage
                        + " errorReason = " + error.errorReason);
            }
        };
        request.setRequestListener(r);
        request.start();
    }

    // Данные не проходят фильтр
    private boolean checkFilterUser(Map<String, Object> map) {
        // Name match is a case-insensitive substring of "first last": filter "ann" keeps "Anna
        // Smith" and drops "Maria Ivanova".
        if (name != null && !name.isEmpty()) {
            String userName = map.get(Define.VkUser.first_name) + " " + map.get(Define.VkUser.last_name) ;
            if (!userName.toUpperCase().contains(name.toUpperCase())) {
                L.d("filtered name = " + name + " userName = " + userName);
                return true;
            }
        }
        // Sex is compared only when both the filter and the user's sex exist and the filter is not
        // SEX_ALL; a missing value lets the user through.
        if (sexType != null && map.get("sex") != null) {
            if (sexType != FilterPreferences.SEX_ALL) {
                if (sexType.intValue() != ((Integer) map.get("sex")).intValue()) {
                    L.d("filtered sex");
                    return true;
                }
            }
        }
        if (ageFrom != null && ageTo != null &&  map.get("bdate") != null) {
            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
            String bdate = map.get("bdate").toString();

            // Counting dots requires a full date with a year: "5.3.1990" has two dots and is
            // checked, while "5.3" has one and skips the age filter.
            if (bdate.length() - bdate.replace(".", "").length() == 2) {
                Date currentDate = new Date();
                try {
                    int diff = DateHandler.getDiffYears(sdf.parse(bdate), currentDate);
                    // The range is inclusive: with ageFrom 18 and ageTo 25, ages 18 and 25 pass
                    // and 26 is dropped; a parse failure is caught and the user stays.
                    if (ageFrom <= diff && ageTo >= diff) {

                    } else {
                        L.d("filtered age");
                        return true;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

        }
        // When busy is false, relation codes 2, 3, 4 and 7 are dropped and all others, including
        // 0, pass; when busy is true, no one is dropped here.
        if (busy != null && map.get("relation") != null) {
            if (!busy) {
//                ..relation – семейное положение пользователя (может содержать одно из следующих значений):
//                1 – не женат/не замужем;
//                2 – есть друг/подруга;
//                3 – помолвлен/помолвлена;
//                4 – женат/замужем;
//                5 – всё сложно;
//                6 – в активном поиске;
//                7 – влюблен/влюблена;
//                8 – в гражданском браке;
//                0 – не указано.

                if ((Integer) map.get("relation") == 2
                        || (Integer) map.get("relation") == 3
                        || (Integer) map.get("relation") == 4
                        || (Integer) map.get("relation") == 7) {
                    L.d("filtered busy");
                    return true;
                }
            }
        }
        // When closedLs is false, users with can_write_private_message 0 are dropped; 1 or a
        // missing value passes.
        if (closedLs != null && map.get("can_write_private_message") != null) {
            if (!closedLs) {
                if ((Integer) map.get("can_write_private_message") == 0) {
                    L.d("filtered closedLs");
                    return true;
                }
            }
        }
        // No filter matched, so the user is kept.
        return false;
    }

    public void downloadAddUsers() {
        if (userList == null) {
            return;
        }
        // startPosition is not reset here, so any further batch request continues from the current
        // cursor.
        tsb.runBefore("");
    }


    // Проверка включен ли GPS
    private String checkGpsEnable(){
        // context is cast to Activity, so the context given to getInstance must be one; a
        // finishing Activity returns "-1" without a dialog.
        if(((Activity)context).isFinishing()){
            return "-1";
        }
        String provider = "-1";
        LocationManager manager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        boolean gpsEnabled = false, networkEnabled = false;
        try {
            gpsEnabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            provider = gpsEnabled == false ? provider : LocationManager.GPS_PROVIDER;
        } catch(Exception ex) {}
        try {
            networkEnabled = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            // Network is checked after GPS and overwrites it, so with both enabled the result is
            // "network"; an exception from either check leaves that provider counted as off.
            provider = networkEnabled == false ? provider : LocationManager.NETWORK_PROVIDER;

        } catch(Exception ex) {}

        // With neither provider on, a dialog offers the location settings screen, and "-1" is
        // returned.
        if(!gpsEnabled && !networkEnabled){
            AlertDialog.Builder dialog = new AlertDialog.Builder(context);
            dialog.setTitle(context.getString(R.string.search_heap_check_gps_title));
            dialog.setMessage(context.getString(R.string.search_heap_check_gps_desc));
            dialog.setPositiveButton(context.getString(R.string.search_heap_check_gps_settings), new android.content.DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                    Intent myIntent = new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS );
                    context.startActivity(myIntent);
                }
            });
            dialog.setNegativeButton(context.getString(R.string.search_heap_check_gps_cancel), new android.content.DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                }
            });
            dialog.show();
        }
        return provider;
    }

    /**
     * onStart fires before each search begins, and onSearchComplete fires on the main thread after
     * every users.get batch, with the accumulated list.
     */
    public interface OnSearchListener {
        void onStart();
        void onSearchComplete(List<Map<String, Object>> userList);
        void onSearchFailure();
    }
}
