/*
 * Lists guest entries, each a map holding a guest id and a visit time, and joins each to a profile
 * looked up by that id in the profiles map. getView inflates or reuses a row, formats the time
 * through DateHandler, and fills name, online word, date and avatar from the profile. It keeps no
 * view holder, so child views are found on every bind. setItems swaps the entry list and addUsers
 * appends to the current one; the profiles map is fixed at construction, so entries added later
 * show only if their ids are already in it.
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
import com.talbera.ktoreadom.utils.image.ImageManager;
import com.makeramen.RoundedImageView;
import com.bumptech.glide.Glide;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class GuestAdapter extends BaseAdapter {

    private Context ctx;
    private LayoutInflater lInflater;
    /**
     * Each entry map is read for its id and date keys.
     */
    private List<Map<String, String>> items;
    /**
     * Profiles keyed by guest id; each value is itself a map of profile fields.
     */
    private Map<String, Object> profiles;

    public GuestAdapter(Context context, List<Map<String, String>> items, Map<String, Object> profiles) {
        ctx = context;
        this.items = items;
        this.profiles = profiles;


        if (ctx != null) {
            lInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Map<String, String> getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = lInflater.inflate(R.layout.item_guest, parent, false);
        }
        Map<String, String> singleItem = getItem(position);
        String guestId = singleItem.get("id");
        // Scaling by 1000 reads the date as seconds and gives the milliseconds Date takes, so 1500
        // becomes 1500000.
        Long time = ConverterUtil.getLongFromString(singleItem.get("date")) * 1000L;
        Date date = new Date(time);
        L.d("time = " + time + " date = " + date);
        String strDate = "";
        // Any failure while formatting is printed and leaves the date text empty instead of
        // breaking the row.
        try {
            strDate = DateHandler.getDateToJournal(DateHandler.convertDateToString(date)) + ", " + DateHandler.getDigitHourAndMinute(DateHandler.convertDateToString(date));
        } catch (Exception e) {
            e.printStackTrace();
        }

        Map<String, Object> singleProfile = (Map<String, Object>) profiles.get(guestId);
        // When no profile exists for this id, the row is emptied, so a recycled row shows nothing
        // of the guest it held before.
        if (singleProfile == null) {
            ((TextView) convertView.findViewById(R.id.nameTV)).setText("");
            ((TextView) convertView.findViewById(R.id.onlineTV)).setText("");
            ((TextView) convertView.findViewById(R.id.dateTV)).setText("");
            Glide.clear((RoundedImageView) convertView.findViewById(R.id.avatarIV));
            return convertView;
        }

        String avatarUrl = "";
        String firstName = "";
        String lastName = "";
        String name = "";
        String onlineText = "";
        if (singleProfile.get("photo_50") != null) {
            avatarUrl = singleProfile.get("photo_50").toString();
        }
        if (singleProfile.get("first_name") != null) {
            firstName = singleProfile.get("first_name").toString();
        }
        if (singleProfile.get("last_name") != null) {
            lastName = singleProfile.get("last_name").toString();
        }

        // The space and last name are added only when a last name exists, so a lone first name has
        // no trailing space.
        name = firstName;
        if (singleProfile.get("last_name") != null) {
            name += " " + lastName;
        }

        if (singleProfile.get("online") != null) {
            // Only a value of 1 counts as online; any other value, or no value at all, shows
            // offline.
            int isOnline = ConverterUtil.getIntFromStringDouble(singleProfile.get("online").toString());
            if (isOnline == 1) {
                onlineText = "online";
            } else {
                onlineText = "offline";
            }
        } else {
            onlineText = "offline";
        }


        RoundedImageView avatarIV = (RoundedImageView) convertView.findViewById(R.id.avatarIV);
        TextView nameTV = (TextView) convertView.findViewById(R.id.nameTV);
        TextView onlineTV = (TextView) convertView.findViewById(R.id.onlineTV);
        TextView dateTV = (TextView) convertView.findViewById(R.id.dateTV);

        nameTV.setText(name);
        onlineTV.setText(onlineText);
        dateTV.setText(strDate);

        // An empty URL clears the image view so a recycled row drops the previous guest's avatar.
        if (!avatarUrl.isEmpty()) {
            ImageManager.loadRoundedImage(ctx, avatarUrl, avatarIV);
        } else {
            Glide.clear(avatarIV);
        }

        return convertView;
    }

    public void setItems(List<Map<String, String>> items) {
        // Replaces the list itself, so later addUsers calls append to this new list.
        this.items = items;
        L.d("delete setItems size = " + items.size());
        notifyDataSetChanged();
    }

    public void addUsers(List<Map<String, String>> newUsers) {
        // Appends into the list given at construction or through setItems, which must therefore
        // accept additions.
        items.addAll(newUsers);
        notifyDataSetChanged();
    }

    public List<Map<String, String>> getItems() {
        return items;
    }
}
