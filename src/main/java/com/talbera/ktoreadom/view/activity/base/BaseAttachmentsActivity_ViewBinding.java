/*
 * Binds BaseAttachmentsActivity's recyclerView field by looking up R.id.recyclerView in a root
 * view, which is the window's decor view when none is given. unbind clears the field and the
 * binding's own reference to the activity, so a second unbind throws IllegalStateException.
 */
package com.talbera.ktoreadom.view.activity.base;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talbera.ktoreadom.R;

public class BaseAttachmentsActivity_ViewBinding implements Unbinder {
    private BaseAttachmentsActivity target;

    public BaseAttachmentsActivity_ViewBinding(BaseAttachmentsActivity target) {
        // Searches the whole window, so the activity's content view must already be set.
        this(target, target.getWindow().getDecorView());
    }

    public BaseAttachmentsActivity_ViewBinding(BaseAttachmentsActivity target, View source) {
        this.target = target;

        target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerView, "field 'recyclerView'", RecyclerView.class);
    }

    @Override
    public void unbind() {
        BaseAttachmentsActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.recyclerView = null;
    }
}
