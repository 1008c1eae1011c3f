package com.talbera.ktoreadom.view.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.talbera.ktoreadom.R;
import com.talbera.ktoreadom.view.activity.base.BaseActivity;
import com.talbera.ktoreadom.view.fragment.AllLikesFragment;

/**
 * Кто оценил запись OWNER_ID/ITEM_ID: все, друзья и поделившиеся, по вкладкам.
 */
public class LikesPostActivity extends BaseActivity {

    private static final String[] TITLES = {"Нравится", "Друзья", "Поделились"};
    private final AllLikesFragment[] pages = {
            AllLikesFragment.newInstance(AllLikesFragment.TYPE_POST_LIKES),
            AllLikesFragment.newInstance(AllLikesFragment.TYPE_POST_FRIENDS),
            AllLikesFragment.newInstance(AllLikesFragment.TYPE_POST_REPOSTS)};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_likes_post);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        enableHomeUpBack();

        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setOffscreenPageLimit(pages.length - 1);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public Fragment getItem(int position) {
                return pages[position];
            }

            @Override
            public int getCount() {
                return pages.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return TITLES[position];
            }
        });

        ((EditText) findViewById(R.id.searchET)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                for (AllLikesFragment page : pages) page.filterByName(s.toString());
            }
        });
    }
}
