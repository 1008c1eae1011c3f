// Stand-in for ViewPagerIndicator's circle indicator: the served one takes only the old support ViewPager, not androidx's.
package com.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * One dot per page of the pager, the current one filled. With snap the filled dot jumps when a
 * page is selected; without it, it slides along while the pages scroll.
 */
public class CirclePageIndicator extends View {

    private final Paint pagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;
    private ViewPager pager;
    private boolean snap;
    private int current;
    private float offset;

    /**
     * Only View's own attributes take effect here: the library's indicator also reads its styled
     * XML attributes (radius, colours, snap), which this one ignores in favour of fixed defaults.
     */
    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        radius = 4 * density;
        pagePaint.setColor(Color.LTGRAY);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(density);
        strokePaint.setColor(Color.GRAY);
        fillPaint.setColor(Color.WHITE);
    }

    /**
     * There is no adapter check here: the library throws IllegalStateException for a pager without
     * an adapter, while this one draws no dots until an adapter is set.
     */
    public void setViewPager(ViewPager viewPager) {
        pager = viewPager;
        current = viewPager.getCurrentItem();
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (!snap) {
                    current = position;
                    offset = positionOffset;
                    invalidate();
                }
            }

            @Override
            public void onPageSelected(int position) {
                if (snap) {
                    current = position;
                    offset = 0;
                    invalidate();
                }
            }
        });
        requestLayout();
        invalidate();
    }

    public void setSnap(boolean snap) {
        this.snap = snap;
        invalidate();
    }

    public void setFillColor(int color) {
        fillPaint.setColor(color);
        invalidate();
    }

    public void setPageColor(int color) {
        pagePaint.setColor(color);
        invalidate();
    }

    public void setStrokeColor(int color) {
        strokePaint.setColor(color);
        invalidate();
    }

    private int pageCount() {
        return pager == null || pager.getAdapter() == null ? 0 : pager.getAdapter().getCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = (int) Math.ceil(getPaddingLeft() + getPaddingRight() + pageCount() * 3 * radius + 2);
        int height = (int) Math.ceil(getPaddingTop() + getPaddingBottom() + 2 * radius + 2);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = pageCount();
        if (count == 0) {
            return;
        }
        float step = 3 * radius;
        float left = (getWidth() - count * step) / 2f + step / 2f;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(left + i * step, cy, radius, pagePaint);
            if (strokePaint.getColor() != Color.TRANSPARENT) {
                canvas.drawCircle(left + i * step, cy, radius, strokePaint);
            }
        }
        canvas.drawCircle(left + (current + offset) * step, cy, radius, fillPaint);
    }
}
