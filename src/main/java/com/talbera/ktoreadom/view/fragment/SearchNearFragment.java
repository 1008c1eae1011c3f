/*
 * Shows nearby users in a grid under a horizontal carousel header, and hides or shows the activity
 * toolbar as the grid scrolls. The user list comes from the SearchNearHeap singleton. Once the
 * user is logged into VK, onResume gets it with a listener that fills the grid, and the grid's
 * scroll listener asks it for more near the end. The header loads the user's own VK profile, saved
 * to AppPreferences, then the server carousel with the own photo first. Header and adapter are
 * fields and outlive a recreated view.
 */
package com.talbera.ktoreadom.view.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.talbera.ktoreadom.MyApi;
import com.talbera.ktoreadom.R;
import com.talbera.ktoreadom.core.heap.SearchNearHeap;
import com.talbera.ktoreadom.core.loging.L;
import com.talbera.ktoreadom.core.preferences.AppPreferences;
import com.talbera.ktoreadom.utils.DateHandler;
import com.github.ksoichiro.android.observablescrollview.ObservableGridView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.talbera.ktoreadom.view.activity.BaseUserNearActivity;
import com.talbera.ktoreadom.view.activity.SettingsNearActivity;
import com.talbera.ktoreadom.view.adapter.UsersNearAdapter;
import com.talbera.ktoreadom.view.adapter.VIPUsersAdapter;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.pubnative.mediation.request.model.PubnativeAdModel;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchNearFragment extends BaseFragment{

    @BindView(R.id.usersGV) ObservableGridView usersGV;

    /**
     * Set on the first logged-in onResume and kept afterwards; the scroll listener uses it to
     * page.
     */
    private SearchNearHeap searchNearHeap;

    private PubnativeAdModel lastAd;
    /**
     * Kept across view recreation so the carousel does not have to be fetched again.
     */
    private View childHeader;

    private Toolbar toolbar;
    private UsersNearAdapter usersNearAdapter;

    public static SearchNearFragment newInstance() {
        SearchNearFragment fragment = new SearchNearFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.content_near_main, container, false);
        ButterKnife.bind(this, rootView);

        toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);

        setupUsersGV();

        initProgressBar();

        L.d("onCreateView");
        // A header kept from an earlier view is attached to the new grid without reloading;
        // otherwise a fresh header is inflated and the carousel is fetched.
        if(childHeader != null && usersGV.getHeaderViewCount() == 0){
            L.d("onCreateView 1");
            usersGV.addHeaderView(childHeader);
        }else{
            L.d("onCreateView 2");
            childHeader = getActivity().getLayoutInflater().inflate(R.layout.layout_carousel_header, null);
            usersGV.addHeaderView(childHeader);
            loadVIPUsers();
        }

        // Users the singleton already holds are shown at once; any exception here is ignored, and
        // the grid waits for onResume.
        try{
            if(SearchNearHeap.getInstance().getUserList() != null && !SearchNearHeap.getInstance().getUserList().isEmpty()) {
                 fillList(SearchNearHeap.getInstance().getUserList());
            }
        }catch (Exception e){
        }

        return rootView;
    }

    /**
     * Uses the stored own id; the carousel request starts only from the VK reply, so a VK error
     * leaves the carousel unfilled.
     */
    public void loadVIPUsers(){
        VKRequest request = new VKRequest("users.get", VKParameters.from(
                "user_ids", AppPreferences.getMyId(getActivity()),
                "fields", "photo_100,city,country,sex,bdate"));
        request.setRequestListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);
                try {

                    // users.get returns an array, and the single requested user is its first
                    // element.
                    JSONObject jsonObject = response.json.getJSONArray("response").getJSONObject(0);
                    AppPreferences.setMyFirstName(getActivity(), jsonObject.getString("first_name"));
                    AppPreferences.setMySex(getActivity(), jsonObject.getString("sex"));
                    // bdate is optional; the age is saved as a string of whole years between that
                    // date and now. A hidden birth year ("D.M") gives no date and no age.
                    if(jsonObject.has("bdate") && DateHandler.convertStringToDateVK(jsonObject.getString("bdate")) != null)
                        AppPreferences.setMyAge(getActivity(), DateHandler.getDiffYears(DateHandler.convertStringToDateVK(jsonObject.getString("bdate")), new Date()) + "");

                    AppPreferences.setMyPhoto(getActivity(), jsonObject.getString("photo_100"));

                    // Country and city are optional fields; only their ids are saved.
                    if(jsonObject.has("country"))
                        AppPreferences.setMyCountry(getActivity(), jsonObject.getJSONObject("country").getString("id"));

                    if(jsonObject.has("city"))
                        AppPreferences.setMyCity(getActivity(), jsonObject.getJSONObject("city").getString("id"));


                } catch (JSONException e) {
                    // A parse error skips the remaining saves but still lets the carousel load
                    // below.
                    e.printStackTrace();
                }

                // Runs after the profile step whatever its outcome.
                MyApi.getUsersCarousel(getActivity(), new MyApi.OnResponseListener() {
                    @Override
                    public void onSuccess(Object object) {

                        try {
                            // Reads the same VK reply again to get the own photo for the first
                            // carousel slot.
                            JSONObject jsonObject = response.json.getJSONArray("response").getJSONObject(0);
                            Map<String, Object> myUser = new HashMap<>();
                            myUser.put("photo", jsonObject.getString("photo_100"));

                            List<Map<String, Object>> users = (List<Map<String, Object>>) object;
                            // The own entry always sits at index 0, so a server list of n users
                            // becomes n+1 items.
                            users.add(0, myUser);

                            LinearLayoutManager horizontalLayoutManager = new  LinearLayoutManager(getActivity(),
                                    LinearLayoutManager.HORIZONTAL,
                                    false);

                            // Views are looked up in childHeader, which may be a header kept from
                            // an earlier view.
                            RecyclerView carouselRV  = (RecyclerView)childHeader.findViewById(R.id.carouselRV);
                            TextView emptyTV = (TextView)childHeader.findViewById(R.id.emptyTV);
                            // Size 1 means only the own entry, so the server sent nobody and the
                            // empty text shows; two server users give size 3 and hide it.
                            if(users.size() <= 1){
                                emptyTV.setVisibility(View.VISIBLE);
                            }else
                                emptyTV.setVisibility(View.GONE);


                            carouselRV.setLayoutManager(horizontalLayoutManager);
                            carouselRV.setAdapter(new VIPUsersAdapter(getActivity(), users));

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure() {

                    }
                });
            }
            @Override
            public void onError(VKError error) {
                L.d("error.apiError errorCode = " + error.errorCode + " errorMessage = " + error.errorMessage+ " errorReason = " + error.errorReason);
            }
        });
        request.start();
    }

    private void setupUsersGV(){

        // The empty layout's button opens the search settings screen.
        usersGV.setEmptyView(rootView.findViewById(R.id.emptyLL));

        ((Button)rootView.findViewById(R.id.emptySearchBTN)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SettingsNearActivity.class);
                getActivity().startActivity(intent);
            }
        });

        usersGV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                L.d("user pos = " + position);

                int pos;

                // With the header present, positions shift by two, so grid position 2 opens user
                // index 0; without a header the position is used as the index.
                if(usersGV.getHeaderViewCount() != 0)
                    pos = position - 2;
                else
                    pos = position;

                Intent intent = new Intent(getActivity(), BaseUserNearActivity.class);
                // The next screen receives an index into the user list, not the item itself.
                intent.putExtra("userSelectPosition", pos);
                startActivity(intent);
            }
        });

        usersGV.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Pages when about fifteen cells or fewer remain: first 50, 12 visible, 80 total
                // gives 78, no load; first 53 gives 81 > 80 and the heap downloads more. Nothing
                // is requested before the adapter exists.
                if ((firstVisibleItem + 1 + visibleItemCount) + 15 > totalItemCount) {
                    if (usersNearAdapter != null) {
                        searchNearHeap.downloadAddUsers();
                    }
                }

            }
        });

        usersGV.setScrollViewCallbacks(new ObservableScrollViewCallbacks() {
            @Override
            public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
            }

            @Override
            public void onDownMotionEvent() {
            }

            @Override
            public void onUpOrCancelMotionEvent(ScrollState scrollState) {
                // Only a finished up or down gesture changes the toolbar; any other state leaves
                // it as it is.
                if (scrollState == ScrollState.UP) {

                    if (toolbar.getVisibility() != View.GONE) {
                        toolbar.setVisibility(View.GONE);
                    }
                } else if (scrollState == ScrollState.DOWN) {
                    if(toolbar.getVisibility() != View.VISIBLE){
                        toolbar.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Nothing loads without a VK session.
        if(VKSdk.isLoggedIn()) {

            // On later resumes the heap is reused and reloads only when its list is empty; no new
            // listener is given.
            if (searchNearHeap != null){
                if (searchNearHeap.getUserList().isEmpty()) {
                    searchNearHeap.downloadNewUsers();
                }
                return;
            }

            // onStart shows the progress view, a finished search fills the grid, and failures are
            // ignored.
            searchNearHeap = SearchNearHeap.getInstance(getActivity(), new SearchNearHeap.OnSearchListener() {
                @Override
                public void onStart() {
                    contentProgress();
                }

                @Override
                public void onSearchComplete(List<Map<String, Object>> list) {
                    L.d("onSearchComplete");
                    fillList(list);

                }
                @Override
                public void onSearchFailure() {
                }
            });
        }
    }

    /**
     * Called both with the cached list in onCreateView and with the heap's search result.
     */
    private void fillList(List<Map<String, Object>> list){

        // The first list creates the adapter; later lists replace its users.
        if(usersNearAdapter == null) {

            usersNearAdapter = new UsersNearAdapter(getActivity(), list);
            usersGV.setAdapter(usersNearAdapter);
            contentLoaded();
        }else{
            usersNearAdapter.setUsers(list);
            // After the view is recreated, the new grid has no adapter while the adapter field
            // survives, so it is attached again.
            if(usersGV.getAdapter() == null)
                usersGV.setAdapter(usersNearAdapter);

            contentLoaded();
        }
    }

    /**
     * onPause, onStop and onDestroy only log.
     */
    @Override
    public void onPause() {
        super.onPause();
        L.d("onPause");
    }

    @Override
    public void onStop() {
        super.onStop();
        L.d("onStop");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        L.d("onDestroy");
    }
}
