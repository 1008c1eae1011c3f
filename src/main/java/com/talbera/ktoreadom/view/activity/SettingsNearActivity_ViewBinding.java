/*
 * Binds each annotated view field of SettingsNearActivity to its view by id, and clears the fields
 * again on unbind. The constructor finds every view under a root view and casts it to the field's
 * type; unbind sets the same fields back to null so the activity no longer holds its views.
 */
package com.talbera.ktoreadom.view.activity;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talbera.ktoreadom.R;
import com.rey.material.widget.Switch;

public class SettingsNearActivity_ViewBinding implements Unbinder {
  private SettingsNearActivity target;

  public SettingsNearActivity_ViewBinding(SettingsNearActivity target) {
    // Uses the window's decor view as the root, so any id in the activity's content can be found.
    this(target, target.getWindow().getDecorView());
  }

  public SettingsNearActivity_ViewBinding(SettingsNearActivity target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if the id is missing or the view has another type; the quoted
    // field name goes into that error message.
    target.maleSW = Utils.findRequiredViewAsType(source, R.id.maleSW, "field 'maleSW'", Switch.class);
    target.femaleSW = Utils.findRequiredViewAsType(source, R.id.femaleSW, "field 'femaleSW'", Switch.class);
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.busySW = Utils.findRequiredViewAsType(source, R.id.busySW, "field 'busySW'", Switch.class);
    target.closedLSSW = Utils.findRequiredViewAsType(source, R.id.closedLSSW, "field 'closedLSSW'", Switch.class);
    target.minAgeValue = Utils.findRequiredViewAsType(source, R.id.minAgeValue, "field 'minAgeValue'", TextView.class);
    target.maxAgeValue = Utils.findRequiredViewAsType(source, R.id.maxAgeValue, "field 'maxAgeValue'", TextView.class);
    target.nameET = Utils.findRequiredViewAsType(source, R.id.nameET, "field 'nameET'", EditText.class);
  }

  @Override
  public void unbind() {
    SettingsNearActivity target = this.target;
    // A second unbind throws; target is cleared before the fields are reset.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.maleSW = null;
    target.femaleSW = null;
    target.toolbar = null;
    target.busySW = null;
    target.closedLSSW = null;
    target.minAgeValue = null;
    target.maxAgeValue = null;
    target.nameET = null;
  }
}
