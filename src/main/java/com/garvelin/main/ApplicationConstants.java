/*
 * Defines shared constants with no behaviour: string key names for preferences, intent extras and
 * options, plus small integer codes for network types, edit fields and where list items are
 * inserted.
 */
package com.garvelin.main;

public class ApplicationConstants {
	public static final String PREFERENCE_INVITE            = "invite.by.preference";

    public static final String TOP_MENU_CURRENT            = "top_menu_current";

	public static final int FACEBOOK_NETWORK_TYPE = 1;
	public static final int TWITTER_NETWORK_TYPE = 2;
	/**
	 * Shares the value 1 with FACEBOOK_NETWORK_TYPE, so the two cannot be told apart if stored in
	 * the same field.
	 */
	public static final int CONTACT_SYN = 1;
	public static final int GOOGLE_NETWORK_TYPE = 3;
	public static final int PHONE_NETWORK_TYPE = 4;
	public static final int YAHOO_NETWORK_TYPE = 5;
	public static final int EMAIL_NETWORK_TYPE = 6;
	public static final int QUICK_NETWORK_TYPE = 7;

	public static final int EXPIRY_RED_WARNING_THRESHOLD = 14;

    public static final String PRIVATE_POST_RECIPIENTS          = "private.posts.recipients" ;

	public static final String TARGET_USERID = "targetUserId";
	public static final String TARGET_USERNAME = "targetUserName";
	public static final String POST_TYPE = "post_type" ;
	public static final String POST_TYPE_AUDIO = "post_type_audio" ;
	public static final String POST_TYPE_TEXT = "post_type_text" ;
	public static final String POST_TYPE_EDIT = "post_type_edit" ;

	public static final String POST_ID = "post_id" ;

    public static final String RECORD_FILTER = "record_filter" ;
    public static final String RECORD_BG = "record_bg" ;
	public static final String RECORDING_TYPE_OPTION = "recording.type.option";
    public static final String EDIT_POST = "edit_post" ;
    public static final String CAN_FILTER = "can_filter";

    public static final String SHARING_POST_PERSON_RIBBON = "sharing_post_of_person_ribbon" ;
    public static final String SHARING_POST_PERSON_IMAGE = "sharing_post_of_person_image" ;
	public static final String SHARED_BY_PERSON = "shared_by_person";
    public static final String SHARED_BY_PERSON_TYPE = "shared_by_person_type";
    /**
     * The key text differs from the constant name, so look the key up through this constant rather
     * than by its name.
     */
    public static final String SHARED_TIME_PERIOD = "posted_the_post_at";

    public static final String POST_TO_FACEBOOK_OPTION          = "post.to.facebook.option";
    public static final String POST_TO_TWITTER_OPTION          = "post.to.twitter.option";

	public static final String RECORDED_DURATION        = "recorded_duration";
	public static final String RECORDED_FILE        = "recorded_file";

    public static final String PRODUCT_APP_SUB         = "app_sub";
    /**
     * The edit-field codes run 0 to 3 without gaps; the insertion codes below reuse 2 and 3, so
     * keep the two groups in separate fields.
     */
    public static final int EDIT_FULLNAME = 0;
    public static final int EDIT_BIODATA = 1;
    public static final int EDIT_EMAIL = 2;
    public static final int POST_COMMENT_TEXT = 3;
    public static final int ADD_ITEMS_TO_TOP = 2;
    public static final int ADD_ITEMS_TO_BOTTOM = 3;
}
