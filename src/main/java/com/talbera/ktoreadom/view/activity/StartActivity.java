/*
 * Runs the first-launch flow: a three-page pager whose buttons step forward, ending in an
 * agreement dialog that starts VK login. If VKSdk already reports a login, onCreate and onResume
 * close this screen and open MainActivity instead. On the last page the button asks for fine
 * location and storage read permission on Android 6.0 and later. The permission result, or the
 * button itself on older versions, leads to showAgreement.
 */
package com.talbera.ktoreadom.view.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.talbera.ktoreadom.Define;
import com.talbera.ktoreadom.R;
import com.talbera.ktoreadom.core.loging.L;
import com.talbera.ktoreadom.core.preferences.AppPreferences;
import com.talbera.ktoreadom.view.activity.base.BaseActivity;
import com.viewpagerindicator.CirclePageIndicator;
import com.vk.sdk.VKSdk;

import java.util.Locale;

public class StartActivity extends BaseActivity {

    SectionsPagerAdapter mSectionsPagerAdapter;
    public ViewPager mViewPager;
    private CirclePageIndicator titles;
    /**
     * LOCATION_REQUEST works out to 1337 + 3 = 1340, the only request code
     * onRequestPermissionsResult acts on.
     */
    private static final int INITIAL_REQUEST = 1337;
    private static final int LOCATION_REQUEST = INITIAL_REQUEST + 3;
    /**
     * Both permissions are requested together in one runtime request.
     */
    private static final String[] INITIAL_PERMS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // finish() does not return from onCreate, so the rest of the setup below still runs.
        if (VKSdk.isLoggedIn()) {
            finish();
            startActivity(new Intent(getActivity(), MainActivity.class));
        }
        AppPreferences.setLastShowAd(getActivity());
        setContentView(R.layout.activity_start);
        getSupportActionBar().hide();
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        mViewPager = findViewById(R.id.pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        titles = findViewById(R.id.titles);
        titles.setViewPager(mViewPager);
        titles.setSnap(true);
        titles.setFillColor(ContextCompat.getColor(StartActivity.this.getApplicationContext(), R.color.colorAccent));
        titles.setPageColor(ContextCompat.getColor(StartActivity.this.getApplicationContext(), R.color.start_activity_titles_gray));
        titles.setStrokeColor(Color.TRANSPARENT);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Repeats the login check so that a login completed while this screen exists also leads to
        // MainActivity once the screen resumes.
        if (VKSdk.isLoggedIn()) {
            finish();
            startActivity(new Intent(getApplicationContext(), MainActivity.class));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        L.d("requestCode = " + requestCode + " permissions = " + permissions + " grantResults = " + grantResults);
        switch (requestCode) {
            // The agreement is shown whatever the grant results are; any other request code is
            // ignored.
            case LOCATION_REQUEST:
                showAgreement();
                break;
        }
    }

    /**
     * mViewPager is set through setmViewPager, which getItem calls, or else from the activity when
     * the view is made (a restored fragment never passes getItem); the argument bundle holds just
     * the section number.
     */
    public static class DummySectionFragment extends Fragment {

        public static final String ARG_SECTION_NUMBER = "section_number";
        private ViewPager mViewPager;

        public DummySectionFragment() {
        }

        public void setmViewPager(ViewPager mViewPager) {
            this.mViewPager = mViewPager;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView;
            if (mViewPager == null) mViewPager = ((StartActivity) getActivity()).mViewPager;
            // The section number is the pager position plus one, so 1 to 3.
            int i = getArguments().getInt(ARG_SECTION_NUMBER);
            if (i == 1) {
                rootView = inflater.inflate(R.layout.fragment_start_1, container, false);
                // The button moves to page index i, the next page: section 1 at index 0 goes to
                // index 1, and section 2 at index 1 goes to index 2.
                final int position = i;
                Button okBTN = rootView.findViewById(R.id.okBTN);
                okBTN.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mViewPager.setCurrentItem(position);
                    }
                });
            } else if (i == 2) {
                rootView = inflater.inflate(R.layout.fragment_start_2, container, false);
                final int position = i;
                Button okBTN = rootView.findViewById(R.id.okBTN);
                okBTN.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mViewPager.setCurrentItem(position);
                    }
                });
            } else {
                // Every other section number, in practice 3, gets the last page, whose button
                // leads to the agreement.
                rootView = inflater.inflate(R.layout.fragment_start_3, container, false);
                Button okBTN = rootView.findViewById(R.id.okBTN);
                okBTN.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Below Android 6.0 there is no runtime permission request, so the
                        // agreement is shown straight away.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // The request is made on the activity, so the result arrives in
                            // StartActivity.onRequestPermissionsResult with code 1340.
                            getActivity().requestPermissions(INITIAL_PERMS, LOCATION_REQUEST);
                        } else {
                            ((StartActivity) getActivity()).showAgreement();
                        }
                    }
                });
            }
            return rootView;
        }
    }

    /**
     * An inner, non-static class so that getItem can read the activity's mViewPager.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls getItem only when it has no fragment for that position
            // yet, so each fragment's arguments are set here once.
            Fragment fragment = new DummySectionFragment();
            Bundle args = new Bundle();
            args.putInt(DummySectionFragment.ARG_SECTION_NUMBER, position + 1);
            fragment.setArguments(args);
            ((DummySectionFragment) fragment).setmViewPager(mViewPager);
            return fragment;
        }

        @Override
        public int getCount() {
            // Three pages, which matches section numbers 1 to 3.
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            Locale l = Locale.getDefault();
            switch (position) {
                case 0:
                    // Each listed position has an empty title; any other position returns null.
                    return "".toUpperCase(l);
                case 1:
                    return "".toUpperCase(l);
                case 2:
                    return "".toUpperCase(l);
                case 3:
                    return "".toUpperCase(l);
            }
            return null;
        }
    }

    private void showAgreement() {
        // Accept starts VK login with Define.SCOPE; cancel only closes the dialog and leaves the
        // user on the last page.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Соглашение").setMessage("Для реализации функции ваши геоданные будут отправляться на сервер Вконтакте")
                .setPositiveButton("Принять", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        VKSdk.login(getActivity(), Define.SCOPE);
                    }
                })
                .setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .show();
    }

}
