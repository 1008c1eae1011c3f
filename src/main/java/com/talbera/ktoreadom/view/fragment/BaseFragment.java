/*
 * Gives fragments a loading state. A subclass sets rootView and calls initProgressBar, which finds
 * the progress and content containers and starts in loading. It then switches with contentLoaded
 * or contentProgress, each of which logs through L and shows exactly one of the two containers.
 */
package com.talbera.ktoreadom.view.fragment;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.talbera.ktoreadom.R;
import com.talbera.ktoreadom.core.loging.L;

/**
 * Основа фрагментов с rootView и переключением между загрузкой и контентом, как в BaseActivity.
 */
public abstract class BaseFragment extends Fragment {

    protected View rootView;

    private RelativeLayout progressBarRL;
    private LinearLayout contentLL;

    protected void initProgressBar() {
        // rootView must already hold a layout with both ids. The switch methods use these fields,
        // so they cannot run before this method.
        progressBarRL = (RelativeLayout) rootView.findViewById(R.id.progressBarRL);
        contentLL = (LinearLayout) rootView.findViewById(R.id.contentLL);
        contentProgress();
    }

    protected void contentLoaded() {
        L.d("contentLoaded()");
        progressBarRL.setVisibility(View.GONE);
        contentLL.setVisibility(View.VISIBLE);
    }

    protected void contentProgress() {
        L.d("contentProgress()");
        progressBarRL.setVisibility(View.VISIBLE);
        contentLL.setVisibility(View.GONE);
    }
}
