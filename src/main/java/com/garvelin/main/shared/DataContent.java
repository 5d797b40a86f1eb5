package com.garvelin.main.shared;

/**
 * Chooses the layout in GenericEmptyView.setEmtpyView; PROFILE changes nothing.
 */
public enum DataContent {
	LOADING, //if data is loading
	FEED, 	// if feed is empty
	SEARCH, //used for search and list users
	ACTIVITY,//present in activity screen
	PROFILE, //present in profile screen
	NETWORKFAIL, //if any network/server error
	FINDFRIENDS
}
