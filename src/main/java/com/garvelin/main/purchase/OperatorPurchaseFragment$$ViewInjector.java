/*
 * Binds the views of an inflated OperatorPurchaseFragment layout to that fragment's fields, and
 * clears them again. inject looks up six ids through the Finder against the given source. It casts
 * each view to its field's widget type, and it throws IllegalStateException as soon as one id is
 * absent. reset nulls the same six fields, so the fragment keeps no view references after its view
 * is gone.
 */
package com.garvelin.main.purchase;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.garvelin.R;
import com.garvelin.main.operator.MobileNumberEntry;

public class OperatorPurchaseFragment$$ViewInjector {
  /**
   * Lookups run in field order. If a view is missing, the exception leaves every later field
   * unassigned, while the earlier fields stay set on the target.
   */
  public static void inject(ButterKnife.Finder finder, final OperatorPurchaseFragment target, Object source) {
    View view;
    view = finder.findById(source, R.id.payWallHeader);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131558861' for field 'mImageView' was not found. If this view is optional add '@Optional' annotation.");
    }
    // Each cast fails with ClassCastException if the layout puts a different widget type under
    // that id, for example a plain View where MobileNumberEntry is expected.
    target.mImageView = (ImageView) view;
    view = finder.findById(source, R.id.paywall_subscription);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131558863' for field 'mPaySubscription' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.mPaySubscription = (TextView) view;
    view = finder.findById(source, R.id.mobile_number_paywall);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131558864' for field 'mMobileNumber' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.mMobileNumber = (MobileNumberEntry) view;
    view = finder.findById(source, R.id.statusTextView);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131558865' for field 'mSubStatusView' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.mSubStatusView = (TextView) view;
    view = finder.findById(source, R.id.subscribe);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131558866' for field 'subscribe' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.subscribe = (Button) view;
    view = finder.findById(source, R.id.lv);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131558849' for field 'lv' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.lv = (ListView) view;
  }

  /**
   * This must null exactly the fields that inject assigns, so adding or removing a binding means
   * changing both methods together.
   */
  public static void reset(OperatorPurchaseFragment target) {
    target.mImageView = null;
    target.mPaySubscription = null;
    target.mMobileNumber = null;
    target.mSubStatusView = null;
    target.subscribe = null;
    target.lv = null;
  }
}
