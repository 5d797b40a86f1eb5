/*
 * Binds the record, record-state and quit views by id from the given source and throws
 * IllegalStateException as soon as any one is missing. Clicks on the record view call the target's
 * record(), and clicks on the quit view call quit(). Only the record and record-state views are
 * stored in the target's fields, and reset() clears them again.
 */
package com.garvelin.main.record;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.garvelin.R;

public class RecordVoiceActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final RecordVoiceActivity target, Object source) {
    View view;
    // Each lookup is checked before use, so a missing view fails here instead of leaving a null
    // field or a click that never gets bound.
    view = finder.findById(source, R.id.btn_record);
    if (view == null) {
      throw new IllegalStateException("Required view with id '" 
        + "2131558575" + "' for field 'btnRecord' and method 'record' was not found."
          + " If this view is optional add '@Optional' annotation.");
    }
    target.btnRecord = view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View p0
        ) {
          target.record();
        }
      });
    view = finder.findById(source, R.id.record_state);
    if (view == null) {
      throw new IllegalStateException("Required view with id '" 
        + "2131558576" + "' for field 'mTextRecordState' was not found."
          + " If this view is optional add '@Optional' annotation.");
    }
    target.mTextRecordState = (TextView) view;
    view = finder.findById(source, R.id.record_quit);
    if (view == null) {
      throw new IllegalStateException("Required view with id '" 
        + "2131558562" + "' for method 'quit' was not found."
          + " If this view is optional add '@Optional' annotation.");
    }
    // The quit view is not stored in a field, so this listener is its only link to the target.
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View p0
        ) {
          target.quit();
        }
      });
  }

  /**
   * Only the stored fields are cleared; the click listeners set in inject stay on their views.
   */
  public static void reset(RecordVoiceActivity target) {
    target.btnRecord = null;
    target.mTextRecordState = null;
  }
}
