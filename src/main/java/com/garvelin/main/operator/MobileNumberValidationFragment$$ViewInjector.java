/*
 * Binds the code input and the resend button of MobileNumberValidationFragment from views looked
 * up by the given finder, and clears those bindings again.
 */
package com.garvelin.main.operator;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import butterknife.ButterKnife;

import com.garvelin.R;

public class MobileNumberValidationFragment$$ViewInjector {
  /**
   * Each lookup must find its view or an IllegalStateException is thrown, so a layout without
   * either id fails during injection.
   */
  public static void inject(ButterKnife.Finder finder, final MobileNumberValidationFragment target, Object source) {
    View view;
    view = finder.findById(source, R.id.code_input);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131558728' for field 'mCodeInput' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.mCodeInput = (EditText) view;
    view = finder.findById(source, R.id.resend);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131558920' for field 'mResend' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.mResend = (Button) view;
  }

  /**
   * Nulls both fields so the fragment no longer holds the views.
   */
  public static void reset(MobileNumberValidationFragment target) {
    target.mCodeInput = null;
    target.mResend = null;
  }
}
