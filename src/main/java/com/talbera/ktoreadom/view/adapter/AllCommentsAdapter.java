/*
 * Binds each comment map to an item_comment row: comment text, a formatted date, the author's
 * name, an online label and a rounded avatar. The adapter holds the list object it is given.
 * setComments swaps in another list, and addComments and addComment append to the held list; all
 * three then refresh the view.
 */
package com.talbera.ktoreadom.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talbera.ktoreadom.R;
import com.talbera.ktoreadom.core.loging.L;
import com.talbera.ktoreadom.utils.ConverterUtil;
import com.talbera.ktoreadom.utils.DateHandler;
import com.talbera.ktoreadom.utils.PicassoCrutch;
import com.makeramen.RoundedImageView;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class AllCommentsAdapter extends BaseAdapter {
    // Context
    private Context ctx;

    // Компоненты
    private LayoutInflater lInflater;

    // Данные
    private List<Map<String, Object>> comments;

    // Конструктор
    public AllCommentsAdapter(Context ctx, List<Map<String, Object>> comments) {
        this.ctx = ctx;
        this.comments = comments;
        
        // The inflater is created only with a non-null context, and getView needs it whenever no
        // recycled view is passed in.
        if (ctx != null) {
            lInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
    }

    // Кол-во элементов в адаптере
    @Override
    public int getCount() {
        // comments must be non-null from construction on.
        return comments.size();
    }

    // Элемент по позиции
    @Override
    public Map<String, Object> getItem(int position) {
        return comments.get(position);
    }

    // Id по позиции
    @Override
    public long getItemId(int position) {
        // The position is used as the id, so ids move when comments are inserted or removed.
        return position;
    }
    
    // Пункт списка
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        // Если не пришла разметка, то используем нашу
        if (view == null) {
            view = lInflater.inflate(R.layout.item_comment, parent, false);
        }

        // Данные для текущей позиции
        Map<String, Object> p = getItem(position);
    
        RoundedImageView avatarIV    = view.findViewById(R.id.avatarIV);
        TextView         nameTV      = view.findViewById(R.id.nameTV);
        TextView         cityAndAgeTV  = view.findViewById(R.id.cityAndAgeTV);
        TextView         onlineTV = view.findViewById(R.id.onlineTV);
        TextView         textCommentTV = view.findViewById(R.id.textCommentTV);
    
    
        if (p.get("text") != null) {
            textCommentTV.setText(p.get("text").toString());
        }
    
        // Unlike the other fields, "date" is read without a null check. The value is taken as
        // seconds and scaled to milliseconds for Date, e.g. "1500000000" gives 1500000000000 ms.
        Long milliseconds = ConverterUtil.getLongFromString(p.get("date").toString());
        
        milliseconds = milliseconds * 1000;
        
        Date date = new Date(milliseconds);
        try {
            // A formatting failure is only logged. The formatted date goes into the view named
            // cityAndAgeTV.
            String commentDate = DateHandler.convertDateToString(date);
            
            commentDate = DateHandler.getFullDateToJournal(commentDate);
        
            cityAndAgeTV.setText(commentDate);
        } catch (Exception e) {
            e.printStackTrace();
        }
    
        // A missing first or last name appears as the text "null" through string concatenation.
        nameTV.setText(p.get("first_name") + " " + p.get("last_name"));
    
        // Names longer than 18 characters are cut to 18 and get "...", so a 20-character name
        // shows 18 characters plus the dots.
        if (nameTV.getText().toString().length() > 18) {
            nameTV.setText(nameTV.getText().toString().substring(0, 18) + "...");
        }
    
        if (p.get("online") != null) {
            // Removing ".0" lets both 1 and 1.0 match "1" and show the online label. Any other
            // value clears the label.
            onlineTV.setText(p.get("online").toString().replace(".0", "").equals("1") ? "В сети" : "");
        } else {
            onlineTV.setText("");
        }
        
        // Without photo_50, no image is loaded into the avatar view.
        if (p.get("photo_50") != null) {
            PicassoCrutch.loadRoundedImage(ctx, p.get("photo_50").toString(), avatarIV);
        }
        
        return view;
    }
    
    public void setComments(List<Map<String, Object>> comments) {
        this.comments = comments;
    
        // comments must be non-null here, since size() is called before the refresh.
        L.d("delete setUsers size = " + comments.size());
        
        this.notifyDataSetChanged();
    }
    
    public void addComments(List<Map<String, Object>> comments) {
        // Appends into the held list object itself, so a list passed in by the caller grows too.
        this.comments.addAll(comments);
        
        this.notifyDataSetChanged();
    }
    
    public void addComment(Map<String, Object> comment) {
        this.comments.add(comment);
        
        this.notifyDataSetChanged();
    }
    
    public List<Map<String, Object>> getComments() {
        // Returns the live list, not a copy.
        return comments;
    }
    
}
