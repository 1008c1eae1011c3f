/*
 * Lists the friends of a VK user whose id arrives in the launching intent under USER_ID. onCreate
 * binds views, sets up the toolbar and progress display, then getFriends calls the VK friends.get
 * method and feeds the returned items into FriendsAdapter. Tapping a row opens
 * BaseUserExtraNearActivity with the tapped position and the ids of every listed user, so that
 * screen can move between them. The progress display stays on from contentProgress until a
 * callback calls contentLoaded.
 */
package com.talbera.ktoreadom.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.talbera.ktoreadom.R;
import com.talbera.ktoreadom.core.loging.L;
import com.talbera.ktoreadom.utils.JsonUtils;
import com.talbera.ktoreadom.view.activity.base.BaseActivity;
import com.talbera.ktoreadom.view.adapter.FriendsAdapter;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FriendsActivity extends BaseActivity {
    /**
     * Intent extra key; callers put the id of the user whose friends are listed under it.
     */
    public static final String USER_ID = "USER_ID";

    @BindView(R.id.usersLV)
    ListView usersLV;
    @BindView(R.id.toolbar)
    Toolbar toolbar;

    private FriendsAdapter adapter;

    private String userId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_friends);
        ButterKnife.bind(this);

        setSupportActionBar(toolbar);

        enableHomeUpBack();

        initProgressBar();

        // emptyLL is shown while the list has no rows, including before the adapter is set.
        usersLV.setEmptyView(findViewById(R.id.emptyLL));

        usersLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), BaseUserExtraNearActivity.class);
                // Position indexes into the USERS array, because ids are collected in
                // adapter.getUsers() order; tapping the third row sends 2 and the id at index 2.
                intent.putExtra("userSelectPosition", position);

                /**
                 * Build ids for near activity - for next back
                 */
                List<String> ids = new ArrayList<>();
                for (Map map : adapter.getUsers()) {
                    // Each user map must have an "id" entry, or toString throws a
                    // NullPointerException.
                    ids.add(map.get("id").toString());
                }

                intent.putExtra("USERS", ids.toArray(new String[ids.size()]));

                startActivity(intent);
            }
        });

        // Null if the extra is missing; it is passed to VK as it is.
        userId = getActivity().getIntent().getStringExtra(USER_ID);

        getFriends();
    }

    /**
     * Get all friends - vk api
     */
    private void getFriends() {
        contentProgress();

        // Requests each friend's small photo, online status, birth date and city along with the
        // basic fields.
        new VKRequest("friends.get", VKParameters.from("user_id", userId, "fields", "photo_50,online,bdate,city"))
                .executeWithListener(new VKRequest.VKRequestListener() {
                    @Override
                    public void onComplete(VKResponse response) {
                        L.d("response.json = " + response.json);
                        try {
                            JSONObject resultsObj = response.json.getJSONObject("response");
                            Map<String, Object> map = JsonUtils.jsonToMap(resultsObj);

                            // Unchecked cast: JsonUtils.jsonToMap is expected to turn the "items"
                            // array into a list of maps.
                            List<Map<String, Object>> items = (List<Map<String, Object>>) map.get("items");

                            /**
                             * Init or set users
                             */
                            if (adapter == null) {
                                // The adapter is created on the first load only; later loads
                                // replace its data through setUsers.
                                adapter = new FriendsAdapter(getActivity(), items);
                                usersLV.setAdapter(adapter);
                            } else {
                                adapter.setUsers(items);
                            }

                            contentLoaded();
                        } catch (JSONException e) {
                            // A parse error only prints the trace, so contentLoaded is not called
                            // and the progress state stays as it is.
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(VKError error) {
                        L.d("onError = " + error);
                        // Ends the loading state without changing the list.
                        contentLoaded();
                    }

                    @Override
                    public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
                        L.d("attemptFailed");
                        // A failed attempt also ends the loading state, leaving any earlier list
                        // in place.
                        contentLoaded();
                    }
                });
    }

}
