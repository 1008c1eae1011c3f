/*
 * Pager screen over nearby users. It lays out activity_user, subscribes to the SearchNearHeap
 * singleton and seeds userList with a copy of the users the heap already holds. When a search
 * completes, the list is replaced by a fresh copy and the inherited pagerAdapter is told to
 * redraw.
 */
package com.talbera.ktoreadom.view.activity;

import android.os.Bundle;

import com.talbera.ktoreadom.R;
import com.talbera.ktoreadom.core.heap.SearchNearHeap;
import com.talbera.ktoreadom.core.loging.L;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BaseUserNearActivity extends com.talbera.ktoreadom.view.activity.base.BaseUserNearActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_user);

        searchNearHeap = SearchNearHeap.getInstance(this, new SearchNearHeap.OnSearchListener() {
            @Override
            public void onStart() {}

            @Override
            public void onSearchComplete(List<Map<String, Object>> users) {
                L.d("pagerAdapter.notifyDataSetChanged()");

                // A new list is built so that later changes to the heap's list do not alter the
                // pages before the next notify.
                List<Map<String,Object>> userList = new ArrayList<>();
                userList.addAll(users);
                BaseUserNearActivity.this.userList = userList;

                pagerAdapter.notifyDataSetChanged();
            }

            @Override
            public void onSearchFailure() {}
        });
        List<Map<String,Object>> userList = new ArrayList<>();
        userList.addAll(searchNearHeap.getUserList());
        this.userList = userList;
    }



}
