/*
 * Lists the user's VK conversations from the shared Dialogs object held by the host activity, and
 * lets the user search messages. An observer registered on Dialogs swaps in each new list, and
 * scrolling near the end asks Dialogs for more. Typed queries go through TimerSearchBreaker to a
 * messages.search call whose results replace the adapter contents. While a search is shown,
 * Dialogs updates are ignored until an empty query restores the full list.
 */
package com.talbera.ktoreadom.view.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.talbera.ktoreadom.R;
import com.talbera.ktoreadom.core.loging.L;
import com.talbera.ktoreadom.core.vkdialogs.Dialogs;
import com.talbera.ktoreadom.core.vkdialogs.DialogsObserver;
import com.talbera.ktoreadom.utils.JsonUtils;
import com.talbera.ktoreadom.utils.TimerSearchBreaker;
import com.talbera.ktoreadom.view.activity.base.BaseActivity;
import com.talbera.ktoreadom.view.adapter.TalksAdapter;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class MessageFragment extends BaseFragment {

    private Toolbar toolbar;
    private Dialogs dialogs;

    private TalksAdapter talksAdapter;

    private View child;

    /**
     * True once a search result is on screen; the observer checks it so background updates don't
     * overwrite the results.
     */
    private Boolean isSearchMode = false;

    @BindView(R.id.talksLV) RecyclerView talksLV;

    private TimerSearchBreaker tsb;

    public static MessageFragment newInstance() {
        MessageFragment fragment = new MessageFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.content_chats, container, false);
        ButterKnife.bind(this, rootView);
        // The toolbar belongs to the activity's layout, not this fragment's, so it is looked up
        // there.
        toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);

        tsb = new TimerSearchBreaker(getActivity(), new TimerSearchBreaker.ISearchTask() {
            @Override
            public void searchUpdate(String query) {
                // Null queries and one-character queries start no search; two or more characters
                // do.
                if(query != null){
                    if(query.length() != 1 )
                        findUsersIfTyping(query);
                }
            }
        });

        setupTalksLV();

        initProgressBar();


        dialogs = ((BaseActivity)getActivity()).getDialogs();

        // If Dialogs already holds a list from an earlier view, it is shown at once instead of
        // waiting for the observer.
        if(dialogs.getListDialogs() != null && !dialogs.getListDialogs().isEmpty()){
            contentLoaded();

            talksAdapter = new TalksAdapter(getActivity(), dialogs.getListDialogs());
            talksLV.setAdapter(talksAdapter);
        }

        talksLV.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Scrolling down hides the toolbar; scrolling up, or a zero step, shows it.
                if (dy > 0) {
                    if(toolbar.getVisibility() != View.GONE) {
                        toolbar.setVisibility(View.GONE);
                    }
                }else{
                    if(toolbar.getVisibility() != View.VISIBLE) {
                        toolbar.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }
        });

        dialogs.registerObserver(dialogsObserver);

        return rootView;
    }

    private DialogsObserver dialogsObserver = new DialogsObserver() {
        @Override
        public void objectModified(List<Map<String, Object>> list) {

            // Returns before contentLoaded, so a shown search result keeps the screen.
            if(isSearchMode)
                return;
            contentLoaded();

            // The first list creates the adapter; later lists are handed to that same adapter.
            if(talksAdapter == null){
                talksAdapter = new TalksAdapter(getActivity(), list);
                talksLV.setAdapter(talksAdapter);
            }else talksAdapter.setDialogs(list);

        }
    };

    private void setupTalksLV(){
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        talksLV.setLayoutManager(mLayoutManager);

        // A second listener, separate from the toolbar one, drives paging.
        talksLV.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (dy > 0) {

                    int visibleItemCount = mLayoutManager.getChildCount();
                    int totalItemCount = mLayoutManager.getItemCount();
                    int firstVisibleItem = mLayoutManager.findFirstVisibleItemPosition();

                    // Loads more when about five rows or fewer remain: first visible 10, 8
                    // visible, 30 total gives 10+1+8+5 = 24, no load; at first visible 17 it is 31
                    // > 30 and Dialogs is asked for more.
                    if ((firstVisibleItem + 1 + visibleItemCount) + 5 > totalItemCount) {

                        // No paging until an adapter exists, so nothing is requested before the
                        // first list arrives.
                        if (talksAdapter != null)
                            dialogs.addDialogs();
                    }
                }
            }
        });
    }

    /**
     * Refreshes the toolbar reference from the activity's layout.
     */
    public void onCreateActivity() {
        toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Dialogs outlives the fragment's view, so the observer registered in onCreateView goes with
     * the view.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        dialogs.removeObserver(dialogsObserver);
    }

    /**
     * An empty text ends search mode and restores the full list, which needs talksAdapter to be
     * set; any other text goes to the timer, which calls back into findUsersIfTyping.
     */
    public void filterByWord(String text){
        if(text.isEmpty()) {
            talksAdapter.returnAllDialogs();
            isSearchMode = false;
        }else{
            tsb.run(text);
        }
    }

    private void findUsersIfTyping(final String myKey) {

        // Asks for at most 100 matching messages.
        VKRequest request = new VKRequest("messages.search", VKParameters.from("q", myKey, "count", "100"));
        request.setRequestListener(new VKRequest.VKRequestListener() {

            @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);
                try {
                    Map<String, Object> jsonObj = JsonUtils.jsonToMap(response.json.getJSONObject("response"));

                    List<Map<String, Object>> list = (List<Map<String, Object>>) jsonObj.get("items");

                    // The flag passed here is the state before this result; it turns true only
                    // after the adapter has the list.
                    talksAdapter.setSearchedDialogs(list, isSearchMode);
                    isSearchMode = true;

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VKError error) {
                // Errors are only logged; the list keeps its current contents.
                L.d("error.apiError errorCode = " + error.errorCode + " errorMessage = " + error.errorMessage+ " errorReason = " + error.errorReason);
            }
        });
        request.start();
    }
}
