/*
 * Shows one group member as a list row. Each constructor inflates the conversation list item into
 * this layout and binds its children. setContent then fills the name and profile image for a user
 * id. The user comes from the in-memory user cache; on a miss, a user request is built and run
 * before the cache is read again.
 */
package com.garvelin.main.home.conversations.Group;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.garvelin.R;
import com.garvelin.api.user.UserGenericParser;
import com.garvelin.api.user.UserGetRequest;
import com.garvelin.main.home.ProfileImageView;
import com.garvelin.model.ObjectLruCache;
import com.garvelin.model.user.User;
import com.garvelin.net.CachedResponseHandler;
import com.garvelin.net.RequestBuilder;
import com.garvelin.utils.Utils;

public class NewMemberAdapterView extends LinearLayout
{
	@InjectView(R.id.display_name)
	TextView tvDisplayName;

	@InjectView(R.id.user_name)
	TextView tvUserName;

	@InjectView(R.id.time_stamp)
	TextView tvTimeStamp;

	@InjectView(R.id.profile_image)
	ProfileImageView rivProfileImage;
	
	@InjectView(R.id.profileImage)
	ImageView ProfileImage;

	Context context;;

	public NewMemberAdapterView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}

	public NewMemberAdapterView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public NewMemberAdapterView(Context context)
	{
		super(context);
		init();
	}

	private void init()
	{
		// Horizontal padding is the full dimension and vertical padding is half of it, using
		// integer division: a 15 px dimension gives 15 left and right and 7 top and bottom.
		int padding = (int) getResources().getDimension(R.dimen.multipane_half_padding);
		setPadding(padding, padding / 2, padding, padding / 2);
		setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
		// Inflation must come before ButterKnife.inject, because injection looks up the ids among
		// the children added here.
		LayoutInflater.from(getContext()).inflate(R.layout.list_item_conversation, this);
		ButterKnife.inject(this);

	}

	

	public void setContent(String user_id) {
		User profile = ObjectLruCache.getUserByIdFromMemCache(user_id);
		if (profile == null) {
			CachedResponseHandler responseHandler = RequestBuilder.request(
					new UserGetRequest().setUserId(user_id)).parsedBy(
					new UserGenericParser()).go();
			responseHandler.cacheOnly();
			profile = ObjectLruCache.getUserByIdFromMemCache(user_id);

		}
		// The display name is used when it is non-empty; otherwise the user name is shown in the
		// same text view.
		if (!Utils.isNullOrEmpty(profile.getDisplayName())) {
			tvDisplayName.setText(profile.getDisplayName());
		} else {
			tvDisplayName.setText(profile.getUserName());
		}
		rivProfileImage.setProfileImages(profile);

	}

}
