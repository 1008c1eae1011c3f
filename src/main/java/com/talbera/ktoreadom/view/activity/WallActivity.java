/*
 * Shows a user's wall as an endless list of posts, taking the user id and name from the launching
 * Intent and using the name as the title. loadPosts sends a VK wall.get request for one page. Its
 * listener turns the response into a map that either creates the PostsAdapter or is appended to
 * it. The scroll listener calls loadPosts again near the end of the list. The processing flag lets
 * only one request run at a time, and it stops paging after an empty page or a failure. onDestroy
 * detaches and cancels the last request.
 */
package com.talbera.ktoreadom.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.AbsListView;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import com.talbera.ktoreadom.R;
import com.talbera.ktoreadom.core.loging.L;
import com.talbera.ktoreadom.utils.JsonUtils;
import com.talbera.ktoreadom.view.activity.base.BaseActivity;
import com.talbera.ktoreadom.view.adapter.PostsAdapter;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WallActivity extends BaseActivity {
    public static final String USER_ID = "USER_ID";
    private String userId;
    public static final String USER_NAME = "USER_NAME";
    private String userName;
    private ListView postsLV;

    private PostsAdapter postsAdapter;

    /**
     * Index of the first post of the next page; it grows by count after every response, so the
     * pages ask for offsets 0, 20, 40 and so on.
     */
    private int offset = 0;
    private int count = 20;
    /**
     * True while a request is pending, so every loadPosts call in that time returns at once. It
     * stays true for good after an empty page, a JSONException or any error other than the retried
     * code 6.
     */
    private boolean processing = false;

    /**
     * Kept in a field so the delayed retry can repeat it and onDestroy can cancel it; each
     * loadPosts call replaces it.
     */
    private VKRequest request;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_posts);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        enableHomeUpBack();

        postsLV = (ListView) findViewById(R.id.postsLV);
        Intent intent = getIntent();
        userId = intent.getStringExtra(USER_ID);
        userName = intent.getStringExtra(USER_NAME);

        setTitle(userName);

        // The first page is requested right away, before any scrolling.
        loadPosts();

        postsLV.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {
                // The arguments are first visible position, visible count and total count, so a
                // page loads when about 15 rows or fewer remain below the view. Example: with 40
                // rows, first visible 20 and 5 visible, 20+1+5+15 = 41 > 40 triggers a load, while
                // first visible 18 gives 39 and does not. If this fires before the adapter is set,
                // the total is 0 and the test holds, but loadPosts returns because the first
                // request is still pending.
                if ((i + 1 + i1 + 15) > i2 && postsLV != null) {
                    loadPosts();
                }
            }
        });

    }

    private void loadPosts() {
        L.d("processing = " + processing);
        if (processing) {
            return;
        }
        // Set before the request starts, so scroll callbacks that arrive while it is pending do
        // not start a second one.
        processing = true;

        // offset and count select the page that follows the ones already shown.
        request = new VKRequest("wall.get", VKParameters.from("owner_id", userId, "extended", 1,
                "offset", offset, "count", count));
        request.setRequestListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);
                L.d("response.json = " + response.json);
                // Advanced as soon as a response arrives, so the next call asks for the following
                // page.
                offset = offset + count;

                try {
                    JSONObject obj = response.json.getJSONObject("response");
                    Map<String, Object> jsonMap = JsonUtils.jsonToMap(obj);

                    // The first page creates the adapter and attaches it to the list; later pages
                    // go to addPosts on the same adapter.
                    if (postsAdapter == null) {
                        postsAdapter = new PostsAdapter(getActivity(), jsonMap, true);
                        postsLV.setAdapter(postsAdapter);
                    } else {
                        postsAdapter.addPosts(jsonMap);
                    }

                    // The page's items list decides whether paging goes on: when it is empty,
                    // processing is left true and no further requests are made.
                    List<HashMap<String, Object>> items = (List<HashMap<String, Object>>) jsonMap.get("items");
                    if (items.isEmpty()) {
                        //Если список постов пуст - выходим
                        processing = true;
                    } else {
                        processing = false;
                    }
                } catch (JSONException e) {
                    // A parse failure leaves processing true, so this screen requests no more
                    // pages.
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VKError error) {
                // Blocks new loads; after this only the delayed retry below can complete and clear
                // the flag again.
                processing = true;
                try {
                    if (null != error.apiError) {
                        // Only API error code 6 is retried, after 1000 ms; any other error ends
                        // paging for this screen.
                        if (error.apiError.errorCode == 6) {
                            //Слишком много запросов - повторяем запрос через секунду
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    // Repeats the same request object, so its listener handles the
                                    // retry's result; a closed screen asks no more.
                                    if (!isDestroyed()) request.repeat();
                                }
                            }, 1000);
                        }
                    }
                } catch (Exception e) {
                }
                L.d("error.apiError errorCode = " + error.errorCode + " errorMessage = " + error.errorMessage + " errorReason = " + error.errorReason);

            }
        });
        request.start();
    }

    @Override
    protected void onDestroy() {
        // A page still loading, or its answer already on its way, no longer reaches the screen
        if (request != null) {
            request.setRequestListener(null);
            request.cancel();
        }
        super.onDestroy();
    }
}
