/*
 * Contract for a gamification feature: an initialise call, an enabled check, and counters updated
 * on comments and listens.
 */
package com.garvelin.interfaces;

public interface GamificationSession
{
	void initialise();
	boolean isGamificationEnabled();
	void openProgress();
	void updateCommentCount(boolean ownStation);
	void updatePostListenCount();
	void updateInactiveStats();
	
}
