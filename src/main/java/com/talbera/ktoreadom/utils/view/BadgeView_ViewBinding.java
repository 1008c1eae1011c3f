/*
 * Fills in a BadgeView's default badge color from resources. Each constructor ends in the Context
 * overload, which reads R.color.colorAccent through ContextCompat and writes it into the target's
 * DEFAULT_BADGE_COLOR field, and unbind has nothing to release.
 */
package com.talbera.ktoreadom.utils.view;

import android.content.Context;
import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.core.content.ContextCompat;

import butterknife.Unbinder;

import com.talbera.ktoreadom.R;

public class BadgeView_ViewBinding implements Unbinder {
  @UiThread
  public BadgeView_ViewBinding(BadgeView target) {
    this(target, target.getContext());
  }

  @UiThread
  @Deprecated
  public BadgeView_ViewBinding(BadgeView target, View source) {
    // The source view is used only to reach a Context.
    this(target, source.getContext());
  }

  @UiThread
  public BadgeView_ViewBinding(BadgeView target, Context context) {
    target.DEFAULT_BADGE_COLOR = ContextCompat.getColor(context, R.color.colorAccent);
  }

  @Override
  @CallSuper
  public void unbind() {
  }
}
