/*
 * Manager of at-able users as AtOrHashtagRecord entries and several hashtag sets, with load calls
 * and a reset.
 */
package com.garvelin.interfaces;

import java.util.Set;

public interface SocialLinks
{
	Set<AtOrHashtagRecord> getAtList();
	void loadAtList();
	Set<String>getHashTags();
	void loadPopularHashTag();
	void reset();
	void addTag(String offset);
	Set<String>getTopHashTagsList();
	Set<String>getRecentHashTags();

}
