/*
 * Binds the seven required views of a MessageFragment from a view source into its package-visible
 * fields, and clears them again. inject looks each id up through the ButterKnife finder, throws
 * IllegalStateException at the first id that is not found, and casts each found view to its
 * field's widget type. reset nulls the same seven fields, so the two methods and the @InjectView
 * annotations in MessageFragment have to name the same set of fields.
 */
package com.garvelin.main.home.conversations;

import android.view.View;

import butterknife.ButterKnife;

import com.garvelin.R;

public class MessageFragment$$ViewInjector {
  /**
   * Lookups run in a fixed order, so a missing view stops injection with the earlier fields
   * already assigned and the later ones untouched. A view of a different class fails at its cast
   * with ClassCastException rather than with the message below.
   */
  public static void inject(ButterKnife.Finder finder, final com.garvelin.main.home.conversations.MessageFragment target, Object source) {
    View view;
    view = finder.findById(source, R.id.post_photo_layout);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131558707' for field 'mTextLayout' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.mTextLayout = (android.widget.FrameLayout) view;
    view = finder.findById(source, R.id.post_bottom_btn_plus);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131558706' for field 'mButtonPlus' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.mButtonPlus = (android.widget.ImageButton) view;
    view = finder.findById(source, R.id.hold_btn_voice);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131558710' for field 'mButtonHoldVoice' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.mButtonHoldVoice = (android.widget.ImageButton) view;
    view = finder.findById(source, R.id.post_bottom_btn_sticker);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131558709' for field 'stickerButton' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.stickerButton = (android.widget.ImageButton) view;
    view = finder.findById(source, R.id.bottom_bar_inside);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131558704' for field 'bottomBarInside' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.bottomBarInside = (android.widget.LinearLayout) view;
    view = finder.findById(source, R.id.record_hint);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131558705' for field 'recordHintBtn' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.recordHintBtn = (android.widget.TextView) view;
    view = finder.findById(source, R.id.text_input);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131558708' for field 'textInput' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.textInput = (android.widget.EditText) view;
  }

  /**
   * Clears each field that inject assigns; it does not check whether inject ran first.
   */
  public static void reset(com.garvelin.main.home.conversations.MessageFragment target) {
    target.mTextLayout = null;
    target.mButtonPlus = null;
    target.mButtonHoldVoice = null;
    target.stickerButton = null;
    target.bottomBarInside = null;
    target.recordHintBtn = null;
    target.textInput = null;
  }
}
