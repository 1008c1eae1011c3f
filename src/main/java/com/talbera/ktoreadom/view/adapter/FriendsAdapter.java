/*
 * Feeds a list view with one row per friend, each friend a map of fields such as names, city,
 * birth date, online flag and small photo URL. getView inflates or recycles a row, keeps its four
 * child views in a ViewHolder tag, then fills them from the map at that position. The adapter
 * holds the caller's own list rather than a copy: setUsers swaps it and addUsers appends to it,
 * and both call notifyDataSetChanged so the view redraws. The context supplies the inflater, the
 * online label and image loading, so rows can only be built when one was given.
 */
package com.talbera.ktoreadom.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talbera.ktoreadom.R;
import com.talbera.ktoreadom.utils.DateHandler;
import com.talbera.ktoreadom.utils.RussianLangUtils;
import com.talbera.ktoreadom.utils.image.ImageManager;
import com.makeramen.RoundedImageView;
import com.bumptech.glide.Glide;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class FriendsAdapter extends BaseAdapter {

    private Context ctx;
    private LayoutInflater lInflater;
    /**
     * Row data by position; each map is read by key in getView, and the city entry is itself a map
     * holding a title key.
     */
    private List<Map<String, Object>> users;

    public FriendsAdapter(Context context, List<Map<String, Object>> users) {
        ctx = context;
        this.users = users;
        if (ctx != null)
            lInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return users.size();
    }

    @Override
    public Map<String, Object> getItem(int position) {
        return users.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        FriendsAdapter.ViewHolder holder;
        // The holder is stored as the row's tag so a recycled row skips the findViewById lookups.
        if (view == null) {
            view = lInflater.inflate(R.layout.item_friend, parent, false);

            holder = new ViewHolder();
            holder.avatarIV = (RoundedImageView) view.findViewById(R.id.avatarIV);
            holder.nameTV = (TextView) view.findViewById(R.id.nameTV);
            holder.cityAndAgeTV = (TextView) view.findViewById(R.id.cityAndAgeTV);
            holder.onlineTV = (TextView) view.findViewById(R.id.onlineTV);
            view.setTag(holder);
        } else {
            holder = (FriendsAdapter.ViewHolder) view.getTag();
        }

        Map<String, Object> user = getUser(position);
        // City is written first and the age appended after it, so each bind starts by overwriting
        // text left from the row's earlier user.
        String city = "";
        if (user.get("city") != null) {
            Map<String, String> cityTitle = (Map<String, String>) user.get("city");
            if (cityTitle.get("title") != null) {
                city = cityTitle.get("title").toString();
            }
        }
        holder.cityAndAgeTV.setText(city);
        holder.nameTV.setText(user.get("first_name") + " " + user.get("last_name"));
        // Names longer than 18 characters are cut to 18 plus "...", so a 20-character name shows
        // as 21 characters.
        if (holder.nameTV.getText().toString().length() > 18) {
            holder.nameTV.setText(holder.nameTV.getText().toString().substring(0, 18) + "...");
        }

        if (user.get("bdate") != null) {
            DateFormat format = new SimpleDateFormat("dd.MM.yyyy");
            String strDate = user.get("bdate").toString();
            Date date = new Date();
            Date startDate = null;
            // A date that does not fit dd.MM.yyyy throws ParseException, which is swallowed,
            // leaving only the city in the field.
            try {
                startDate = format.parse(strDate);
                int years = DateHandler.getDiffYears(startDate, date);
                // With no city the age stands alone; otherwise it follows as "city, age".
                if (holder.cityAndAgeTV.getText().toString().isEmpty()) {
                    holder.cityAndAgeTV.setText(RussianLangUtils.getAge("" + years));
                } else {
                    holder.cityAndAgeTV.setText(holder.cityAndAgeTV.getText() + ", " + RussianLangUtils.getAge("" + years));
                }
            } catch (ParseException e) {
            }
        }
        if (user.get("online") != null) {
            String onlineStatus = user.get("online").toString();
            // A numeric 1 held as a double prints as "1.0"; stripping ".0" lets it match "1".
            onlineStatus = onlineStatus.replace(".0", "");
            if (onlineStatus.equals("1")) {
                holder.onlineTV.setText(ctx.getString(R.string.friends_adapter_online));
            } else {
                holder.onlineTV.setText("");
            }
        } else {
            holder.onlineTV.setText("");
        }
        if (user.get("photo_50") != null) {
            ImageManager.loadRoundedImage(ctx, user.get("photo_50").toString(), holder.avatarIV);
        } else {
            // Clearing the image view drops any avatar or pending load left from the row's earlier
            // user.
            Glide.clear(holder.avatarIV);
        }
        return view;
    }

    Map<String, Object> getUser(int position) {
        return getItem(position);
    }


    /**
     * Reads the id entry of the row's map as text; the entry must be present, or toString on null
     * throws.
     */
    public String getVkId(int position) {
        return getItem(position).get("id").toString();
    }


    public void setUsers(List<Map<String, Object>> users) {
        this.users = users;
        // Replaces the list itself, so later addUsers calls append to this new list.
        notifyDataSetChanged();
    }

    public void addUsers(List<Map<String, Object>> newUsers) {
        users.addAll(newUsers);
        notifyDataSetChanged();
    }

    public List<Map<String, Object>> getUsers() {
        return users;
    }

    static class ViewHolder {
        public RoundedImageView avatarIV;
        public TextView nameTV;
        public TextView cityAndAgeTV;
        public TextView onlineTV;
    }
}
