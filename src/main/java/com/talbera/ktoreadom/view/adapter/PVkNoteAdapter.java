/*
 * Binds a list of note maps to item_note rows, each showing its note's "title". Unlike the other
 * list adapters here, it keeps no view holder. getView inflates a row only when no recycled view
 * is passed, then looks up the title TextView on every call. Item ids are the positions in the
 * caller's list.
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

public class PVkNoteAdapter extends BaseAdapter {

    Context ctx;
    LayoutInflater lInflater;
    private Integer widthScreen = 0;
    private Integer numColumns = 1;

    ArrayList<Map<String, Object>> noteList;

    public PVkNoteAdapter(Context context, ArrayList<Map<String, Object>> notes) {
        ctx = context;
        noteList = notes;
        lInflater = (LayoutInflater) ctx
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    // кол-во элементов
    @Override
    public int getCount() {
        return noteList.size();
    }

    // элемент по позиции
    @Override
    public Map<String, Object> getItem(int position) {
        return noteList.get(position);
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
        View view = convertView;
        if (view == null) {
            view = lInflater.inflate(R.layout.item_note, parent, false);
        }

        // заполняем данными и получаем один пункт
        Map<String, Object> p = getItem(position);
        // Looked up on every bind, because no holder is cached on the row.
        TextView titleTV = (TextView) view.findViewById(R.id.titleTV);
        if (p.get("title") != null)
            titleTV.setText(p.get("title").toString());

        return view;
    }
}
