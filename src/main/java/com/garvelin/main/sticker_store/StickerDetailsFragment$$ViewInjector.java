/*
 * Binds the seven views of the sticker details screen into the fragment's fields and clears them
 * again. inject looks up each view by resource id through the ButterKnife finder. It throws
 * IllegalStateException as soon as one is absent, and casts each found view to its field's widget
 * type. reset is the counterpart: it nulls the same seven fields.
 */
package com.garvelin.main.sticker_store;

import android.view.View;

import butterknife.ButterKnife;

import com.garvelin.R;

public class StickerDetailsFragment$$ViewInjector {
  /**
   * source is whatever the finder searches, here the inflated root view. Lookups run in field
   * order, so the first missing view aborts the call; fields assigned before it stay set, and
   * later ones stay unset.
   */
  public static void inject(final ButterKnife.Finder finder, final com.garvelin.main.sticker_store.StickerDetailsFragment target, Object source) {
    View view;
    // The one view local is reused for every lookup. Each result is null-checked before the cast,
    // so a view of the wrong widget type surfaces as a ClassCastException rather than this
    // message.
    view = finder.findById(source, R.id.sticker_detail_preview);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131558719' for field 'mPreview' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.mPreview = (com.garvelin.stickers.AnimationView) view;
    view = finder.findById(source, R.id.sticker_detail_play);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131558720' for field 'mBtnPlay' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.mBtnPlay = (android.widget.ImageButton) view;
    view = finder.findById(source, R.id.sticker_detail_title);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131558722' for field 'mTitle' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.mTitle = (android.widget.TextView) view;
    view = finder.findById(source, R.id.sticker_detail_description);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131558723' for field 'mDescription' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.mDescription = (android.widget.TextView) view;
    view = finder.findById(source, R.id.sticker_detail_progress);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131558721' for field 'mProgress' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.mProgress = (android.widget.ProgressBar) view;
    view = finder.findById(source, R.id.sticker_detail_button);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131558724' for field 'mButton' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.mButton = (android.widget.Button) view;
    view = finder.findById(source, R.id.sticker_detail_grid);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131558725' for field 'mStickerGrid' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.mStickerGrid = (android.widget.GridView) view;
  }

  /**
   * Drops the references to the views so the fragment no longer holds a discarded hierarchy. It
   * touches no other field and does not check target for null.
   */
  public static void reset(com.garvelin.main.sticker_store.StickerDetailsFragment target) {
    target.mPreview = null;
    target.mBtnPlay = null;
    target.mTitle = null;
    target.mDescription = null;
    target.mProgress = null;
    target.mButton = null;
    target.mStickerGrid = null;
  }
}
