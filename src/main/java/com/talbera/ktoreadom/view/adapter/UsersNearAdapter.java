/*
 * Binds a list of user maps to the rows of a ListView. Each row shows a name cut to ten
 * characters, with an age added from a dd.MM.yyyy birth date. It also shows the distance in metres
 * from the position stored in AppPreferences, an online marker, an avatar loaded with Glide, and a
 * relation text and colour set through RussianLangUtils. getView reuses rows through a ViewHolder
 * kept as the view's tag, so each bind must set every field again. setUsers swaps the list and
 * makes the attached list redraw.
 */
package com.talbera.ktoreadom.view.adapter;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talbera.ktoreadom.R;
import com.talbera.ktoreadom.core.preferences.AppPreferences;
import com.talbera.ktoreadom.utils.DateHandler;
import com.talbera.ktoreadom.utils.RussianLangUtils;
import com.bumptech.glide.Glide;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Адаптер для контакта
 */
public class UsersNearAdapter extends BaseAdapter {
    private Context ctx;
    private LayoutInflater lInflater;
    /**
     * Held by reference, not copied. getCount, getItem and the ids all read it, so a caller that
     * changes it must also call notifyDataSetChanged, which setUsers does.
     */
    private List<Map<String, Object>> users;

    /**
     * Конструктор адаптера
     *
     * @param ctx       Контекст откуда пошел вызов
     * @param users Данные для вывода
     */
    public UsersNearAdapter(Context ctx, List<Map<String, Object>> users) {
        this.ctx = ctx;
        this.users = users;
        // The inflater is looked up only when a context is given. getView needs it for every new
        // row.
        if (ctx != null) {
            lInflater = (LayoutInflater) ctx
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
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
        // The id is the position itself, so a row's id changes when the list is replaced or
        // filtered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder = null;

        // A new row looks up its child views once and caches them in a ViewHolder tag. A recycled
        // row gets them back from the tag.
        if (convertView == null) {
            convertView = lInflater.inflate(R.layout.item_near_user, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.avatarIV = (ImageView) convertView.findViewById(R.id.avatarIV);
            viewHolder.nameTV = (TextView) convertView.findViewById(R.id.nameTV);
            viewHolder.distanceTV = (TextView) convertView.findViewById(R.id.distanceTV);
            viewHolder.statusTV = (TextView) convertView.findViewById(R.id.statusTV);
            viewHolder.onlineIV = (ImageView) convertView.findViewById(R.id.onlineIV);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        Map<String, Object> contact = getItem(position);

        // расстояние
        viewHolder.distanceTV.setText("");
        // The distance needs both the contact's coordinates, stored as Double objects, and the
        // stored own position, stored as strings that parse as doubles. Otherwise the text stays
        // blank, cleared just above so that a recycled row drops the old distance.
        if (contact.get("lat") != null && contact.get("long") != null &&
                AppPreferences.getMyLat(ctx) != null && AppPreferences.getMyLong(ctx) != null) {
            Location location1 = new Location("dummyprovider");
            location1.setLatitude((Double) contact.get("lat"));
            location1.setLongitude((Double) contact.get("long"));

            Location location2 = new Location("dummyprovider");
            location2.setLatitude(Double.parseDouble(AppPreferences.getMyLat(ctx)));
            location2.setLongitude(Double.parseDouble(AppPreferences.getMyLong(ctx)));

            // distanceTo gives metres, and the value is rounded to a whole number, so 1234.6 is
            // shown as 1235.
            float distance = location1.distanceTo(location2);
            viewHolder.distanceTV.setText(Math.round(distance) + " м. от вас");
        }

        // имя
        viewHolder.nameTV.setText(contact.get("first_name").toString());

        // A name longer than ten characters keeps its first ten and gets an ellipsis, so
        // "Aleksandrina" (12) becomes "Aleksandri...".
        if (viewHolder.nameTV.getText().toString().length() > 10) {
            viewHolder.nameTV.setText(viewHolder.nameTV.getText().toString().substring(0, 10) + "...");
        }

        // возраст
        if (contact.get("bdate") != null) {
            // вычисляем возраст по дате рождения
            DateFormat formatter = new SimpleDateFormat("dd.MM.yyyy");
            // A birth date without a year, such as "12.5", fails to parse with this pattern, and
            // the row keeps the name with no age.
            Date dateBDate = null;
            String stringBDate = contact.get("bdate").toString();
            Date currentDate = new Date();
            try {
                dateBDate = formatter.parse(stringBDate);
                // The difference in whole years up to now becomes the age text. With an empty name
                // the age stands alone; otherwise it follows a comma.
                int diff = DateHandler.getDiffYears(dateBDate, currentDate);
                if (viewHolder.nameTV.getText().toString().isEmpty()) {
                    viewHolder.nameTV.setText(RussianLangUtils.getAge(diff + ""));
                } else {
                    viewHolder.nameTV.setText(viewHolder.nameTV.getText() + ", " +
                            RussianLangUtils.getAge(diff + ""));
                }
            } catch (ParseException e) {
            }
        }

        // онлайн\оффлайн
        if (contact.get("online") != null) {
            // equals compares the value with the boxed Integer 1, so only an Integer 1 shows the
            // marker. A missing key or any other value hides it.
            if (contact.get("online").equals(1)) {
                viewHolder.onlineIV.setVisibility(View.VISIBLE);
            } else {
                viewHolder.onlineIV.setVisibility(View.GONE);
            }
        } else {
            viewHolder.onlineIV.setVisibility(View.GONE);
        }

        // аватарка
        if (contact.get("photo_200") != null) {
            // photo_200 is preferred over photo_100. Both are cropped to fill the view and show a
            // dark colour until the image arrives.
            Glide.with(ctx).load(contact.get("photo_200").toString()).centerCrop()
                    .placeholder(new ColorDrawable(ctx.getResources().getColor(R.color.blue_dark_empty_photo)))
                    .crossFade().into(viewHolder.avatarIV);
        } else if (contact.get("photo_100") != null) {
            Glide.with(ctx).load(contact.get("photo_100").toString()).centerCrop()
                    .placeholder(new ColorDrawable(ctx.getResources().getColor(R.color.blue_dark_empty_photo)))
                    .crossFade().into(viewHolder.avatarIV);
        } else {
            // A recycled row drops the previous user's picture, pending or shown.
            Glide.clear(viewHolder.avatarIV);
        }

        // The relation text and its colour are both derived from the whole contact map.
        RussianLangUtils.setRelationText(ctx, contact, viewHolder.statusTV);
        RussianLangUtils.setRelationColor(ctx, contact, viewHolder.statusTV);


        return convertView;
    }

    /**
     * Returns the live list. BaseUsersFragment reads it to build the ids for a tapped row, so
     * these ids follow a filtered list.
     */
    public List<Map<String, Object>> getUsers() {
        return users;
    }

    /**
     * Replaces the reference and asks the attached view to redraw with the new list.
     */
    public void setUsers(List<Map<String, Object>> users) {
        this.users = users;
        notifyDataSetChanged();
    }

    /**
     * Caches a row's child views so that a recycled row avoids repeated findViewById calls.
     */
    static class ViewHolder {
        public ImageView avatarIV;
        public TextView nameTV;
        public TextView statusTV;
        public TextView distanceTV;
        public ImageView onlineIV;
    }
}
