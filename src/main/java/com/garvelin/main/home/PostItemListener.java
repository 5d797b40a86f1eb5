package com.garvelin.main.home;

/**
 * Interface for responding to POST actions
 *
 */
public interface PostItemListener {

	/**
	 * Tells postClick which kind of comment the tap concerns, or NONE.
	 */
	static enum CommentType {VOICE, TEXT, STICKER, NONE};
	/**
	 * Implement to handle post UI actions
	 * 
	 * @param id Id of post that this view represents
	 */
	public abstract void postClick(String id, CommentType type);
	
	/**
	 * Implement to handle post UI actions
	 * Perform Bubble
	 * @param id Id of post that this view represents
	 */
	public abstract void rebubbleClick(String id, boolean isLoad);
	
	/**
	 * profile click
	 */
	public abstract void profileClick(String username);
	/**
	 * Likes open click
	 * @param id
	 */
	public abstract void likesClick(String id, boolean isLoad);
	public abstract void fbbuttonclk(String id, boolean ishit);
	public abstract void photoClick(String username, boolean image, PostItemView pItem);
	public abstract void fileClick(String filepath);
	public abstract void editDeleteClick(String id);
	
	public abstract void SharePic(String link);
	public abstract void SeenCount(String id);

}
