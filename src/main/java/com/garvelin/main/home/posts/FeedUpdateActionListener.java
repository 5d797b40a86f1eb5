package com.garvelin.main.home.posts;

/**
 * Notified when a feed update action completes successfully.
 */
public interface FeedUpdateActionListener {

	/**
	 * Called after a feed update action succeeds; nothing is passed.
	 */
	void onCompleteActionSuccess();
}
