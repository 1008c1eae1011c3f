package com.talbera.ktoreadom.view.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.talbera.ktoreadom.R;
import com.talbera.ktoreadom.core.loging.L;
import com.talbera.ktoreadom.utils.ConverterUtil;
import com.talbera.ktoreadom.utils.JsonUtils;
import com.talbera.ktoreadom.view.activity.BaseUserExtraNearActivity;
import com.talbera.ktoreadom.view.adapter.UsersNearAdapter;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base for user lists. Subclasses fill userList or usersAll and show them through
 * usersNearAdapter. initProgressBar must run before contentLoaded, contentProgress or
 * contentFailed, because those use the fields it sets.
 */
public abstract class BaseUsersFragment extends Fragment {
    private RelativeLayout progressBarRL;
    private LinearLayout contentLL;

    protected List<Map<String, Object>> usersAll = new ArrayList<>();
    protected ArrayList<Integer> userList;
    protected View rootView;
    protected ListView usersLV;
    protected UsersNearAdapter usersNearAdapter;
    protected TextView emptyTV;
    private boolean canScroll = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_users, container, false);
        initProgressBar();

        usersLV = (ListView) rootView.findViewById(R.id.usersLV);
        usersLV.setEmptyView(rootView.findViewById(R.id.emptyLL));
        // A null divider and a zero height are both set, so rows sit with no separator.
        usersLV.setDivider(null);
        usersLV.setDividerHeight(0);

        // нажатие на пользователя
        usersLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), BaseUserExtraNearActivity.class);
                // The detail screen gets the ids of the adapter's current list, filtered or not,
                // so the clicked position points at the same user there.
                intent.putExtra("userSelectPosition", position);

                List<String> ids = new ArrayList<>();

                for (Map<String, Object> user : usersNearAdapter.getUsers()) {
                    // Each id goes through ConverterUtil.getIntFromStringDouble and is then turned
                    // back into a string for the String[] extra.
                    ids.add(ConverterUtil.getIntFromStringDouble(user.get("id").toString()) + "");
                }

                String[] strings = new String[ids.size()];
                strings = ids.toArray(strings);
                intent.putExtra("USERS", strings);
                startActivity(intent);
            }
        });

        emptyTV = (TextView) rootView.findViewById(R.id.emptyTV);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        L.d("onResume()");

        // Reattaching the adapter restores the list when the view was recreated but the adapter
        // field survived.
        if (usersNearAdapter != null) {
            usersLV.setAdapter(usersNearAdapter);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        canScroll = false;
    }

    protected void initProgressBar() {
        progressBarRL = (RelativeLayout) rootView.findViewById(R.id.progressBarRL);
        contentLL = (LinearLayout) rootView.findViewById(R.id.contentLL);
    }

    protected void contentLoaded() {
        progressBarRL.setVisibility(View.GONE);
        contentLL.setVisibility(View.VISIBLE);
    }

    protected void contentProgress() {
        progressBarRL.setVisibility(View.VISIBLE);
        contentLL.setVisibility(View.GONE);
    }

    /**
     * Ends the loading of a list that could not be had: the error text takes the empty view's
     * place.
     */
    protected void contentFailed() {
        emptyTV.setText("Не удалось загрузить список.");
        contentLoaded();
    }

    /**
     * userList must be set before this call. The progress view shows first, and with an empty
     * userList the method returns with it still showing and no request sent. Ids are joined with a
     * trailing comma, e.g. [3, 8] gives "3,8,".
     */
    protected void updateList() {
        contentProgress();
        String ids = "";

        for (Integer id : userList) {
            ids = ids + id + ",";
        }

        if (ids.isEmpty()) {
            return;
        }

        final VKRequest request = new VKRequest("users.get", VKParameters.from("user_ids", ids,
                "fields", "sex, bdate, city, country, photo_50, photo_100, photo_200_orig, photo_200, photo_400_orig, photo_max, photo_max_orig, domain, contacts, connections, education, universities, schools, status, last_seen, relation, relatives, counters, screen_name, personal, wall_comments, activities, interests, music, movies, tv, books, about, games, quotes, online, can_post, can_see_all_posts, can_see_audio, can_write_private_message, can_send_friend_request, nickname, followers_count, site, deactivated, verified, photo_id"));
        request.setRequestListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);
                L.d("response = " + response.responseString);

                List<Map<String, Object>> newUsersAll = new ArrayList<>();

                try {
                    JSONObject jResponse = response.json;
                    Map<String, Object> responseMap = JsonUtils.toMap(jResponse);
                    // The new list replaces usersAll. The first load creates the adapter, and
                    // later loads swap its list. On JSONException the old list remains and the
                    // loading ends with the error text.
                    newUsersAll = (List<Map<String, Object>>) responseMap.get("response");
                    usersAll = newUsersAll;

                    if (usersNearAdapter == null) {
                        usersNearAdapter = new UsersNearAdapter(getActivity(), usersAll);
                        usersLV.setAdapter(usersNearAdapter);
                    } else {
                        usersNearAdapter.setUsers(usersAll);
                    }
                    contentLoaded();
                } catch (JSONException e) {
                    e.printStackTrace();
                    contentFailed();
                }
            }

            @Override
            public void onError(VKError error) {
                // The retry runs on a Handler bound to the calling thread's Looper. Each repeated
                // failure with the same code comes back here, so retries go on every second with
                // no limit. Other errors, or a retry that cannot be set up, end the loading with
                // the error text.
                try {
                    if (error.apiError != null) {
                        // 6 - слишком много запросов в секунду
                        if (error.apiError.errorCode == 6) {
                            // повторяем запрос через секунду
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    request.repeat();
                                }
                            }, 1000);
                            return;
                        }
                    }
                    L.d("error.apiError errorCode = " + error.apiError);
                } catch (Exception e) {

                }
                contentFailed();
            }
        });
        request.start();
    }
}
