/*
 * Renders suggestion rows for a mix of hashtag and user records. getView reuses a row's
 * AutoCompleteViewHolder through the view tag, and the holder decides per record whether the
 * recycled view still fits. Hashtags use a one-line layout, and users use a layout with a profile
 * image and a display name. When the kind changes, the holder inflates a fresh view and rebinds
 * its own fields to it.
 */
package com.garvelin.main.shared;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.garvelin.R;
import com.garvelin.framework.BubblyActivity;
import com.garvelin.interfaces.AtOrHashtagRecord;
import com.garvelin.main.home.ProfileImageView;
import com.garvelin.utils.Utils;

import java.util.List;

public class AutoCompleteListAdapter extends ArrayAdapter<AtOrHashtagRecord> {

	private final LayoutInflater mLayoutInflater;
	
    public AutoCompleteListAdapter(BubblyActivity activity, int textViewResourceId, List<AtOrHashtagRecord> objects) {
          super(activity, textViewResourceId, objects);
          mLayoutInflater = LayoutInflater.from(activity);
    }

    /**
     * A recycled view made here carries its holder as its tag, set in configure, so the cast
     * holds; configure may still return a different view than convertView.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
          AtOrHashtagRecord featuredUser = getItem(position);
          View newView;

          if (convertView == null) {
              newView  = new AutoCompleteViewHolder().configure(null, parent, featuredUser);
          } else {
              AutoCompleteViewHolder userViewHolder = (AutoCompleteViewHolder) convertView.getTag();
              newView = userViewHolder.configure(convertView, parent, featuredUser);
          }

          return newView;

    }

    /**
     * One holder per row view; its fields point into whichever layout it last inflated, and
     * featuredUser keeps the last bound record so the next bind can tell whether the layout kind
     * changed.
     */
    class AutoCompleteViewHolder {
    	private ProfileImageView profileImageView;
        private TextView userName;
        private TextView displayName;
        private AtOrHashtagRecord featuredUser;

        public View configure(View useView, ViewGroup parent , AtOrHashtagRecord featuredUser) {
            View view = useView;
			// A recycled view is reused only when the new record is the same kind as the last one;
			// for example, a user row recycled for "#fun" is replaced with the simple layout.
			if (view == null || isDifferentType(featuredUser)) {
				if (isHashtag(featuredUser)) {
					view = mLayoutInflater.inflate(R.layout.list_item_auto_complete_simple,
							parent, false);
					// The simple layout has no display name or image, so these are nulled;
					// setFeaturedUser touches them only for non-hashtag records.
					displayName = null;
					profileImageView = null;
				} else {
					view = mLayoutInflater.inflate(R.layout.list_item_auto_complete,
							parent, false);
					displayName = (TextView) view.findViewById(R.id.textDisplayName);
					profileImageView = ((ProfileImageView)view.findViewById(R.id.featured_profile_composite));
				}
              // Tagging the new view with this holder lets getView find the holder when the view
              // is recycled.
              view.setTag(this);
              userName = (TextView) view.findViewById(R.id.textUserName);
          }
            setFeaturedUser(featuredUser);
            return view;
      }

        private void setFeaturedUser(AtOrHashtagRecord user) {
              featuredUser = user;
              // A null record gets an empty name; it counts as a non-hashtag when the layout is
              // chosen, so it is shown in the user layout.
              if (featuredUser == null) {
                  userName.setText("");
              } else if (isHashtag(featuredUser)) {
                  userName.setText(featuredUser.toString());
              } else {
                  userName.setText(featuredUser.getUserName());
                  profileImageView.setVisibility(View.VISIBLE);
                  profileImageView.setProfileImages(featuredUser);
                  displayName.setVisibility(View.VISIBLE);
                  displayName.setText(featuredUser.getDisplayName());
            }
        }

        private boolean isDifferentType(AtOrHashtagRecord newUser) {
            return isHashtag(featuredUser) != isHashtag(newUser);
        }

        /**
         * A record is a hashtag when its toString is non-empty and starts with "#"; null counts as
         * not a hashtag.
         */
        private boolean isHashtag(AtOrHashtagRecord featuredUser) {
            return featuredUser != null
                    && !Utils.isNullOrEmpty(featuredUser.toString())
                    && featuredUser.toString().startsWith("#");
        }
    }


}
