/*
 * Binds ConversationView's five view fields to the children found by id in the given source, and
 * clears them again. inject looks up each id through the ButterKnife Finder and casts the result
 * to the field's type. It throws IllegalStateException naming the field when a view is missing, so
 * every listed id must exist in the inflated layout. reset sets all five fields back to null.
 * ConversationView reaches inject through ButterKnife.inject(this) after inflating its layout.
 */
package com.garvelin.main.home.conversations;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.garvelin.R;
import com.garvelin.main.home.ProfileImageView;

public class ConversationView$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.garvelin.main.home.conversations.ConversationView target, Object source) {
    View view;
    view = finder.findById(source, R.id.display_name);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131558786' for field 'tvDisplayName' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.tvDisplayName = (TextView) view;
    view = finder.findById(source, R.id.user_name);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131558787' for field 'tvUserName' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.tvUserName = (TextView) view;
    view = finder.findById(source, R.id.time_stamp);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131558788' for field 'tvTimeStamp' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.tvTimeStamp = (TextView) view;
    view = finder.findById(source, R.id.profile_image);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131558784' for field 'rivProfileImage' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.rivProfileImage = (ProfileImageView) view;
    // profile_image and profileImage are separate ids bound to separate fields: a ProfileImageView
    // and a plain ImageView.
    view = finder.findById(source, R.id.profileImage);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131558785' for field 'ProfileImage' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.ProfileImage = (ImageView) view;
  }

  public static void reset(com.garvelin.main.home.conversations.ConversationView target) {
    target.tvDisplayName = null;
    target.tvUserName = null;
    target.tvTimeStamp = null;
    target.rivProfileImage = null;
    target.ProfileImage = null;
  }
}
