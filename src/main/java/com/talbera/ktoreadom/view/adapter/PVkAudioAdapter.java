/*
 * Binds a list of audio maps to item_audio rows for a list view. getView inflates a row only when
 * no recycled view is passed, and caches its three TextViews in a ViewHolder stored as the view's
 * tag. It then fills in artist, title and a zero-padded mm:ss duration from the map at that
 * position, and blanks any field whose key is absent so a recycled row shows no text from its
 * previous item. Item ids are the list positions.
 */
package com.talbera.ktoreadom.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talbera.ktoreadom.R;

import java.util.ArrayList;
import java.util.Map;

public class PVkAudioAdapter extends BaseAdapter {
    Context ctx;
    LayoutInflater lInflater;
    private Integer widthScreen = 0;
    private Integer numColumns = 1;

    ArrayList<Map<String, Object>> audioList;

    /**
     * Keeps the caller's list itself rather than a copy, so changes to it appear after
     * notifyDataSetChanged.
     */
    public PVkAudioAdapter(Context context, ArrayList<Map<String, Object>> audios) {
        ctx = context;
        audioList = audios;
        lInflater = (LayoutInflater) ctx
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    // кол-во элементов
    @Override
    public int getCount() {
        return audioList.size();
    }

    // элемент по позиции
    @Override
    public Map<String, Object> getItem(int position) {
        return audioList.get(position);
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
            view = lInflater.inflate(R.layout.item_audio, parent, false);
            //отдаем всё в придачу ViewHolder
            viewHolder = new ViewHolder();
            viewHolder.authorTV = (TextView) view.findViewById(R.id.authorTV);
            viewHolder.nameTrackTV = (TextView) view.findViewById(R.id.nameTrackTV);
            viewHolder.durationTV = (TextView) view.findViewById(R.id.durationTV);
            view.setTag(viewHolder);
        } else {
            // A recycled view was inflated in the branch above, so its tag holds the holder
            // created there.
            viewHolder = (ViewHolder) view.getTag();
        }

        // заполняем данными и получаем один пункт
        Map<String, Object> p = getItem(position);
        if (p.get("artist") != null)
            viewHolder.authorTV.setText( p.get("artist").toString());
        else viewHolder.authorTV.setText("");
        if (p.get("title") != null)
            viewHolder.nameTrackTV.setText(p.get("title").toString());
        else viewHolder.nameTrackTV.setText("");

        Integer minute = null;
        Integer second = null;
        String minuteStr =null;
        String secondStr =null;
        // duration must be an Integer count of seconds for the casts to work. For example, 125
        // gives 125/60.0 = 2.08, truncated to 2, and 125 % 60.0 = 5, so the text is "02:05".
        // Minutes of 100 or more print in full: 6000 s shows "100:00".
        if (p.get("duration") != null) {
                minute = (int) (Math.abs((int) p.get("duration") / 60.0));
                second = (int) ((int) p.get("duration") % 60.0);
            if (minute < 10) minuteStr = "0" + minute;
            else minuteStr = "" + minute;
            if (second < 10)
                secondStr = "0" + second;
            else
                secondStr = "" + second;
            viewHolder.durationTV.setText( minuteStr + ":" + secondStr );
        } else {
            viewHolder.durationTV.setText("");
        }

        return view;
    }

    /**
     * Per-row cache of the looked-up TextViews, so binding a recycled row skips findViewById.
     */
    static class ViewHolder {
        public TextView authorTV;
        public TextView nameTrackTV;
        public TextView durationTV;
    }
}
