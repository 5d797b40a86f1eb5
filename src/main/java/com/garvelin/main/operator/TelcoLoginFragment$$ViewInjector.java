/*
 * Attaches TelcoLoginFragment's six view fields to views looked up by id in a layout source, and
 * clears them again. inject asks the ButterKnife finder for each id in turn, fails with
 * IllegalStateException as soon as one is missing, and casts each found view to its field's type.
 * reset sets the same six fields back to null, so the fragment no longer holds on to the views.
 */
package com.garvelin.main.operator;

import android.view.View;

import butterknife.ButterKnife;

import com.garvelin.R;

public class TelcoLoginFragment$$ViewInjector {
  /**
   * Fields are assigned one at a time, in this order. If a lookup fails partway through, the
   * fields assigned before it keep their views and the later ones stay unset.
   */
  public static void inject(final ButterKnife.Finder finder, final TelcoLoginFragment target, Object source) {
    View view;
    view = finder.findById(source, R.id.code_layout);
    // Every one of these views is required. A null lookup stops the whole injection instead of
    // leaving that field null.
    if (view == null) {
      throw new IllegalStateException("Required view with id '"
          + "2131558727" + "' for field 'mCodeLayout' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.mCodeLayout = view;
    view = finder.findById(source, R.id.email_layout);
    if (view == null) {
      throw new IllegalStateException("Required view with id '"
          + "2131558729" + "' for field 'mEmailLayout' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.mEmailLayout = view;
    view = finder.findById(source, R.id.code_input);
    if (view == null) {
      throw new IllegalStateException("Required view with id '"
          + "2131558728" + "' for field 'mCodeInput' was not found. If this view is optional add '@Optional' annotation.");
    }
    // The cast throws ClassCastException if the view found under this id is not an EditText. The
    // same applies to the TextView and MobileNumberEntry casts below.
    target.mCodeInput = (android.widget.EditText) view;
    view = finder.findById(source, R.id.email_input);
    if (view == null) {
      throw new IllegalStateException("Required view with id '"
          + "2131558730" + "' for field 'mEmailInput' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.mEmailInput = (android.widget.EditText) view;
    view = finder.findById(source, R.id.telco_description);
    if (view == null) {
      throw new IllegalStateException("Required view with id '"
          + "2131558726" + "' for field 'mDescription' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.mDescription = (android.widget.TextView) view;
    view = finder.findById(source, R.id.mobile_number);
    if (view == null) {
      throw new IllegalStateException("Required view with id '"
          + "2131558734" + "' for field 'mMobileNumber' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.mMobileNumber = (com.garvelin.main.operator.MobileNumberEntry) view;
  }

  /**
   * Clears exactly the fields that inject sets, so no reference to the view is kept through these
   * fields.
   */
  public static void reset(TelcoLoginFragment target) {
    target.mCodeLayout = null;
    target.mEmailLayout = null;
    target.mCodeInput = null;
    target.mEmailInput = null;
    target.mDescription = null;
    target.mMobileNumber = null;
  }
}
