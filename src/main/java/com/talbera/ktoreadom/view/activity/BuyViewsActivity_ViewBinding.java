/*
 * Fills and clears BuyViewsActivity's five button fields by looking up views by id under a root
 * view. The one-argument constructor uses the window's decor view as the root, and unbind nulls
 * the fields and may be called only once.
 */
package com.talbera.ktoreadom.view.activity;

import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talbera.ktoreadom.R;

public class BuyViewsActivity_ViewBinding implements Unbinder {
    private BuyViewsActivity target;

    public BuyViewsActivity_ViewBinding(BuyViewsActivity target) {
        // The decor view reaches every view in the activity's layout, so setContentView must
        // already have run.
        this(target, target.getWindow().getDecorView());
    }

    public BuyViewsActivity_ViewBinding(BuyViewsActivity target, View source) {
        this.target = target;

        // findRequiredViewAsType throws if the view is missing or of another type; the quoted text
        // names the field in that error.
        target.buy10BTN = Utils.findRequiredViewAsType(source, R.id.buy10BTN, "field 'buy10BTN'", Button.class);
        target.buy50BTN = Utils.findRequiredViewAsType(source, R.id.buy50BTN, "field 'buy50BTN'", Button.class);
        target.buy100BTN = Utils.findRequiredViewAsType(source, R.id.buy100BTN, "field 'buy100BTN'", Button.class);
        target.buy500BTN = Utils.findRequiredViewAsType(source, R.id.buy500BTN, "field 'buy500BTN'", Button.class);
        target.buy1000BTN = Utils.findRequiredViewAsType(source, R.id.buy1000BTN, "field 'buy1000BTN'", Button.class);
    }

    @Override
    public void unbind() {
        BuyViewsActivity target = this.target;
        // A second unbind throws instead of silently doing nothing.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // Cleared before the fields so that a repeated call is detected.
        this.target = null;

        target.buy10BTN = null;
        target.buy50BTN = null;
        target.buy100BTN = null;
        target.buy500BTN = null;
        target.buy1000BTN = null;
    }
}
