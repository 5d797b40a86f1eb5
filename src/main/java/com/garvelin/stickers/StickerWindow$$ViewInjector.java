/*
 * Binds the views of an inflated sticker keyboard layout into a StickerWindow and routes their
 * clicks back to it. inject looks up each id through the given Finder on source, fails fast if any
 * required view is absent, casts and stores it in the matching field, and for clickable views
 * installs a listener that forwards to a handler on the target. reset undoes only the field
 * assignments, so it pairs with an earlier inject on the same target.
 */
package com.garvelin.stickers;

import android.view.View;
import android.widget.RelativeLayout;

import butterknife.ButterKnife;

import com.garvelin.R;
import com.viewpagerindicator.SensitiveViewPager;

public class StickerWindow$$ViewInjector {
  /**
   * Views are resolved one at a time in a fixed order, so a missing view aborts the call after the
   * earlier fields have already been assigned; the casts assume each id names a view of the
   * declared field type.
   */
  public static void inject(ButterKnife.Finder finder, final com.garvelin.stickers.StickerWindow target, Object source) {
    View view;
    view = finder.findById(source, R.id.stickerKeyboardLayout);
    if (view == null) {
      // Throwing here instead of leaving the field null makes a layout that lacks this id fail
      // when binding happens, not later when the window touches the field.
      throw new IllegalStateException("Required view with id '2131558931' for field 'mStickerLayout' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.mStickerLayout = (RelativeLayout) view;
    view = finder.findById(source, R.id.animationPager);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131558937' for field 'mAnimationPager' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.mAnimationPager = (SensitiveViewPager) view;
    view = finder.findById(source, R.id.animationPreview);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131558933' for field 'mAnimationView' and method 'onAnimationPreviewClick' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.mAnimationView = (AnimationView) view;
    // The listener captures the final target, so each click calls the window's handler with the
    // clicked view as its argument.
    view.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View p0) {
        target.onAnimationPreviewClick(p0);
      }
    });
    view = finder.findById(source, R.id.sticker_pane_pager);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131558941' for field 'mPager' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.mPager = (SensitiveViewPager) view;
    view = finder.findById(source, R.id.btnSelect);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131558934' for field 'btnSelect' and method 'onSelectClick' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.btnSelect = view;
    view.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View p0) {
        target.onSelectClick(p0);
      }
    });
    view = finder.findById(source, R.id.btnCancel);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131558935' for field 'btnCancel' and method 'dismissPreview' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.btnCancel = view;
    view.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View p0) {
        // The handler takes no parameter, so the clicked view is dropped here.
        target.dismissPreview();
      }
    });
    view = finder.findById(source, R.id.animationSeparator);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131558932' for field 'separator' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.separator = view;
    // This view is only wired to a click handler; no field receives it, which is why reset has
    // nothing to clear for it.
    view = finder.findById(source, R.id.sticker_pane_add);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131558942' for method 'onStickerPaneClick' was not found. If this view is optional add '@Optional' annotation.");
    }
    view.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View p0) {
        target.onStickerPaneClick(p0);
      }
    });
  }

  /**
   * Only the stored references are nulled; listeners installed by inject stay attached to the
   * views.
   */
  public static void reset(com.garvelin.stickers.StickerWindow target) {
    target.mStickerLayout = null;
    target.mAnimationPager = null;
    target.mAnimationView = null;
    target.mPager = null;
    target.btnSelect = null;
    target.btnCancel = null;
    target.separator = null;
  }
}
