/*
 * Lists the users who liked or reposted a photo or post. The owner and item ids come from the
 * hosting activity's intent, and the list kind comes from the fragment arguments. The kind picks
 * the likes.getList parameters. The returned ids are joined and passed to users.get, whose result
 * becomes usersAll and a new UsersNearAdapter. Failures of either request end in contentFailed.
 * filterByName narrows the shown list by a case-insensitive match on the first and last names and
 * leaves usersAll unchanged.
 */
package com.talbera.ktoreadom.view.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talbera.ktoreadom.core.loging.L;
import com.talbera.ktoreadom.utils.JsonUtils;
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

public class AllLikesFragment extends BaseUsersFragment {
    /**
     * Intent extra keys read by onCreateView; TYPE is the argument key used by newInstance.
     */
    public static final String OWNER_ID = "OWNER_ID";
    public static final String ITEM_ID = "ITEM_ID";
    /**
     * The type codes are boxed Integers compared with == in getLikes. This holds because autoboxed
     * values from -128 to 127 share cached instances, so new codes must stay in that range.
     */
    public static final Integer TYPE_PHOTO = 0;
    public static final Integer TYPE_POST_LIKES = 1;
    public static final Integer TYPE_POST_FRIENDS = 2;// лайк от друзей
    public static final Integer TYPE_POST_REPOSTS = 3;
    public static final String TYPE = "TYPE";

    private String ownerId;
    private String itemId;
    /**
     * Photo likes are the default when the fragment has no arguments.
     */
    private Integer type = TYPE_PHOTO;

    /**
     * Only the type goes into the arguments. The owner and item ids are read later from the
     * activity's intent.
     */
    public static AllLikesFragment newInstance(Integer type) {
        AllLikesFragment allLikesFragment = new AllLikesFragment();
        Bundle args = new Bundle();
        args.putInt(TYPE, type);
        allLikesFragment.setArguments(args);

        return allLikesFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        emptyTV.setText("Список пуст.");
        // Missing extras give null, which is then sent as the parameter value.
        ownerId = getActivity().getIntent().getStringExtra(OWNER_ID);
        itemId = getActivity().getIntent().getStringExtra(ITEM_ID);

        if (getArguments() != null) {
            type = getArguments().getInt(TYPE, TYPE_PHOTO);
        }

        initProgressBar();
        // Loading starts when the view is created, so a newly created view sends both requests
        // again.
        getLikes();

        return rootView;
    }

    private void getLikes() {
        L.d("getLikes type = " + type + " ownerId = " + ownerId + " itemId = " + itemId);

        VKRequest vkRequest = null;
        // Each type maps to a likes.getList call for up to 1000 entries: photo likes, post likes,
        // post likes from friends only, or post copies, which are reposts.
        if (type == TYPE_PHOTO) {
            vkRequest = new VKRequest("likes.getList", VKParameters.from("owner_id", ownerId, "item_id", itemId, "count", 1000, "type", "photo"));
        } else if (type == TYPE_POST_LIKES) {
            vkRequest = new VKRequest("likes.getList", VKParameters.from("owner_id", ownerId, "item_id", itemId, "count", 1000, "type", "post"));
        } else if (type == TYPE_POST_FRIENDS) {
            vkRequest = new VKRequest("likes.getList", VKParameters.from("owner_id", ownerId, "item_id", itemId, "count", 1000,
                    "type", "post", "friends_only", 1));
        } else if (type == TYPE_POST_REPOSTS) {
            vkRequest = new VKRequest("likes.getList", VKParameters.from("owner_id", ownerId, "item_id", itemId, "count", 1000,
                    "type", "post", "filter", "copies"));
        }
        vkRequest.setRequestListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);
                try {
                    JSONObject jResponse = response.json.getJSONObject("response");
                    Map<String, Object> responseMap = JsonUtils.toMap(jResponse);
                    // items holds the ids of the users who liked the item.
                    List<Integer> likes_ids = (List<Integer>) responseMap.get("items");
                    String usersId = "";

                    // The ids are joined with a trailing comma, so [5, 9] becomes "5,9,".
                    for (Integer userId : likes_ids) {
                        usersId = usersId + userId + ",";
                    }
                    // Empty ids would make users.get answer with the current user
                    if (usersId.isEmpty()) {
                        // On a first load usersAll is still the initial empty list, so the list's
                        // empty view shows.
                        usersNearAdapter = new UsersNearAdapter(getActivity(), usersAll);
                        usersLV.setAdapter(usersNearAdapter);
                        contentLoaded();
                        return;
                    }

                    // The fields UsersNearAdapter shows: avatar, age, relation and the online dot
                    VKRequest vkRequest1 = new VKRequest("users.get", VKParameters.from(
                            "user_ids", usersId, "fields", "photo_100,sex,bdate,online,relation"));

                    vkRequest1.setRequestListener(new VKRequest.VKRequestListener() {
                        @Override
                        public void onComplete(VKResponse response) {
                            super.onComplete(response);

                            try {
                                JSONObject jResponse = response.json;
                                // Here the whole JSON is mapped, and its "response" key holds the
                                // user array.
                                Map<String, Object> responseMap = JsonUtils.toMap(jResponse);
                                // A fresh adapter replaces any previous one. After either error
                                // the loading ends with the error text instead.
                                usersAll = (List<Map<String, Object>>) responseMap.get("response");

                                usersNearAdapter = new UsersNearAdapter(getActivity(), usersAll);
                                usersLV.setAdapter(usersNearAdapter);
                                contentLoaded();
                            } catch (JSONException e) {
                                e.printStackTrace();
                                contentFailed();
                            }
                        }

                        @Override
                        public void onError(VKError error) {
                            L.d("error.apiError = " + error);
                            contentFailed();
                        }
                    });
                    vkRequest1.start();
                } catch (JSONException e) {
                    e.printStackTrace();
                    contentFailed();
                }
            }

            // Errors end the loading with the error text, and nothing is retried here, unlike in
            // updateList.
            @Override
            public void onError(VKError error) {
                L.d("error.apiError = " + error);
                contentFailed();
            }
        });
        vkRequest.start();
    }

    /**
     * Does nothing until a load has created the adapter. Empty text restores the full list.
     */
    public void filterByName(String text) {
        if (usersNearAdapter != null) {
            if (text.isEmpty()) {
                usersNearAdapter.setUsers(usersAll);
                return;
            }

            List<Map<String, Object>> newUsersAll = new ArrayList<>();

            for (Map<String, Object> userMap : usersAll) {
                // The first and last names are joined with no space, so "AnnaPetrova" matches
                // "apet", while "anna p" never matches.
                String fullName = "";
                if (userMap.get("first_name") != null) {
                    fullName = fullName + userMap.get("first_name").toString();
                }

                if (userMap.get("last_name") != null) {
                    fullName = fullName + userMap.get("last_name").toString();
                }

                if (fullName.toUpperCase().contains(text.toUpperCase())) {
                    newUsersAll.add(userMap);
                }
            }

            L.d("test newUsersAll size = " + newUsersAll.size());
            // Only the adapter gets the filtered list. usersAll stays whole, so each filter starts
            // again from every loaded user.
            usersNearAdapter.setUsers(newUsersAll);
        }
    }
}
