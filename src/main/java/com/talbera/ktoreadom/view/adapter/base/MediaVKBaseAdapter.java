/*
 * Gives BaseAdapter subclasses two protected helpers that forward their arguments to a single
 * MediaVKContent kept per adapter. One helper passes a BaseViewHolder with a row view; the other
 * passes an item with its response and a content type.
 */
package com.talbera.ktoreadom.view.adapter.base;

import android.app.Activity;
import android.view.View;
import android.widget.BaseAdapter;

import java.util.Map;

public abstract class MediaVKBaseAdapter extends BaseAdapter {
    /**
     * Created with the adapter, and shared by every call to both helpers.
     */
    private MediaVKContent mediaVKContent = new MediaVKContent();


    protected void setupFields(Activity activity, Map<String, Object> response, Map<String, Object> item, MediaVKContent.BaseViewHolder baseViewHolder, MediaVKContent.ContentType contentType) {
        mediaVKContent.setupFields(activity, response, item, baseViewHolder, contentType);
    }

    protected void initBaseFields(MediaVKContent.BaseViewHolder baseViewHolder, View convertView) {
        mediaVKContent.initBaseFields(baseViewHolder, convertView);
    }
}
