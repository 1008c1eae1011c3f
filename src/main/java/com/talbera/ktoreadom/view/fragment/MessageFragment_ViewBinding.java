/*
 * Connects MessageFragment's talksLV field to the RecyclerView with id talksLV under the source
 * view, failing if it is absent or of another type; unbind clears the field and the target, and a
 * second unbind throws.
 */
package com.talbera.ktoreadom.view.fragment;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.talbera.ktoreadom.R;

public class MessageFragment_ViewBinding implements Unbinder {
  private MessageFragment target;

  public MessageFragment_ViewBinding(MessageFragment target, View source) {
    this.target = target;

    target.talksLV = Utils.findRequiredViewAsType(source, R.id.talksLV, "field 'talksLV'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    MessageFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.talksLV = null;
  }
}
