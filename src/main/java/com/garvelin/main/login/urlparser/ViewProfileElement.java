/*
 * Routes a parsed link with a user id path segment to profile screens, but only when the host is a
 * HomeActivity; handle returns true when it consumed the link. With no "tab" parameter it opens
 * the profile at once. Otherwise it chooses the screen from the fragment currently in the phone
 * container.
 */
package com.garvelin.main.login.urlparser;

import android.support.v4.app.Fragment;

import com.garvelin.framework.BubblyFragment;
import com.garvelin.main.home.HomeActivity;
import com.garvelin.main.home.HomeFragment;
import com.garvelin.main.home.activity.ActivityFragment;
import com.garvelin.main.home.profile.ProfileFragment;

public class ViewProfileElement extends REElementParser {
	
	private static final String PATH_USER_ID = "pathuserid";
	
	public ViewProfileElement() {
		// The pattern \w+ matches one or more letters, digits or underscores, and handle reads
		// that value under the same key.
		super(PATH_USER_ID, "\\w+");
	}

	@Override
	public boolean handle(ParseState state) {
		boolean isLoggedIn = (state.activity instanceof HomeActivity);
		String username = state.parameters.get(PATH_USER_ID);
		String tab = state.parameters.get("tab");
		String deeper = state.parameters.get("deeper");
				
		if(username!=null && isLoggedIn){

			if(tab==null){
				// Plain profile link: open the user's profile
				ProfileFragment.startByUserName(state.activity, username);
				return true;
			}

			// Depending on the Fragment which we're currently displaying, change the appropriate call
			Fragment frag = state.activity.getSupportFragmentManager().findFragmentById(BubblyFragment.PHONE_FRAGMENT_ID);

			if(frag instanceof HomeFragment){
				ActivityFragment.start(state.activity);
				
				// Without a "deeper" parameter the activity screen still opens, but false is
				// returned.
				if(deeper!=null){
					return true;
				}
			} else if(frag instanceof ActivityFragment){
				ProfileFragment.startByUserName(state.activity, username);
				return true;
			}
		}
		
		return false;
	}

}
