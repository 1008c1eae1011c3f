/*
 * Shows a horizontally paged list of user profiles, one UserFragment per entry of userList, and
 * opens it at the position passed in the launching intent. On the first onResume the activity
 * builds the ViewPager and its adapter. When idList is set, it also fetches those users through a
 * VK execute request on worker threads and posts the parsed "items" list back to the main thread,
 * which replaces userList and moves to the chosen page. The adapter keeps weak references to the
 * fragments it creates, so the page-change listener can shade neighbouring pages during a swipe
 * and drop references to pages more than one step away. Near the end of the main list the adapter
 * calls searchNearHeap.downloadAddUsers().
 */
package com.talbera.ktoreadom.view.activity.base;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.talbera.ktoreadom.Define;
import com.talbera.ktoreadom.R;
import com.talbera.ktoreadom.core.heap.SearchNearHeap;
import com.talbera.ktoreadom.core.loging.L;
import com.talbera.ktoreadom.utils.JsonUtils;
import com.talbera.ktoreadom.view.fragment.UserFragment;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseUserNearActivity extends BaseTransparentABActivity {
    
    /**
     * Intent extra key for the page shown first. The same field is updated on every page selection
     * and reapplied once remote data arrives.
     */
    public static final String USER_SELECT_POSITION = "userSelectPosition";
    
    /**
     * Shadow alpha for a page fully out of focus. onPageScrolled scales it by swipe progress, so
     * the page being left fades from 0 up to this value.
     */
    public static final int DARKENING_ALPHA = 100;
    
    /**
     * Adapter data, one map per user; getItem reads each user's id from its Define.VkUser.id
     * entry. After a remote fetch the whole list object is replaced, not appended to.
     */
    protected List<Map<String, Object>> userList = new ArrayList();
    protected SearchNearHeap searchNearHeap;
    protected UserFragmentPagerAdapter pagerAdapter;
    
    private ViewPager pager;
    private int userSelectPosition;
    
    /**
     * When non-null at the first onResume, these ids are fetched remotely and the result replaces
     * userList.
     */
    protected String[] idList;
    
    /**
     * While true, creating a page near the end of userList asks searchNearHeap for more users.
     */
    protected boolean isMainList = true;
    private Integer devide;
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_user);
        
        // Without an intent or the extra, the pager starts at position 0.
        Intent intent = getIntent();
        if (intent != null) {
            userSelectPosition = intent.getIntExtra(USER_SELECT_POSITION, 0);
        }
    }
    
    
    @Override
    protected void onResume() {
        super.onResume();
        
        // Bound to the main looper so the worker threads below can hand the finished list back to
        // the UI thread, where the pager and adapter may be touched.
        Handler handler = new Handler(getMainLooper());
        
        // pager is null only before the first initUI, so setup and the fetch run once per activity
        // instance even though onResume repeats.
        if (pager == null) {
            initUI();
            
            if (idList != null) {
                // The list is emptied first, so the pager shows no pages until the response is
                // applied.
                userList = new ArrayList<>();
                
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Joins the ids with a trailing comma, e.g. {"7","9"} becomes "7,9,".
                        String ids = "";
                        for (String id : idList) {
                            L.d("id = " + id);
                            ids += id + ",";
                        }

                        VKRequest request = new VKRequest("execute.longUserGetAllFields",
                                VKParameters.from("user_ids1", ids));

                        request.setRequestListener(new VKRequest.VKRequestListener() {
                            @Override
                            public void onComplete(VKResponse response) {
                                super.onComplete(response);

                                // Parsing runs on a separate thread; only the final assignment is
                                // posted to the handler.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        L.d("VKResponse response = " + response.responseString);

                                        try {
                                            JSONObject json = response.json.getJSONObject("response");
                                            Map<String, Object> map = JsonUtils.jsonToMap(json);

                                            // Assumes jsonToMap turned the "items" array into a
                                            // list of maps; the cast is unchecked, so another
                                            // shape fails only when a page is built.
                                            List<Map<String, Object>> items = (List<Map<String, Object>>) map.get("items");

                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Runs on the main thread. notifyDataSetChanged
                                                    // comes before setCurrentItem so the pager already
                                                    // knows the new count when it moves to the saved
                                                    // page.
                                                    userList = items;

                                                    pagerAdapter.notifyDataSetChanged();

                                                    L.d("userList.size() = " + userList.size() + " idList.length = " + idList.length);

                                                    pager.setCurrentItem(userSelectPosition);
                                                }
                                            });

                                        } catch (JSONException e) {
                                            // A parse failure is only logged, and the pager stays
                                            // empty.
                                            e.printStackTrace();
                                        }
                                    }
                                }).start();

                            }

                            @Override
                            public void onError(VKError error) {
                                // Request errors are only logged; userList stays empty.
                                L.d("error.apiError errorCode = " + error.errorCode +
                                        " errorMessage = " + error.errorMessage +
                                        " errorReason = " + error.errorReason);
                            }
                        });
                        request.start();
                    }
                }).start();
            }
        }
        
    }
    
    private void initUI() {
        pager = (ViewPager) findViewById(R.id.pager);

        // 32dp converted to pixels for this screen. The negative page margin pulls neighbouring
        // pages together so they overlap by that amount.
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32, getResources().getDisplayMetrics());
        pager.setPageMargin(-margin);

        pagerAdapter = new UserFragmentPagerAdapter(getSupportFragmentManager());

        pager.setAdapter(pagerAdapter);
        
        // When the list is still empty this has no page to go to, which is why the remote path
        // calls it again after the data arrives.
        pager.setCurrentItem(userSelectPosition);
        
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                userSelectPosition = position;
                
                // Keeps only the references for position-1, position and position+1, the pages
                // onPageScrolled shades.
                pagerAdapter.clearReferences(position);
            }
            
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                L.d("pagerAdapter.getFragment(position) = " + pagerAdapter.getFragment(position));
                if (pagerAdapter.getFragment(position) != null) {
                    ((UserFragment) pagerAdapter.getFragment(position)).setShadowAlpha(
                            Math.round(DARKENING_ALPHA * positionOffset));
                }
                
                L.d("pagerAdapter.getFragment(position+1) = " + pagerAdapter.getFragment(position + 1));
                if (pagerAdapter.getFragment(position + 1) != null) {
                    ((UserFragment) pagerAdapter.getFragment(position + 1)).setShadowAlpha(
                            Math.round(DARKENING_ALPHA - (DARKENING_ALPHA * positionOffset)));
                }
    
                L.d("pagerAdapter.getFragment(position-1) = " + pagerAdapter.getFragment(position - 1));
                if (pagerAdapter.getFragment(position - 1) != null) {
                    ((UserFragment) pagerAdapter.getFragment(position - 1)).setShadowAlpha(
                            Math.round(DARKENING_ALPHA - (DARKENING_ALPHA * positionOffset)));
                }
                
            }
            
            @Override
            public void onPageScrollStateChanged(int state) {
                L.d("onPageScrollStateChanged state = " + state);
            }
        });
        
    }
    
    /**
     * Creates a UserFragment per position on demand and records a weak reference to it, so the
     * activity can reach live pages without keeping them alive.
     */
    public class UserFragmentPagerAdapter extends FragmentPagerAdapter {
        /**
         * Keyed by page position. A key can map to a reference whose fragment has already been
         * collected.
         */
        protected Hashtable<Integer, WeakReference<Fragment>> fragmentReferences = new Hashtable<>();
    
        public UserFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
            
        }
        
        @Override
        public Fragment getItem(int position) {
            // With 20 users, positions 16 to 19 satisfy position > 15. Every such getItem call on
            // the main list asks for more users again.
            if (position > userList.size() - 5) {
                if (isMainList) {
                    L.d("searchNearHeap.downloadAddUsers()");
                    searchNearHeap.downloadAddUsers();
                }
            }

            // Each new fragment reports back through onLoadFragment and is set to full shade until
            // a scroll updates it.
            UserFragment userFragment = UserFragment.newInstance(
                    userList.get(position).get(Define.VkUser.id).toString(),
                    userList.get(position),
                    new UserFragment.OnFragmentListener() {
                        @Override
                        public void onLoadFragment(Fragment f) {
                            ((UserFragment) f).setShadowAlpha(DARKENING_ALPHA);
                        }
            });
            
            // Overwrites any earlier reference stored for the same position.
            fragmentReferences.put(position, new WeakReference<Fragment>(userFragment));
            L.d("fragmentReferences = " + fragmentReferences);
            
            return userFragment;
        }
        
        public Fragment getFragment(int position) {
            
            // Returns null both for a position never built or already cleared and for a fragment
            // that has been collected.
            WeakReference<Fragment> weakRef = fragmentReferences.get(position);
            
            return weakRef == null ? null : weakRef.get();
        }
        
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the fragment in its own transaction instead of calling super.
            // FragmentPagerAdapter then finds no fragment for the position when the page returns
            // and calls getItem again for a fresh one.
            Fragment fragment = (Fragment) object;
            FragmentTransaction trans = fragment.getFragmentManager().beginTransaction();
            trans.remove(fragment);
            trans.commit();
        }
        
        @Override
        public int getCount() {
            // Guards against a null list, which would otherwise throw here.
            if (userList == null) {
                return 0;
            } else {
                return userList.size();
            }
        }
        
        
        /**
         * For position 5, keys 4, 5 and 6 survive and every other key is removed.
         */
        public void clearReferences(int position) {
            
            for (Enumeration<Integer> e = fragmentReferences.keys(); e.hasMoreElements(); ) {
                
                Integer key = e.nextElement();
                
                if (position != key && position + 1 != key && position - 1 != key) {
                    
                    fragmentReferences.remove(key);
                    
                }
            }
            
        }
        
    }
    
    
}
