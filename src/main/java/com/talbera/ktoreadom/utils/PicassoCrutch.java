/*
 * Loads an image from a URL into a RoundedImageView through Glide, center-cropped, with a fade-in
 * and a placeholder shown while loading. A subclassed GlideDrawableImageViewTarget receives the
 * loaded drawable and also sets it on the view directly.
 */
package com.talbera.ktoreadom.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.talbera.ktoreadom.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.makeramen.RoundedImageView;

public class PicassoCrutch {

    public static void loadRoundedImage(Context context, String url, final RoundedImageView imageView) {
        // Any exception thrown while building or starting the request is caught and dropped, so
        // the caller is never told and the view keeps whatever it showed before.
        try {
            Glide.with(context)
                    .load(url)
                    .centerCrop()
                    .placeholder(R.drawable.ic_account_box_56dp)
                    .crossFade()
                    .into(new GlideDrawableImageViewTarget(imageView) {
                        @Override
                        public void onResourceReady(GlideDrawable drawable, GlideAnimation<? super GlideDrawable> animation) {
                            super.onResourceReady(drawable, animation);
                            // The drawable is set on the view by hand after the superclass call,
                            // so the decoded image ends up on this exact view whatever the target
                            // did first.
                            imageView.setImageDrawable(drawable);
                        }

                        @Override
                        public void onLoadFailed(Exception e, Drawable errorDrawable) {
                            // Failure only defers to the superclass and adds no handling of its
                            // own.
                            super.onLoadFailed(e, errorDrawable);
                        }
                    });
        } catch (Exception e) {

        }
    }
}
