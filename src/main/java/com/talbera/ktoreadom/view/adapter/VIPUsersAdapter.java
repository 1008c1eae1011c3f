/*
 * Shows VIP users in a RecyclerView in which position 0 always acts as a tile for buying views.
 * That tile shows the buy layout, hides the age and opens BuyViewsActivity when tapped. Every
 * other row shows a rounded avatar and an age text. Tapping such a row opens
 * BaseUserExtraNearActivity for that single user and reports an impression through MyApi.
 */
package com.talbera.ktoreadom.view.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talbera.ktoreadom.MyApi;
import com.talbera.ktoreadom.R;
import com.talbera.ktoreadom.utils.PicassoCrutch;
import com.talbera.ktoreadom.utils.RussianLangUtils;
import com.talbera.ktoreadom.view.activity.BaseUserExtraNearActivity;
import com.talbera.ktoreadom.view.activity.BuyViewsActivity;
import com.makeramen.RoundedImageView;

import java.util.List;
import java.util.Map;

public class VIPUsersAdapter extends RecyclerView.Adapter<VIPUsersAdapter.ViewHolder> {
    /**
     * Held by reference and read on every bind and every tap. Item 0 still takes up the first
     * position and can supply the tile's photo.
     */
    private final List<Map<String, Object>> items;
    private final Activity activity;

    public VIPUsersAdapter(Activity activity, List<Map<String, Object>> items) {
        this.activity = activity;
        this.items = items;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_vip_user, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // The photo is loaded as a rounded image for every position, including the buy tile at 0.
        if (items.get(position).get("photo") != null) {
            PicassoCrutch.loadRoundedImage(activity, items.get(position).get("photo").toString(), holder.avatarIV);
        }

        // Position 0 hides the age whatever its item holds. Other rows show the age only when the
        // item has one.
        if (position == 0) {
            holder.buyViewsRL.setVisibility(View.VISIBLE);
            holder.yearTV.setVisibility(View.GONE);
        } else {
            holder.buyViewsRL.setVisibility(View.GONE);

            if (items.get(position).get("age") != null) {
                holder.yearTV.setText(RussianLangUtils.getAge(items.get(position).get("age").toString()));
                holder.yearTV.setVisibility(View.VISIBLE);
            } else {
                holder.yearTV.setVisibility(View.GONE);
            }
        }

        // The listener keeps the position from bind time and reads items at that index when
        // tapped.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // первый элемент - покупка просмотров
                if (position == 0) {
                    Intent i;
                    i = new Intent(activity, BuyViewsActivity.class);
                    activity.startActivity(i);
                } else {
                    // Any exception, for example from a missing user_id, is swallowed. The
                    // impression is sent only after the activity has started without error.
                    try {
                        Intent intent = new Intent(activity, BaseUserExtraNearActivity.class);
                        // The next screen gets an array with a single id and is told to select
                        // index 0 in it.
                        intent.putExtra("userSelectPosition", 0);
                        String[] strings = {items.get(position).get("user_id").toString()};
                        intent.putExtra("USERS", strings);
                        activity.startActivity(intent);

                        // Send event about VIP user
                        MyApi.newImpression(activity, items.get(position).get("user_id").toString());
                    } catch (Exception e) {
                    }
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Looks up the avatar, buy layout and age views once for each created holder.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public RoundedImageView avatarIV;
        public RelativeLayout buyViewsRL;
        public TextView yearTV;

        public ViewHolder(View itemView) {
            super(itemView);

            avatarIV = (RoundedImageView) itemView.findViewById(R.id.avatarIV);
            buyViewsRL = (RelativeLayout) itemView.findViewById(R.id.buyViewsRL);
            yearTV = (TextView) itemView.findViewById(R.id.yearTV);
        }
    }
}
