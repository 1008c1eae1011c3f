/*
 * Binds a list of document maps to item_doc rows, each showing its entry's "title". getView reuses
 * a recycled row when one is passed and keeps the row's single TextView in a ViewHolder tag, so
 * the view is looked up once per inflated row. Count and items are read directly from the caller's
 * list, and item ids are the positions in it.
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

public class PVkDocAdapter extends BaseAdapter {
    Context ctx;
    LayoutInflater lInflater;
    private Integer widthScreen = 0;
    private Integer numColumns = 1;

    ArrayList<Map<String, Object>> docList;

    public PVkDocAdapter(Context context, ArrayList<Map<String, Object>> docs) {
        ctx = context;
        docList = docs;
        lInflater = (LayoutInflater) ctx
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    // кол-во элементов
    @Override
    public int getCount() {
        return docList.size();
    }

    // элемент по позиции
    @Override
    public Map<String, Object> getItem(int position) {
        return docList.get(position);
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
            view = lInflater.inflate(R.layout.item_doc, parent, false);
            //отдаем всё в придачу ViewHolder
            viewHolder = new ViewHolder();
            viewHolder.titleTV = (TextView) view.findViewById(R.id.titleTV);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        // заполняем данными и получаем один пункт
        Map<String, Object> p = getItem(position);
        // A non-String title is shown through its toString.
        if (p.get("title") != null)
            viewHolder.titleTV.setText(p.get("title").toString());

        return view;
    }

    /**
     * Holds the row's title view; it is attached to the row with setTag when the row is inflated.
     */
    static class ViewHolder {
        public TextView titleTV;
    }
}
