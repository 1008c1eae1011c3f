/*
 * Shows a grid of images, one square cell per URL in imageLinks, loaded through Glide with a
 * centre crop, cross-fade and a solid colour placeholder. Cell size comes from widthScreen and
 * numColumns, which the caller sets before cells are bound; with the defaults of 0 and 1 each cell
 * is 0 pixels wide. Recycled cells keep their ImageView in a ViewHolder tag.
 */
package com.talbera.ktoreadom.view.adapter;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.talbera.ktoreadom.R;
import com.bumptech.glide.Glide;

import java.util.List;

public class GalleryAdapter extends BaseAdapter {

    Context ctx;
    LayoutInflater lInflater;
    List<String> imageLinks;
    private Integer widthScreen = 0;
    private Integer numColumns = 1;

    public GalleryAdapter(Context context, List<String> imageLinks) {
        ctx = context;
        this.imageLinks = imageLinks;
        lInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return imageLinks.size();
    }

    @Override
    public String getItem(int position) {
        return imageLinks.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        GalleryAdapter.ViewHolder holder;
        if (view == null) {
            view = lInflater.inflate(R.layout.photo_item, parent, false);
            holder = new ViewHolder();
            holder.imageView1 = (ImageView) view.findViewById(R.id.imageView1);
            view.setTag(holder);
        } else {
            holder = (GalleryAdapter.ViewHolder) view.getTag();
        }
        String link = getItem(position);
        // Both values are integers, so the quotient is truncated before Math.round sees it: 1080
        // over 3 columns gives 360, and 1000 over 3 gives 333; numColumns must be non-zero.
        int imageSize = Math.round(widthScreen / numColumns);
        // Square layout params are set on every bind, so a recycled cell picks up changes to width
        // or column count.
        holder.imageView1.setLayoutParams(new RelativeLayout.LayoutParams(imageSize, imageSize));
        // A null or empty link starts no load.
        if (link != null && !link.isEmpty()) {
            Glide.with(ctx).load(link).centerCrop()
                    .placeholder(new ColorDrawable(ctx.getResources().getColor(R.color.blue_dark_empty_photo)))
                    .crossFade()
                    .into(holder.imageView1);
        }
        return view;
    }

    public Integer getWidthScreen() {
        return widthScreen;
    }

    /**
     * Takes effect only for cells bound afterwards; no redraw is requested here.
     */
    public void setWidthScreen(Integer widthScreen) {
        this.widthScreen = widthScreen;
    }

    public Integer getNumColumns() {
        return numColumns;
    }

    /**
     * Like the width, used only for cells bound after the change.
     */
    public void setNumColumns(Integer numColumns) {
        this.numColumns = numColumns;
    }

    public List<String> getImageLinks() {
        return imageLinks;
    }

    static class ViewHolder {
        public ImageView imageView1;
    }
}
