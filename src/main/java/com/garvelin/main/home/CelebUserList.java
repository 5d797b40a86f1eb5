/*
 * Vertical white panel with 8dp margins that holds one UserView row per user string; tapping a row
 * logs PROFILE_TAP and opens that user's profile by id. Rows take the follow listener when they
 * are built, so setOnFollowUserListener must be called before setUsers or update. Child index i
 * matches list index i, and update relies on that.
 */
package com.garvelin.main.home;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.garvelin.framework.BubblyActivity;
import com.garvelin.interfaces.BubblyApplication;
import com.garvelin.main.home.discover.UserView;
import com.garvelin.main.home.profile.ProfileFragment;
import com.garvelin.utils.ContextUtils;

import java.util.ArrayList;

public class CelebUserList extends LinearLayout {

	private ArrayList<String> mDataItems;
	View.OnClickListener followListener;
	public CelebUserList(Context context) {
		super(context);
		init();
	}



	public void setUsers(ArrayList<String> pUsers) {
		removeAllViews();

		// The list is kept by reference, and a null list leaves the panel empty.
		mDataItems = pUsers;
		if (mDataItems != null) {
			for (final String user : mDataItems) {
				UserView nu = new UserView();
				View view = nu.getView(getContext(), user,
						followListener);
				view.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						BubblyApplication.getInstance().logAnalyticEvent("PROFILE_TAP");
						// The hosting context must be a BubblyActivity, otherwise this cast throws
						// ClassCastException.
						ProfileFragment.startByUserId((BubblyActivity) getContext(), user);
					}
				});
				addView(view);
			}
		}
	}

	private void init() {
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		int margin = ContextUtils.convertDpToPixel(getContext(), 8);
		lp.setMargins(margin, margin, margin, margin);
		setBackgroundColor(getResources().getColor(android.R.color.white));
		setLayoutParams(lp);
		setOrientation(LinearLayout.VERTICAL);
	}

	public void setOnFollowUserListener(View.OnClickListener pFollowListener) {
		followListener = pFollowListener;
	}
	
	/**
	 * Rebuilds the row of each entry equal to u ignoring case and re-inserts it at the same index,
	 * so order is kept. The tap handler uses the stored entry rather than u.
	 */
	public void update(String u){
		for (int i = 0; i < mDataItems.size(); i++) {
			if(u.equalsIgnoreCase(mDataItems.get(i))){				
				removeViewAt(i);
				UserView nu = new UserView();
				View view = nu.getView(getContext(), u,
						followListener);
				final String user = mDataItems.get(i);
				view.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						BubblyApplication.getInstance().logAnalyticEvent("PROFILE_TAP");
						ProfileFragment.startByUserId((BubblyActivity) getContext(), user);
					}
				});
				addView(view, i);
			}
		}
	
	}
}
