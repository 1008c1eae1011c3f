/*
 * Shows video entries as item_video rows, each with a title and a preview image loaded by Glide.
 * Both constructors reverse the given list in place, so the caller's list and the adapter both put
 * the last entry first. The owner must call setWidthItem before rows are bound, because getView
 * sets each preview's height to two thirds of that width. numColumns is only stored and returned
 * here.
 */
package com.talbera.ktoreadom.view.adapter;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talbera.ktoreadom.R;
import com.talbera.ktoreadom.core.loging.L;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class PVkVideoAdapter extends BaseAdapter {
    Context ctx;
    LayoutInflater lInflater;
    private Integer widthItem;
    private Integer numColumns = 1;

    List<Map<String, Object>> videoList;

    /**
     * Collections.reverse reorders the caller's own list, not a copy, so building two adapters on
     * one list restores its original order.
     */
    public PVkVideoAdapter(Context context, ArrayList<Map<String, Object>> videos) {
        ctx = context;
        videoList = videos;
        Collections.reverse(videoList);
        lInflater = (LayoutInflater) ctx
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }
    /**
     * Works like the ArrayList overload but accepts any List; the list must support set, which
     * reverse uses.
     */
    public PVkVideoAdapter(Context context, List<Map<String, Object>> videos) {
        ctx = context;
        videoList = videos;
        Collections.reverse(videoList);
        lInflater = (LayoutInflater) ctx
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    // кол-во элементов
    @Override
    public int getCount() {
        return videoList.size();
    }

    // элемент по позиции
    @Override
    public Map<String, Object> getItem(int position) {
        return videoList.get(position);
    }

    // id по позиции
    @Override
    public long getItemId(int position) {
        return position;
    }

    // пункт списка
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        View view = convertView;
        if (view == null) {
            view = lInflater.inflate(R.layout.item_video, parent, false);
            //отдаем всё в придачу ViewHolder
            viewHolder = new ViewHolder();
            viewHolder.imageView1 = (ImageView) view.findViewById(R.id.imageView1);
            viewHolder.titleTV = (TextView) view.findViewById(R.id.titleTV);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        // Unboxes widthItem, so this throws NullPointerException if setWidthItem was never called.
        // A width of 300 gives a preview 200 px tall (300 / 1.5). The row's existing layout params
        // are changed in place.
        viewHolder.imageView1.getLayoutParams().height =  (int)(widthItem/1.5);

        Map<String, Object> p = getItem(position);
        L.d("video = "+p);
        String link = null;
        // Prefers the 640 preview, then the 320 one; with neither, or an empty link, no image is
        // loaded and a recycled row's old preview is cleared.
        if (p.get("photo_640") != null) link = p.get("photo_640").toString();
        else if (p.get("photo_320") != null) link = p.get("photo_320").toString();
        if (link != null && !link.isEmpty() ) {
            L.d("link = "+link);
            Glide.with(ctx).load(link).centerCrop()
                    .placeholder(new ColorDrawable(ctx.getResources()
                            .getColor(R.color.blue_dark_empty_photo)))
                    .crossFade()
                    .into(viewHolder.imageView1);
        } else {
            Glide.clear(viewHolder.imageView1);
        }
        if (p.get("title") != null) {
            viewHolder.titleTV.setText(p.get("title").toString());
        }
        return view;
    }

    /**
     * Returns the stored column count, which is 1 unless changed; nothing in this class reads it.
     */
    public Integer getNumColumns() {
        return numColumns;
    }

    public void setNumColumns(Integer numColumns) {
        this.numColumns = numColumns;
    }


    /**
     * Sets the row width in pixels used to size previews. Call it before rows are bound, and call
     * notifyDataSetChanged if it changes later so visible rows resize.
     */
    public void setWidthItem(Integer widthItem) {
        this.widthItem = widthItem;
    }

    /**
     * Caches the preview and title views for each inflated row.
     */
    static class ViewHolder {
        public ImageView imageView1;
        public TextView titleTV;
    }
}
