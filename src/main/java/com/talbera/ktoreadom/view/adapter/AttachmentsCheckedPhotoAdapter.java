/*
 * Shows attachment candidates as square previews with a check mark and lets the user check at most
 * ten of them. Items arrive through addItems as maps. mItems and checkedList are parallel lists,
 * so index i of one belongs to index i of the other, and every add or reset keeps them the same
 * length. getSelected walks both lists to collect the checked maps, and a click flips one flag and
 * rebinds that cell alone. The RecyclerView passed in stays hidden while the adapter holds no
 * items.
 */
package com.talbera.ktoreadom.view.adapter;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.talbera.ktoreadom.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Квадратные превью фото и видео с отметкой выбора (близнец AttachmentsCheckedMusicAdapter).
 * Локальные фото приходят с IMAGE (путь к файлу), фото и видео ВКонтакте - со своими photo_*.
 */
public class AttachmentsCheckedPhotoAdapter extends RecyclerView.Adapter<AttachmentsCheckedPhotoAdapter.SimpleViewHolder> {
    public static final String IMAGE = "IMAGE";
    public static final String TYPE = "TYPE";
    public static final String TYPE_VIDEO = "video";

    private final Context mContext;
    private final List<Map<String, Object>> mItems = new ArrayList<>();
    private final RecyclerView attachmentsTWV;
    /**
     * setAllUnselected replaces this whole list, so no code should keep a reference to the old
     * one.
     */
    private List<Boolean> checkedList = new ArrayList<>();

    /**
     * Both stay null unless set; cells get a computed square size only when both are set.
     */
    private Integer widthScreen;
    private Integer numColumns;

    public static class SimpleViewHolder extends RecyclerView.ViewHolder {
        public final ImageView imageView1;
        public final ImageView stateIV;
        public final TextView titleTV;

        public SimpleViewHolder(View view) {
            super(view);
            imageView1 = view.findViewById(R.id.imageView1);
            stateIV = view.findViewById(R.id.stateIV);
            titleTV = view.findViewById(R.id.titleTV);
        }
    }

    public AttachmentsCheckedPhotoAdapter(Context context, RecyclerView attachmentsTWV) {
        mContext = context;
        this.attachmentsTWV = attachmentsTWV;
        // No items exist yet, so this always hides attachmentsTWV until the first addItems.
        checkUploadAttachments();
    }

    public void addItems(List<Map<String, Object>> objs) {
        for (Map<String, Object> o : objs) {
            mItems.add(o);
            // Each new item starts unchecked, which keeps checkedList exactly as long as mItems.
            checkedList.add(false);
        }
        notifyDataSetChanged();
        checkUploadAttachments();
    }

    private void checkUploadAttachments() {
        attachmentsTWV.setVisibility(getItemCount() == 0 ? View.GONE : View.VISIBLE);
    }

    public List<Map<String, Object>> getSelected() {
        List<Map<String, Object>> list = new ArrayList<>();
        for (int i = 0; i < checkedList.size(); i++) {
            if (checkedList.get(i)) list.add(mItems.get(i));
        }
        return list;
    }

    public void setAllUnselected() {
        checkedList = new ArrayList<>();
        // Rebuilt with one false per item, so the lengths still match after the reset.
        for (Map<String, Object> o : mItems) checkedList.add(false);
        notifyDataSetChanged();
    }

    @Override
    public SimpleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_checked_photo, parent, false);
        // Без ширины экрана (лента в PickAttachments) остаётся размер из разметки
        if (widthScreen != null && numColumns != null) {
            // This is integer division: 1080 px over 3 columns gives 360 px squares, and over 7
            // columns gives 154, which leaves a few pixels unused.
            view.getLayoutParams().width = view.getLayoutParams().height = widthScreen / numColumns;
        }
        return new SimpleViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final SimpleViewHolder holder, final int position) {
        Map<String, Object> item = mItems.get(position);
        // IMAGE wins. Otherwise the first non-null key in the array's order is used, so a map
        // holding photo_320 and photo_604 loads photo_320.
        Object url = item.get(IMAGE);
        for (String key : new String[]{"photo_130", "photo_320", "photo_604", "photo_75", "photo_640"}) {
            if (url == null) url = item.get(key);
        }
        // Clearing the image first stops a reused holder from showing the previous item's picture
        // when this item has no URL.
        holder.imageView1.setImageDrawable(null);
        if (url != null) {
            Glide.with(mContext)
                    .load(url.toString())
                    .centerCrop()
                    .placeholder(new ColorDrawable(mContext.getResources().getColor(R.color.blue_dark_empty_photo)))
                    .into(holder.imageView1);
        }
        boolean isVideo = TYPE_VIDEO.equals(item.get(TYPE));
        holder.titleTV.setVisibility(isVideo ? View.VISIBLE : View.GONE);
        // Non-video cells and untitled videos get empty text, so no earlier title is left behind.
        holder.titleTV.setText(isVideo && item.get("title") != null ? item.get("title").toString() : "");
        holder.stateIV.setImageResource(checkedList.get(position)
                ? R.drawable.ic_check_fill_24dp : R.drawable.ic_check_empty_gray_24dp);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only checking is limited and unchecking is always allowed. With ten already
                // checked, an eleventh tap shows the toast and changes nothing.
                if (!checkedList.get(position) && getSelected().size() >= 10) {
                    Toast.makeText(mContext, "Максимум 10 вложений", Toast.LENGTH_LONG).show();
                } else {
                    checkedList.set(position, !checkedList.get(position));
                    // Rebinds this cell only, which redraws its check mark.
                    notifyItemChanged(position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    public void setWidthScreen(Integer widthScreen) {
        this.widthScreen = widthScreen;
    }

    /**
     * Size is applied only in onCreateViewHolder, so this setting affects only cells created
     * afterwards.
     */
    public void setNumColumns(Integer numColumns) {
        this.numColumns = numColumns;
    }
}
