/*
 * Identity and image URLs for an entry shown with a picture; ImageType selects the requested image
 * variant.
 */
package com.garvelin.interfaces;

public interface ProfileImage {
	public enum ImageType
	{
		UNCHANGED, COMMENT_IMAGE_SIZE, PROFILE_IMAGE_SIZE, MESSAGE_LIST, MESSAGE
	}
	
	
	String getUserName();
	String getUserId();
	String getProfileImage(ImageType type);
	String getRibbonImage();

}
