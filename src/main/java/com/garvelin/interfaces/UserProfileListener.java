/*
 * Receives taps and actions from a user profile view, such as follows and list taps.
 */
package com.garvelin.interfaces;

public interface UserProfileListener {
	void profileImagePressed();
	void bubbleMeTap();
	void followerListTap();
	void followingListTap();
	void recordFinishOrDeleted();
	void followUser(String username);
	void profileBackgroundPressed();
}
