/*
 * Binds the views of a post row to the fields of PostItemView and routes their clicks to its
 * handler methods. inject looks up each id with the Finder inside source and throws
 * IllegalStateException as soon as one is missing. Otherwise it casts the view to the field's type
 * and stores it, and for clickable ids it installs a listener that passes the clicked view to the
 * matching target method. reset clears the same fields again. inject can only succeed after the
 * row layout is inflated into source, which PostItemView.init does right before calling
 * ButterKnife.inject(this, this).
 */
package com.garvelin.main.home;

import android.view.View;

import butterknife.ButterKnife;

import com.garvelin.R;

/**
 * Holds no state; everything is passed into the two static methods, so one class serves every
 * PostItemView instance.
 */
public class PostItemView$$ViewInjector {
  /**
   * Lookups run in a fixed order and stop at the first missing id. A failure therefore leaves the
   * fields bound before it assigned, and all later fields and listeners untouched. source is the
   * object searched and target receives the fields and callbacks; both are the same PostItemView
   * when called from init.
   */
  public static void inject(ButterKnife.Finder finder, final com.garvelin.main.home.PostItemView target, Object source) {
    // One local is reused for every lookup. Each listener is attached to the view just found,
    // before the next lookup overwrites the variable.
    View view;
    view = finder.findById(source, R.id.post_user_name);
    // A null result means the inflated layout lacks this id. The message names the field and
    // handler that need it, so the layout can be checked against PostItemView.
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131558810' for field 'tvUserName' and method 'userNameClick' was not found. If this view is optional add '@Optional' annotation.");
    }
    // The cast throws ClassCastException if the layout declares a different widget type under this
    // id than the field expects.
    target.tvUserName = (android.widget.TextView) view;
    // The anonymous listener keeps a reference to target, so the row stays reachable from this
    // child view for as long as the listener is attached.
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override public void onClick(
            android.view.View p0) {
          // The clicked view itself is passed on. PostItemView's handlers read its tag, so a click
          // only carries a post or id after setContent has tagged the view.
          target.userNameClick(p0);
        }
      });
    view = finder.findById(source, R.id.post_created_time);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131558811' for field 'tvCreatedTime' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.tvCreatedTime = (android.widget.TextView) view;
    view = finder.findById(source, R.id.post_listens);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131558813' for field 'tvListens' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.tvListens = (android.widget.TextView) view;
    view = finder.findById(source, R.id.post_seen);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131558812' for field 'tvSeen' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.tvSeen = (android.widget.TextView) view;
    view = finder.findById(source, R.id.post_profile_image);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131558831' for field 'rivProfileImage' and method 'profileImageClick' was not found. If this view is optional add '@Optional' annotation.");
    }
    // The profile image is bound to the app's own ProfileImageView type, whose mode init sets
    // right after injection.
    target.rivProfileImage = (com.garvelin.main.home.ProfileImageView) view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override public void onClick(
            android.view.View p0) {
          target.profileImageClick(p0);
        }
      });
    view = finder.findById(source, R.id.post_iv);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131558590' for field 'ivPhoto' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.ivPhoto = (android.widget.ImageView) view;
    // Likes, comments and shares each get a listener. Their handlers cast the view tag to
    // different types: a post for likes and shares, a post id string for comments.
    view = finder.findById(source, R.id.post_likes);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131558820' for field 'tvLikes' and method 'likesClick' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.tvLikes = (android.widget.TextView) view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override public void onClick(
            android.view.View p0) {
          target.likesClick(p0);
        }
      });
    view = finder.findById(source, R.id.post_comments);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131558821' for field 'tvComments' and method 'commentsClick' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.tvComments = (android.widget.TextView) view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override public void onClick(
            android.view.View p0) {
          target.commentsClick(p0);
        }
      });
    view = finder.findById(source, R.id.post_shares);
    if (view == null) {
      // The shares view is wired to rebubbleClick rather than a method named after the field, so a
      // rename must keep both names in step.
      throw new IllegalStateException("Required view with id '2131558822' for field 'tvShares' and method 'rebubbleClick' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.tvShares = (android.widget.TextView) view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override public void onClick(
            android.view.View p0) {
          target.rebubbleClick(p0);
        }
      });
    view = finder.findById(source, R.id.post_EditDelete);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131558823' for field 'tvEditDelete' and method 'EditDeleteClick' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.tvEditDelete = (android.widget.TextView) view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override public void onClick(
            android.view.View p0) {
          target.EditDeleteClick(p0);
        }
      });
    // tvText gets this click listener here, and setupText later adds a long-click listener for
    // copying; both live on the same view.
    view = finder.findById(source, R.id.post_text);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131558593' for field 'tvText' and method 'textClick' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.tvText = (android.widget.TextView) view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override public void onClick(
            android.view.View p0) {
          target.textClick(p0);
        }
      });
    view = finder.findById(source, R.id.post_shared_by);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131558829' for field 'tvSharedBy' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.tvSharedBy = (android.widget.TextView) view;
    view = finder.findById(source, R.id.post_voice_start);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131558814' for field 'ivStartPlay' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.ivStartPlay = (android.widget.ImageView) view;
    view = finder.findById(source, R.id.post_image_only);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131558815' for field 'ivImageOnly' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.ivImageOnly = (android.widget.ImageView) view;
    view = finder.findById(source, R.id.post_lock);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131558816' for field 'tvPostLock' and method 'lockClick' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.tvPostLock = (android.widget.TextView) view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override public void onClick(
            android.view.View p0) {
          target.lockClick(p0);
        }
      });
    view = finder.findById(source, R.id.attached_file);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131558818' for field 'ivAttachedFile' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.ivAttachedFile = (android.widget.ImageView) view;
    view = finder.findById(source, R.id.share);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131558817' for field 'ivShare' and method 'SharePicClick' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.ivShare = (android.widget.ImageView) view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override public void onClick(
            android.view.View p0) {
          target.SharePicClick(p0);
        }
      });
    // photoLayout is cast only to View, so the layout may use any container under this id. Its
    // clicks drive the expand, collapse and notification flow in photoClick.
    view = finder.findById(source, R.id.post_photo_layout);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131558707' for field 'photoLayout' and method 'photoClick' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.photoLayout = (android.view.View) view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override public void onClick(
            android.view.View p0) {
          target.photoClick(p0);
        }
      });
    view = finder.findById(source, R.id.post_media_player);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131558521' for field 'ppvMediaPlayer' was not found. If this view is optional add '@Optional' annotation.");
    }
    // The media player bar is bound without a listener here.
    target.ppvMediaPlayer = (com.garvelin.main.home.posts.PostPlayerBarView) view;
    view = finder.findById(source, R.id.ll_post_action);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131558819' for field 'llPostAction' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.llPostAction = (android.widget.LinearLayout) view;
    view = finder.findById(source, R.id.ll_post_comment);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131558825' for field 'llPostComment' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.llPostComment = (android.widget.LinearLayout) view;
    // The voice, keyboard and sticker entries each forward to their own handler; those handlers
    // differ only in the comment type they pass on.
    view = finder.findById(source, R.id.post_voice);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131558826' for field 'tvVoice' and method 'voiceClick' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.tvVoice = (android.widget.TextView) view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override public void onClick(
            android.view.View p0) {
          target.voiceClick(p0);
        }
      });
    view = finder.findById(source, R.id.post_keyboard);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131558827' for field 'tvKeyboard' and method 'keyboardClick' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.tvKeyboard = (android.widget.TextView) view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override public void onClick(
            android.view.View p0) {
          target.keyboardClick(p0);
        }
      });
    view = finder.findById(source, R.id.post_sticker);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131558828' for field 'tvSticker' and method 'stickerClick' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.tvSticker = (android.widget.TextView) view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override public void onClick(
            android.view.View p0) {
          target.stickerClick(p0);
        }
      });
    view = finder.findById(source, R.id.post_distance);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131558830' for field 'tvDistance' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.tvDistance = (android.widget.TextView) view;
    // The Facebook share view is bound to FbClick, the last binding inject makes before returning.
    view = finder.findById(source, R.id.post_fbshare);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131558824' for field 'fbshare' and method 'FbClick' was not found. If this view is optional add '@Optional' annotation.");
    }
    target.fbshare = (android.widget.TextView) view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override public void onClick(
            android.view.View p0) {
          target.FbClick(p0);
        }
      });
  }

  /**
   * Sets all 26 bound fields back to null. The click listeners installed by inject are not
   * removed, so the views still forward clicks to target afterwards.
   */
  public static void reset(com.garvelin.main.home.PostItemView target) {
    target.tvUserName = null;
    target.tvCreatedTime = null;
    target.tvListens = null;
    target.tvSeen = null;
    target.rivProfileImage = null;
    target.ivPhoto = null;
    target.tvLikes = null;
    target.tvComments = null;
    target.tvShares = null;
    target.tvEditDelete = null;
    target.tvText = null;
    target.tvSharedBy = null;
    target.ivStartPlay = null;
    target.ivImageOnly = null;
    target.tvPostLock = null;
    target.ivAttachedFile = null;
    target.ivShare = null;
    target.photoLayout = null;
    target.ppvMediaPlayer = null;
    target.llPostAction = null;
    target.llPostComment = null;
    target.tvVoice = null;
    target.tvKeyboard = null;
    target.tvSticker = null;
    target.tvDistance = null;
    target.fbshare = null;
  }
}
