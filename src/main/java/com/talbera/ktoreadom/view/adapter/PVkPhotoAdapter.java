/*
 * Feeds a mixed list of photos and videos to an asymmetric grid built on AGVRecyclerViewAdapter.
 * Each DemoItem carries a map. Type "photo" loads its "link" with Glide and hides the video
 * overlay; any other type shows the overlay and title and loads the largest preview available.
 * Taps on the image go to the OnItemClickListener with the position and whether the entry is a
 * video. View types alternate by position and are passed into ViewHolder construction.
 */
package com.talbera.ktoreadom.view.adapter;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talbera.ktoreadom.R;
import com.talbera.ktoreadom.core.loging.L;
import com.talbera.ktoreadom.utils.asymmetricgridviev.DemoItem;
import com.talbera.ktoreadom.utils.asymmetricgridviev.ViewHolder;
import com.talbera.ktoreadom.utils.asymmetricgridviev.lib.AGVRecyclerViewAdapter;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;

import java.util.List;
import java.util.Map;

public class PVkPhotoAdapter extends AGVRecyclerViewAdapter<ViewHolder> {

    Context ctx;
    LayoutInflater lInflater;
    List<DemoItem> imageLinks;

    private final OnItemClickListener onItemClickListener;
    /**
     * Callback for a tapped cell: i is the adapter position, and isVideo is true for any entry
     * whose type is not "photo", including one with no type.
     */
    public interface OnItemClickListener {
        void clickItem(Integer i, Boolean isVideo);
    }

    public PVkPhotoAdapter(Context context, List<DemoItem> photos, OnItemClickListener onItemClickListener){
        ctx = context;
        imageLinks = photos;
        this.onItemClickListener = onItemClickListener;
    }
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Log.d("RecyclerViewActivity", "onCreateView");

        // viewType comes from getItemViewType, so holders are built with 1 at even positions and 0
        // at odd ones.
        return new ViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        L.d("onBindViewHolder = " + position);
        // The map is read fresh on each bind, so the branch below is chosen per position, not per
        // holder.
        final Map<String, Object> photoInfo = imageLinks.get(position).getPhotoInfo();
        String link;
        // Only an exact "photo" type takes this branch; a null type or any other value is treated
        // as a video.
        if (photoInfo.get("type") != null && photoInfo.get("type").equals("photo")){
            // Photo entries must carry a "link" value. A holder that showed a video hides its panel.
            link = photoInfo.get("link").toString();
            holder.videoPanelRL.setVisibility(View.GONE);
            holder.videoPlayIV.setVisibility(View.GONE);
            Glide.with(ctx)
                    .load(link)
                    .centerCrop()
                    .placeholder(new ColorDrawable(ctx.getResources()
                                    .getColor(R.color.blue_dark_empty_photo))
                    )
                    .crossFade()

                    .into(new GlideDrawableImageViewTarget(holder.image) {
                        @Override
                        public void onResourceReady(GlideDrawable drawable, GlideAnimation<? super GlideDrawable> anim) {
                            super.onResourceReady(drawable, anim);
                            if (ctx == null) return;
                            holder.image.setImageDrawable(drawable);
                        }

                        @Override
                        public void onLoadFailed(Exception e, Drawable errorDrawable) {
                            super.onLoadFailed(e, errorDrawable);
                        }
                    });
        } else {
            // A holder reused from a photo needs its overlay shown again, reversing the GONE calls
            // in the photo branch.
            holder.videoPanelRL.setVisibility(View.VISIBLE);
            holder.videoPlayIV.setVisibility(View.VISIBLE);
            if (photoInfo.get("title") != null) holder.titleTV
                    .setText(photoInfo.get("title").toString());
            // Picks the largest preview present: photo_640, then photo_320, then photo_130. If
            // none is present, an empty link is passed to Glide.
            if (photoInfo.get("photo_640") != null) link = photoInfo.get("photo_640").toString();
            else if (photoInfo.get("photo_320") != null) link = photoInfo.get("photo_320").toString();
            else if (photoInfo.get("photo_130") != null) link = photoInfo.get("photo_130").toString();
            else link = "";

            Glide.with(ctx)
                    .load(link)
                    .centerCrop()
                    .placeholder(new ColorDrawable(ctx.getResources().getColor(R.color.blue_dark_empty_photo))
                    )
                    .crossFade()
                    .into(new GlideDrawableImageViewTarget(holder.image) {
                        @Override
                        public void onResourceReady(GlideDrawable drawable, GlideAnimation<? super GlideDrawable> anim) {
                            super.onResourceReady(drawable, anim);
                            if (ctx == null) return;
                            holder.image.setImageDrawable(drawable);
                        }

                        @Override
                        public void onLoadFailed(Exception e, Drawable errorDrawable) {
                            super.onLoadFailed(e, errorDrawable);
                        }
                    });
        }

        // A new listener is set on each bind and replaces the one from the holder's previous
        // position. It uses the position and photoInfo captured for this bind.
        holder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the same rule as the bind branch: anything other than type "photo" is
                // reported as a video.
                if (photoInfo.get("type") == null || !photoInfo.get("type").equals("photo"))
                    onItemClickListener.clickItem(position, true);
                else
                    onItemClickListener.clickItem(position, false);

            }
        });
    }

    @Override
    public int getItemViewType(int position) {
        // Alternates layouts by position: even positions are type 1 and odd positions type 0, so
        // positions 0, 1, 2 give 1, 0, 1.
        return (position % 2 == 0 ? 1 : 0);
    }

    @Override
    public int getItemCount() {
        // Size of the caller's list, read live on each call.
        return imageLinks.size();
    }

    /**
     * Gives the grid library the DemoItem at a position.
     */
    @Override
    public DemoItem getItem(int position) {
        return imageLinks.get(position);
    }
}
