/*
 * Binds the views of TextBlogActivity's layout to the activity's fields, attaches two click
 * handlers, and can clear those fields again. inject looks each id up through the given Finder on
 * source, casts the view to the field's type and assigns it. It throws IllegalStateException at
 * the first required id that is missing. Fields bound before that point keep their views, because
 * nothing is rolled back. reset nulls the same fields.
 */
package com.garvelin.main.record;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import butterknife.ButterKnife;

import com.garvelin.R;

public class TextBlogActivity$$ViewInjector {

  /**
   * Lookups run in a fixed order, and the first missing id ends the method. Fields later in the
   * order stay untouched, and no listener after that point is attached. A view whose class does
   * not match a cast raises ClassCastException instead. target is final because both anonymous
   * listeners capture it.
   */
  public static void inject(ButterKnife.Finder finder, final TextBlogActivity target, Object source) {
    View view;
    view = finder.findById(source, R.id.post_iv);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131558590' for field 'mPhotoView' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.mPhotoView = (ImageView) view;
    view = finder.findById(source, R.id.post_text);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131558593' for field 'mBlogText' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.mBlogText = (TextView) view;
    view = finder.findById(source, R.id.btn_add_photo);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131558591' for field 'btnAddPhoto' and method 'addPhotoClick' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.btnAddPhoto = (ImageView) view;
    // A click on the add-photo image calls addPhotoClick on the target. The view is also kept in
    // btnAddPhoto, so the field and the listener refer to the same view.
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
            View p0
        ) {
          target.addPhotoClick();
        }
      });
    view = finder.findById(source, R.id.image_wrapper);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131558589' for field 'imageWrapper' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.imageWrapper = (FrameLayout) view;
    view = finder.findById(source, R.id.btn_share_facebook);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131558599' for field 'mFacebook' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.mFacebook = (ToggleButton) view;
    view = finder.findById(source, R.id.btn_share_twitter);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131558600' for field 'mTwitter' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.mTwitter = (ToggleButton) view;
    view = finder.findById(source, R.id.layout_sharing_option);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131558598' for field 'sharingLayout' was not found. If this view is optional add '@Optional' annotation.");
    }
    // sharingLayout, sharingText and captionText are declared as plain View, so these three are
    // assigned without a cast.
    target.sharingLayout = view;
    view = finder.findById(source, R.id.text_sharing_option);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131558597' for field 'sharingText' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.sharingText = view;
    view = finder.findById(source, R.id.caption_text);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131558594' for field 'captionText' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.captionText = view;
    view = finder.findById(source, R.id.fil_chooser);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131558595' for field 'fileChooser' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.fileChooser = (ImageView) view;
    view = finder.findById(source, R.id.subGroup_ll);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131558601' for field 'getSubGroup_ll' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.getSubGroup_ll = (LinearLayout) view;
    view = finder.findById(source, R.id.Delete_file);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131558596' for field 'DeleteFile' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.DeleteFile = (ImageView) view;
    view = finder.findById(source, R.id.subGroup_text);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131558602' for field 'subGroupTextView' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.subGroupTextView = (TextView) view;
    // post_text_layout has no field. It is looked up only to attach the startTextPost listener,
    // yet a missing view still throws, like the bound ones.
    view = finder.findById(source, R.id.post_text_layout);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131558592' for method 'startTextPost' was not found. If this view is optional add '@Optional' annotation.");
    }
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
            View p0
        ) {
          target.startTextPost();
        }
      });
  }

  /**
   * Nulls exactly the thirteen fields that inject assigns, which drops the activity's references
   * to its views. The click listeners that inject set stay on the views themselves.
   */
  public static void reset(TextBlogActivity target) {
    target.mPhotoView = null;
    target.mBlogText = null;
    target.btnAddPhoto = null;
    target.imageWrapper = null;
    target.mFacebook = null;
    target.mTwitter = null;
    target.sharingLayout = null;
    target.sharingText = null;
    target.captionText = null;
    target.fileChooser = null;
    target.getSubGroup_ll = null;
    target.DeleteFile = null;
    target.subGroupTextView = null;
  }
}
