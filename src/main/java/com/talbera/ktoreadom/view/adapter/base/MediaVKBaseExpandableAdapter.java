/*
 * Gives BaseExpandableListAdapter subclasses the same two protected helpers, which forward their
 * arguments to a single MediaVKContent kept per adapter. One passes a BaseViewHolder with a row
 * view, the other an item with its response and content type. The getter exposes that same
 * instance to callers outside.
 */
package com.talbera.ktoreadom.view.adapter.base;

import android.app.Activity;
import android.view.View;
import android.widget.BaseExpandableListAdapter;

import java.util.Map;

public abstract class MediaVKBaseExpandableAdapter extends BaseExpandableListAdapter {
    private MediaVKContent mediaVKContent = new MediaVKContent();


    protected void setupFields(Activity activity, Map<String, Object> response, Map<String, Object> item, MediaVKContent.BaseViewHolder baseViewHolder, MediaVKContent.ContentType contentType) {
        mediaVKContent.setupFields(activity, response, item, baseViewHolder, contentType);
    }

    protected void initBaseFields(MediaVKContent.BaseViewHolder baseViewHolder, View convertView) {
        mediaVKContent.initBaseFields(baseViewHolder, convertView);
    }

    /**
     * Returns the instance the helpers use, not a new one.
     */
    public MediaVKContent getMediaVKContent() {
        return mediaVKContent;
    }
}
