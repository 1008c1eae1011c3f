/*
 * Binds poll answers to item_poll_answer rows. Each row shows the answer text, "rate% (votes)" and
 * a horizontal bar whose width is the rate's share of the screen width. getView recycles rows
 * through a ViewHolder tag, then on every bind sizes a full-width background bar and a foreground
 * bar from the display width. Bar heights are 24 dp, converted with convertDpToPixel. The context
 * must be an Activity, because it is cast to one to read the display size.
 */
package com.talbera.ktoreadom.view.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talbera.ktoreadom.R;
import com.talbera.ktoreadom.core.loging.L;

import java.util.ArrayList;
import java.util.Map;

public class PVkPollAnswerAdapter extends BaseAdapter {
    Context ctx;
    LayoutInflater lInflater;
    private Integer widthScreen = 0;
    private Integer numColumns = 1;

    ArrayList<Map<String, Object>> answerList;

    public PVkPollAnswerAdapter(Context context, ArrayList<Map<String, Object>> answers) {
        ctx = context;
        answerList = answers;
        lInflater = (LayoutInflater) ctx
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    // кол-во элементов
    @Override
    public int getCount() {
        return answerList.size();
    }

    // элемент по позиции
    @Override
    public Map<String, Object> getItem(int position) {
        return answerList.get(position);
    }

    // id по позиции
    @Override
    public long getItemId(int position) {
        return position;
    }

    // пункт списка
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // используем созданные, но не используемые view
        ViewHolder viewHolder;
        View view = convertView;
        if (view == null) {
            view = lInflater.inflate(R.layout.item_poll_answer, parent, false);
            //отдаем всё в придачу ViewHolder
            viewHolder = new ViewHolder();
            viewHolder.titleTV = (TextView) view.findViewById(R.id.titleTV);
            viewHolder.digitTV = (TextView) view.findViewById(R.id.digitTV);
            viewHolder.percentLL = (LinearLayout) view.findViewById(R.id.percentLL);
            viewHolder.backPercentLL = (LinearLayout) view.findViewById(R.id.backPercentLL);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        // заполняем данными и получаем один пункт
        Map<String, Object> p = getItem(position);
        // Every entry must hold "votes" as an Integer and "rate" as a number (0 and 100 come as
        // Integer).
        Integer votes = (int) p.get("votes");
        // rate is a percentage from 0 to 100. The digit text uses Double's string form, so a rate
        // of 40 with 12 votes shows "40.0% (12)".
        Double rate = ((Number) p.get("rate")).doubleValue();
        if (p.get("text") != null)
            viewHolder.titleTV.setText(p.get("text").toString());
        viewHolder.digitTV.setText(rate + "% ("+votes+")");

        // Bar widths use the whole display width, not the parent's measured width, so they assume
        // the list spans the screen.
        Display display = ((Activity) ctx).getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int layoutWidth = size.x;

        // The background bar always spans the full width and forms the track that the foreground
        // bar fills.
        viewHolder.backPercentLL.setLayoutParams(new RelativeLayout.LayoutParams(layoutWidth, Math.round(convertDpToPixel(24, ctx))));

        // A 100% answer takes the full width directly instead of going through the division below.
        if (rate == 100.0) {
            viewHolder.percentLL.setLayoutParams(new RelativeLayout.LayoutParams(layoutWidth, Math.round(convertDpToPixel(24, ctx))));
        } else {
            // For example, a 1080 px display gives 10.8 px per percent, so a rate of 37.5 yields
            // (int) 405.0 = 405 px. The cast truncates any fraction.
            double widthOfOnePercent = layoutWidth/100.0;
           L.d("width rect poll"+(int)(rate*widthOfOnePercent)+" layoutWidth = "+layoutWidth+" rate = "+rate);
            viewHolder.percentLL.setLayoutParams(new RelativeLayout.LayoutParams((int)(rate*widthOfOnePercent), Math.round(convertDpToPixel(24, ctx))));
        }

        return view;
    }
    /**
     * Scales dp by densityDpi/160, where 160 is the baseline density; at 480 dpi, 24 dp becomes 24
     * × 3 = 72 px. The result is a float, which callers round.
     */
    public static float convertDpToPixel(float dp, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float px = dp * (metrics.densityDpi / 160f);
        return px;
    }

    /**
     * Caches the row's two text views and two bar layouts so rebinding skips the lookups.
     */
    static class ViewHolder {
        public TextView titleTV;
        public TextView digitTV;
        public LinearLayout percentLL;
        public LinearLayout backPercentLL;
    }
}
