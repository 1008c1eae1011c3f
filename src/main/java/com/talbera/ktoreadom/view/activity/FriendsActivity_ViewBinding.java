/*
 * Fills and clears FriendsActivity's list and toolbar fields by id lookup under a root view. The
 * one-argument constructor uses the decor view as the root, and unbind may run only once.
 */
package com.talbera.ktoreadom.view.activity;

import android.view.View;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talbera.ktoreadom.R;

public class FriendsActivity_ViewBinding implements Unbinder {
    private FriendsActivity target;

    public FriendsActivity_ViewBinding(FriendsActivity target) {
        // Requires the content view to be set, because the lookups search the decor view.
        this(target, target.getWindow().getDecorView());
    }

    public FriendsActivity_ViewBinding(FriendsActivity target, View source) {
        this.target = target;

        target.usersLV = Utils.findRequiredViewAsType(source, R.id.usersLV, "field 'usersLV'", ListView.class);
        target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    }

    @Override
    public void unbind() {
        FriendsActivity target = this.target;
        // A second call throws instead of clearing again.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.usersLV = null;
        target.toolbar = null;
    }
}
