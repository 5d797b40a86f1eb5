/*
 * Holds one entry for at-and-hashtag suggestions: a hashtag kept exactly as given, or a user whose
 * name is stored with a leading "@". The stored name keeps its prefix character, which toString
 * returns and getUserName strips.
 */
package com.garvelin.interfaces;

import java.io.Serializable;

/**
 * Base class to hold hashtag or other loadable image profiles
 * This class can hold a '#' entry for empty image and text values!
 */
public class AtOrHashtagRecord implements Serializable, ProfileImage
{
	private static final long serialVersionUID = 5118371873820310038L;
	private String mUserName;
	private String mImageUrl;
	private String mRibbonUrl;
	private String mDisplayName;

	/**
	 * Hashtag form has no image, ribbon or display name, and getUserName drops the first
	 * character, so "#music" comes back as "music".
	 */
	public AtOrHashtagRecord(String hashtag)
	{
		mUserName = hashtag;
		mImageUrl = null;
		mRibbonUrl = null;
		mDisplayName = null;
	}

	public AtOrHashtagRecord(String userName, String profileImage, String ribbonImage, String displayName)
	{
		// Prefix so toString gives "@bob" and getUserName's substring(1) returns "bob" again.
		mUserName = "@" + userName;
		mImageUrl = profileImage;
		mRibbonUrl = ribbonImage;
		// Falls back to the bare user name when the display name is null or empty.
		if (displayName != null && !displayName.equals(""))
			mDisplayName = displayName;
		else
			mDisplayName = userName;
	}

	public String toString() { return mUserName; }
	public String getUserName() {  return mUserName.substring(1); }
	public String getDisplayName() { return mDisplayName; }
	/**
	 * Returns the display name rather than a separate id, which is null for the hashtag form.
	 */
	@Override
	public String getUserId() {
		return mDisplayName;
	}
	@Override
	public String getProfileImage(ImageType type) { return mImageUrl; }
	@Override
	public String getRibbonImage() { return mRibbonUrl; }
}
