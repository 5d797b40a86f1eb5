/*
 * Copies the five views a MobileLoginFragment needs from an inflated layout into its fields, and
 * clears them again. inject looks up each id through the ButterKnife finder in a fixed order and
 * throws IllegalStateException naming the field if a view is missing; reset nulls the same five
 * fields.
 */
package com.garvelin.main.operator;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.garvelin.R;

public class MobileLoginFragment$$ViewInjector
  {

      /**
       * Fields are assigned as each lookup succeeds, so when a later view is missing the earlier
       * fields are already set when the exception is thrown. The EditText and TextView casts
       * require those ids to name views of those types, or a ClassCastException follows.
       */
      public static void inject(ButterKnife.Finder finder, final MobileLoginFragment target, Object source) {
      View view;

      view = finder.findById(source, R.id.code_layout);
      if (view == null) {
        throw new IllegalStateException("Required view with id \'" + "2131558727" + "\' for field 'mCodeLayout' was not found. If this view is optional add '@Optional' annotation.");
      }
      target.mCodeLayout = view;

      view = finder.findById(source, R.id.email_layout);
      if (view == null) {
        throw new IllegalStateException("Required view with id \'" + "2131558729" + "\' for field 'mEmailLayout' was not found. If this view is optional add '@Optional' annotation.");
      }
      target.mEmailLayout = view;

      view = finder.findById(source, R.id.code_input);
      if (view == null) {
        throw new IllegalStateException("Required view with id \'" + "2131558728" + "\' for field 'mCodeInput' was not found. If this view is optional add '@Optional' annotation.");
      }
      target.mCodeInput = (EditText) view;

      view = finder.findById(source, R.id.email_input);
      if (view == null) {
        throw new IllegalStateException("Required view with id \'" + "2131558730" + "\' for field 'mEmailInput' was not found. If this view is optional add '@Optional' annotation.");
      }
      target.mEmailInput = (EditText) view;

      view = finder.findById(source, R.id.telco_description);
      if (view == null) {
        throw new IllegalStateException("Required view with id \'" + "2131558726" + "\' for field 'mDescription' was not found. If this view is optional add '@Optional' annotation.");
      }
      target.mDescription = (TextView) view;
    }


     /**
      * Clears exactly the fields inject assigns, so none of them still holds a view afterwards.
      */
     public static void reset(MobileLoginFragment target) {
      target.mCodeLayout = null;
      target.mEmailLayout = null;
      target.mCodeInput = null;
      target.mEmailInput = null;
      target.mDescription = null;
    }
  }
