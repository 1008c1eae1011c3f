/*
 * Connects SearchNearFragment's usersGV field to the ObservableGridView with id usersGV under the
 * source view, failing when it is absent or of another type; unbind clears the field and drops the
 * target, and a second call throws IllegalStateException.
 */
package com.talbera.ktoreadom.view.fragment;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talbera.ktoreadom.R;
import com.github.ksoichiro.android.observablescrollview.ObservableGridView;

public class SearchNearFragment_ViewBinding implements Unbinder {
  private SearchNearFragment target;

  public SearchNearFragment_ViewBinding(SearchNearFragment target, View source) {
    this.target = target;

    target.usersGV = Utils.findRequiredViewAsType(source, R.id.usersGV, "field 'usersGV'", ObservableGridView.class);
  }

  @Override
  public void unbind() {
    SearchNearFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.usersGV = null;
  }
}
