/*
 * Base for screens without the standard action bar. onCreate hides that bar, and the first
 * onResume lays a full-width strip of action-bar height over the content, with a gradient
 * background and a white back arrow. A click on the arrow calls onClosedActivity, which finishes
 * the screen unless a subclass overrides it.
 */
package com.talbera.ktoreadom.view.activity.base;

import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.talbera.ktoreadom.R;

public abstract class BaseTransparentABActivity extends BaseActivity {
    private RelativeLayout actionBarBackground;
    //кнопка назад
    protected ImageView backIcon;
    protected ImageView profileIcon;
    protected int mActionBarSize;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Скрываем стандартный AB
        getSupportActionBar().hide();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // backIcon also marks the overlay as built, so later resumes do not add a second strip.
        if (backIcon == null) {
            final TypedArray styledAttributes = getActivity().getTheme().obtainStyledAttributes(new int[]{android.R.attr.actionBarSize});
            // The theme's actionBarSize in pixels, or 0 if the theme defines none; it sets both
            // the strip height and the icon's centering.
            mActionBarSize = (int) styledAttributes.getDimension(0, 0);
            styledAttributes.recycle();

            backIcon = new ImageView(getApplicationContext());
            backIcon.setImageResource(R.drawable.ic_arrow_back_white_24dp);

            backIcon.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        // The listener removes itself first, so the padding is computed only once,
                        // on the first draw, when the icon has a measured height.
                        backIcon.getViewTreeObserver().removeOnPreDrawListener(this);
                        // Centers the icon vertically: a 168 px bar and a 72 px icon give (168 −
                        // 72) / 2 = 48 px above and below. The division is on ints, so an odd
                        // difference is rounded down before Math.round sees it.
                        int verticalPadding = Math.round((mActionBarSize - backIcon.getMeasuredHeight()) / 2);
                        // The left and right padding are raw pixels, not dp, and padding also
                        // enlarges the arrow's tap area.
                        backIcon.setPadding(40, verticalPadding, 64, verticalPadding);
                        return true;
                    }
                }
            );

            actionBarBackground = new RelativeLayout(this);
            actionBarBackground.addView(backIcon);

             actionBarBackground.setBackgroundResource(R.drawable.ab_gradient);

            // addContentView lays the strip over the existing content instead of replacing it.
            addContentView(actionBarBackground, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mActionBarSize));

            backIcon.requestLayout();

            backIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onClosedActivity();
                }
            });
        }
    }

    /**
     * Hook for the back arrow; subclasses override it to do more than finish, or to do something
     * else instead.
     */
    protected void onClosedActivity (){
        finish();
    }
}
