/*
 * Binds the five views of PlayPurchaseFragment's paywall layout to its fields, and clears them
 * again. inject looks up each view by id through the given finder in a fixed order and casts it to
 * the field's type. The first id that is not found throws an IllegalStateException: fields bound
 * before that point stay set and the rest are left untouched. reset sets all five fields back to
 * null.
 */
package com.garvelin.main.purchase;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.garvelin.R;

public class PlayPurchaseFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final PlayPurchaseFragment target, Object source) {
    View view;
    view = finder.findById(source, R.id.payWallHeader);
    // Every lookup is required, with no optional path, so a layout without this id fails injection
    // here.
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131558861' for field 'mImageView' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.mImageView = (ImageView) view;
    view = finder.findById(source, R.id.payButton);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131558879' for field 'mPayButton' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.mPayButton = (Button) view;
    view = finder.findById(source, R.id.paywall_subscription);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131558863' for field 'mPaySubscription' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.mPaySubscription = (TextView) view;
    view = finder.findById(source, R.id.statusTextView);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131558865' for field 'mSubStatusView' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.mSubStatusView = (TextView) view;
    view = finder.findById(source, R.id.paywall_image);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131558862' for field 'mIcon' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.mIcon = (ImageView) view;
  }

  /**
   * After reset, any use of these fields before another inject call finds null.
   */
  public static void reset(PlayPurchaseFragment target) {
    target.mImageView = null;
    target.mPayButton = null;
    target.mPaySubscription = null;
    target.mSubStatusView = null;
    target.mIcon = null;
  }
}
